/*
 * The messages array; the fetch task reads only its first element.
 */
package br.com.elnoza.integrador.utils.broker.object;

public class BrokerResponseDataVO {
    public BrokerMessageVO[] messages;
}
