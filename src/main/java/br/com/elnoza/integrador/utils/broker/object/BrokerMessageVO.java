/*
 * One message from a reply; content is the text the fetch task broadcasts.
 */
package br.com.elnoza.integrador.utils.broker.object;

public class BrokerMessageVO {
    public String content;
    public String datetime;
}
