/*
 * Holds the parameter key strings for notification data. The fields are public, static and not
 * final, so any class can reassign a key for the whole app.
 */
package br.com.elnoza.integrador.utils;

public class NotificationSettings {

    public static String PARAM_SERVIDOR = "servidor";
    public static String PARAM_PORTA = "porta";
    public static String PARAM_CHAVE = "chave";
    public static String PARAM_ID_MENSAGEM = "idMensagem";
    public static String PARAM_MENSAGEM = "msg";
    /**
     * This key and PARAM_MANAGEACISIONUSER hold the same string "manageQuaroroUser".
     */
    public static String PARAM_TIPO_PUSH_VIDEOATENDIMENTO = "manageQuaroroUser";
    public static String PARAM_MANAGEACISIONUSER = "manageQuaroroUser";
}
