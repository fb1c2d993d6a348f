/*
 * Constants shared by the broker tasks: the status string that means success, the default and
 * custom service URLs, and the three method names placed in BrokerRequest.method.
 */
package br.com.elnoza.integrador.utils.broker.object;

import br.com.elnoza.integrador.utils.Servidor;

public class BrokerSettingsVO {

    public static final String STATUS_OK = "ok";
    public static final String URL_WEB_SERVICE = Servidor.url("https://gateway.example/GatewayInfoCelular/rest/mobile/service");
    /**
     * RegistraMarketingTask replaces #SERVIDOR and #PORTA with the stored server and port values.
     */
    public static final String URL_CUSTOM = "http://#SERVIDOR:#PORTA/GatewayInfoCelular/rest/mobile/service";

    public static final String METHOD_REGISTER_MARKETING = "registerMarketing";
    public static final String METHOD_RETRIEVE_MESSAGES_MARKETING = "retrieveMessagesMarketing";
    public static final String METHOD_DISABLE_MESSAGES_MARKETING = "disableMessagesMarketing";

}
