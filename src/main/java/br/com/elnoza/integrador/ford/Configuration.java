package br.com.elnoza.integrador.ford;

/**
 * Classe estática para guardar as configurações de conexão com o emulador (ford)
 */
public class Configuration {
	public static final String IP = "172.16.140.96";
    public static final int PORT = 12345;
    public static final String PROTOCOL = "bluetooth"; // bluetooth
    public static final boolean AUTO_RECONECT = true;
    public static final String APP_ID = "APP_ID_PLACEHOLDER";
    public static final String APP_NAME = "Banco Exemplo";
    public static final Integer TIMEOUT = 20000;
}
