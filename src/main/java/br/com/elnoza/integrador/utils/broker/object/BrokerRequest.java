/*
 * Names the server method to call and carries its parameters.
 */
package br.com.elnoza.integrador.utils.broker.object;

public class BrokerRequest {
	public String method;
	public BrokerRequestParamsVO params;
}
