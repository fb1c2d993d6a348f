package br.com.quatelio.chequeocr2.febraban;

import br.com.quatelio.bank.checkdigit.BrazilianBanksCheckDigit;
import br.com.quatelio.chequeocr2.CMC7Validator;
import br.com.quatelio.cmc7.CMC7;

import java.util.HashMap;
import java.util.Map;

/**
 * Checks a CMC7 line in two parts: the compensation code against a fixed code-to-city table, and
 * the account against its check digit.
 */
public final class FebrabanCMC7Validator implements CMC7Validator<FebrabanCMC7Validation> {

    /**
     * Maps a three-digit compensation code to a city name. It is filled once in the static block
     * and never exposed.
     */
    private static final Map<String, String> DEFAULT_COMP;

    static {
        Map<String, String> comp = new HashMap<>();
        comp.put("001", "Rio de Janeiro");
        comp.put("002", "Manaus");
        comp.put("003", "Belém");
        comp.put("006", "Salvador");
        comp.put("007", "Recife");
        comp.put("008", "Fortaleza");
        comp.put("009", "Curitiba");
        comp.put("010", "Porto Alegre");
        comp.put("016", "Florianópolis");
        comp.put("018", "São Paulo");
        comp.put("021", "Vitória");
        comp.put("033", "Belo Horizonte");
        comp.put("048", "Campo Grande");
        comp.put("086", "Goiânia");
        comp.put("452", "Brasília");

        comp.put("198", "Carauari");
        comp.put("234", "Cruzeiro do Sul");
        comp.put("387", "Eirunepe");
        comp.put("476", "Tarauaca");
        comp.put("519", "Feijo");
        comp.put("718", "Borba");
        comp.put("774", "Tabatinga");
        comp.put("814", "Boca do Acre");
        comp.put("819", "Manicore");
        comp.put("995", "São Gabriel da Cachoeira");

        comp.put("988", "?");

        DEFAULT_COMP = comp;
    }

    /**
     * Validates a given CMC7 data against the following rules, as defined by
     * FEBRABAN:
     * <p/>
     * <b>Compensation number:</b> The compensation number should exist in Febraban list.
     * <b>Account Number:</b> The account number in the bank must match the provided check digit.
     *
     * @param cmc7 The CMC7 to validate
     * @return The FebrabanCMC7Validation with the compensation and account results.
     */
    @Override
    public FebrabanCMC7Validation validate(CMC7 cmc7) {

        // The check digit is computed over cmc7.toString(false). A result of 1 marks the account
        // invalid, and any other result counts as valid.
        int validation = BrazilianBanksCheckDigit.fromCMC7(cmc7.toString(false));
        boolean isAccountValid = validation != 1;

        String comp = cmc7.getCompensacao();
        // An unknown code yields a null city. That null sets isCompValid false and is passed on as
        // the city.
        String city = DEFAULT_COMP.get(comp);
        return new FebrabanCMC7Validation(comp, city, city != null, isAccountValid);
    }


}
