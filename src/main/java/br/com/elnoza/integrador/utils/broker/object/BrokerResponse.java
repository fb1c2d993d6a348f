/*
 * Reply payload; status is compared with STATUS_OK before data is read.
 */
package br.com.elnoza.integrador.utils.broker.object;

public class BrokerResponse {
    public BrokerResponseDataVO data;
    public String status;
}
