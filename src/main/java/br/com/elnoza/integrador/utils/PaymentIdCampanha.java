/*
 * Maps a payment barcode to a campaign id in two steps: getIdCamapanha classifies the barcode as
 * CONSUMO, TRIBUTO or COBRANCA from its first one or two characters, and findIdCampanhaFromFlavor
 * picks the constant for that type from the block that belongs to the build flavor in
 * BuildConfig.FLAVOR.
 */
package br.com.elnoza.integrador.utils;

import br.com.elnoza.integrador.BuildConfig;

public class PaymentIdCampanha {

    static final private int CONSUMO = 1;
    static final private int TRIBUTO = 2;
    static final private int COBRANCA = 3;

    /**
     * Result when the build flavor matches none of the four flavor names.
     */
    static final private int DEFAULT = 0;

    static final public int VAREJO_CONSUMO = 660103;
    static final public int VAREJO_COBRANCA = 660104;
    static final public int VAREJO_TRIBUTO = 660105;

    static final public int PRIME_CONSUMO = 660203;
    static final public int PRIME_COBRANCA = 660204;
    static final public int PRIME_TRIBUTO = 660205;

    static final public int EXCLUSIVE_CONSUMO = 660303;
    static final public int EXCLUSIVE_COBRANCA = 660304;
    static final public int EXCLUSIVE_TRIBUTO = 660305;

    static final public int PRIVATE_CONSUMO = 660403;
    static final public int PRIVATE_COBRANCA = 660404;
    static final public int PRIVATE_TRIBUTO = 660405;

    /**
     * Compared with BuildConfig.FLAVOR by exact, case-sensitive equals.
     */
    private static final String VAREJO_FLAVOR = "varejo";
    private static final String PRIME_FLAVOR = "prime";
    private static final String EXCLUSIVE_FLAVOR = "exclusive";
    private static final String PRIVATE_FLAVOR = "private_app";

    /**
     * barcode must be non-null and non-empty, and at least two characters long when it starts with
     * '8', or charAt throws. Example: a barcode starting "81" is TRIBUTO, "82" is CONSUMO, and one
     * starting "2" is COBRANCA.
     */
    public static int getIdCamapanha(String barcode) {
        int campanhaType;
        int documentType;

        if (barcode.charAt(0) == '8') {
            switch (barcode.charAt(1)) {
                case '1':
                case '5':
                case '7':
                    documentType = TRIBUTO;
                    break;

                default:
                    documentType = CONSUMO;
                    break;
            }
        } else {
            documentType = COBRANCA;
        }

        campanhaType = findIdCampanhaFromFlavor(documentType);

        return campanhaType;
    }

    /**
     * Within a matched flavor every document type has its own case; only an unmatched flavor
     * reaches DEFAULT. Example: in the varejo flavor, TRIBUTO returns VAREJO_TRIBUTO, 660105.
     */
    private static int findIdCampanhaFromFlavor(int documentType) {
        if (BuildConfig.FLAVOR.equals(VAREJO_FLAVOR)) {
            switch (documentType) {
                case CONSUMO:
                    return VAREJO_CONSUMO;

                case TRIBUTO:
                    return VAREJO_TRIBUTO;

                case COBRANCA:
                    return VAREJO_COBRANCA;
            }
        } else if (BuildConfig.FLAVOR.equals(PRIME_FLAVOR)) {
            switch (documentType) {
                case CONSUMO:
                    return PRIME_CONSUMO;

                case TRIBUTO:
                    return PRIME_TRIBUTO;

                case COBRANCA:
                    return PRIME_COBRANCA;
            }
        } else if (BuildConfig.FLAVOR.equals(EXCLUSIVE_FLAVOR)) {
            switch (documentType) {
                case CONSUMO:
                    return EXCLUSIVE_CONSUMO;

                case TRIBUTO:
                    return EXCLUSIVE_TRIBUTO;

                case COBRANCA:
                    return EXCLUSIVE_COBRANCA;
            }
        } else if (BuildConfig.FLAVOR.equals(PRIVATE_FLAVOR)) {
            switch (documentType) {
                case CONSUMO:
                    return PRIVATE_CONSUMO;

                case TRIBUTO:
                    return PRIVATE_TRIBUTO;

                case COBRANCA:
                    return PRIVATE_COBRANCA;
            }
        }

        return DEFAULT;
    }

}
