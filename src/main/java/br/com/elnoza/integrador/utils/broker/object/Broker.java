/*
 * JSON envelope: request is sent out, and response is read from the reply.
 */
package br.com.elnoza.integrador.utils.broker.object;

public class Broker {
	public BrokerRequest request;
	public BrokerResponse response;
}
