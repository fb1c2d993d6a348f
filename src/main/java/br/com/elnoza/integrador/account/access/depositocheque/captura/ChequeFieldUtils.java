/*
 * Validation helpers for cheque input: a value string is valid only when it parses into a
 * ChequeValor with a nonzero integer or cents part, and a description is valid unless it holds a
 * surrogate or other-symbol character.
 */
package br.com.elnoza.integrador.account.access.depositocheque.captura;

import br.com.elnoza.integrador.account.access.depositocheque.dados.ChequeValor;

public class ChequeFieldUtils
{
    public static ChequeValor chequeValorFromString(String str)
    {
        ChequeValor result = null;
        // Null or empty gives null, and so does an amount that is zero in both parts.
        if (str == null || str.length() == 0) return result;

        ChequeValor v = new ChequeValor(str);
        if (v.getValorInteiro() > 0 || v.getValorCentavos() > 0) result = v;

        return result;
    }

    public static boolean valorValido(String str)
    {
        return chequeValorFromString(str) != null;
    }

    /**
     * Null counts as valid; surrogate halves (characters outside the basic plane) and other
     * symbols each fail it.
     */
    public static boolean descricaoValida(String descricao)
    {
        boolean valido = true;

        if (descricao != null)
        {
            final int len = descricao.length();
            for (int i = 0; i < len; ++i)
            {
                final int type = Character.getType(descricao.charAt(i));
                if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL)
                {
                    valido = false;
                    break;
                }

            }
        }

        return valido;
    }
}
