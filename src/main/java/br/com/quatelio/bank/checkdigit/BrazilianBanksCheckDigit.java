package br.com.quatelio.bank.checkdigit;

import br.com.quatelio.bank.util.Modulo;

/**
 * Confere o dígito verificador da conta lida de um CMC7, pela regra de cada banco.
 */
public class BrazilianBanksCheckDigit {
    public static final int VALIDO = 0;
    public static final int INVALIDO = 1;
    /**
     * Banco sem regra conhecida: a conta não pode ser conferida.
     */
    public static final int DESCONHECIDO = 2;
    public static final int ERRO = -1;

    private BrazilianBanksCheckDigit() {
    }

    /**
     * @param cmc7 o CMC7 sem separadores ("BBBAAAAD CCCNNNNNNT DCCCCCCCCCCD", como
     *             CMC7.toString(false))
     * @return VALIDO, INVALIDO, DESCONHECIDO ou ERRO (texto fora do formato)
     */
    public static int fromCMC7(String cmc7) {
        String s = cmc7 == null ? "" : cmc7.replace(" ", "");
        if (s.length() != 30 || !s.matches("\\d+")) {
            return ERRO;
        }
        String banco = s.substring(0, 3);
        String agencia = s.substring(3, 7);
        String conta = s.substring(19, 29);
        int calculado;
        String numero;
        if ("001".equals(banco)) {
            // 7 dígitos e DV; módulo 11 com pesos 2 a 9 (X e 0 viram 0).
            numero = conta.substring(2, 9);
            calculado = Modulo.mod11(numero, 2, 9, 0, 0);
        } else if ("237".equals(banco)) {
            // 6 dígitos e DV; módulo 11 com pesos 2 a 7 (P e 0 viram 0).
            numero = conta.substring(3, 9);
            calculado = Modulo.mod11(numero, 2, 7, 0, 0);
        } else if ("341".equals(banco)) {
            // 5 dígitos e DV; módulo 10 sobre agência e conta.
            numero = conta.substring(4, 9);
            calculado = Modulo.mod10(agencia + numero);
        } else {
            return DESCONHECIDO;
        }
        return calculado == conta.charAt(9) - '0' ? VALIDO : INVALIDO;
    }
}
