/*
 * Builds a daily key by appending a fixed salt and today's date to a private key and hashing the
 * result with MD5. It also joins the symbol of each CustomObject in a list into one
 * comma-separated query parameter. Both helpers are static and share only the salt constant.
 */
package br.com.elnoza.indfinanc.business;

import br.com.elnoza.indfinanc.domain.CustomObject;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class IndicesFinanceirosBusiness {
    private static final String WS_KEY_SALT = "<WS_KEY_SALT>";

    public static String encriptKey(String privateKey) {
        String encryptedKey = "";

        try {
            encryptedKey = privateKey + WS_KEY_SALT;

            SimpleDateFormat format = new SimpleDateFormat("ddMMyyyy");
            Date date = new Date();

            // The date uses the ddMMyyyy pattern in the device's default time zone, so the hash
            // for the same private key changes at local midnight.
            encryptedKey += format.format(date);

            encryptedKey = encodeMD5(encryptedKey);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return encryptedKey;
    }

    private static String encodeMD5(String encryptedKey) {
        String result = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            // Signum 1 keeps the 16-byte digest non-negative. toString(16) drops leading zeros, so
            // a digest whose first byte is 0x0f yields only 31 hex digits until it is padded.
            result = new BigInteger(1, md.digest(encryptedKey.getBytes())).toString(16);
            // Left-pad the hex digest to 32 characters
            if (result.length() > 0) {
                while (result.length() < 32)
                    result = "0" + result;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static String getStringToParam(List<CustomObject> list) {
        String param = "";

        for (CustomObject object : list) {
            param += object.symbol + ",";
        }

        if (!param.isEmpty()) {
            // Removes the trailing comma, so symbols A and B give "A,B,", which becomes "A,B". An
            // empty list returns "". A null symbol is appended as the text "null".
            param = param.substring(0, param.length() - 1);
        }

        return param;
    }
}
