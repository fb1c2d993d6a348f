/*
 * Makes one blocking SOAP 1.1 call with ksoap2 and, if it completes without an exception, stores
 * an InfosConsultaCodigoPagamento in the IntegradorApplication singleton. The result only says
 * whether the call threw: true after storing, false with nothing stored. PaymentCardValidator runs
 * it on an AsyncTask background thread.
 */
package br.com.elnoza.integrador.card;

import br.com.elnoza.integrador.utils.Servidor;
import br.com.elnoza.integrador.IntegradorApplication;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class WebServiceCard {


    public boolean consultarCodigoPagamentoBc() {
        String NAMESPACE = "http://soap.service.pagamento.example/";
        String METHOD = "EntradaConsultarCodigoPagamentoBc";
        String SOAP_ACTION = "http://soap.service.pagamento.example/EntradaConsultarCodigoPagamentoBc";
        // The endpoint passes through Servidor.url before use.
        String URL = Servidor.url("http://203.0.113.10/webserviceteste/WebService1.asmx");

        //CRIANDO A REQUISIÇÃO
        SoapObject request = new SoapObject(NAMESPACE, METHOD);

        //PASSAGEM DE PARÂMETROS COM METODOS
        PropertyInfo sessaoProperty = new PropertyInfo();
        // Each of the four parameters is sent as the literal string "1".
        sessaoProperty.setName("sessao");
        sessaoProperty.setValue("1");
        sessaoProperty.setType(String.class);
        request.addProperty(sessaoProperty);

        PropertyInfo usuarioLogadoProperty = new PropertyInfo();
        usuarioLogadoProperty.setName("identificadorUsuarioLogado");
        usuarioLogadoProperty.setValue("1");
        usuarioLogadoProperty.setType(String.class);
        request.addProperty(usuarioLogadoProperty);

        PropertyInfo numeroBinProperty = new PropertyInfo();
        numeroBinProperty.setName("numeroBin");
        numeroBinProperty.setValue("1");
        numeroBinProperty.setType(String.class);
        request.addProperty(numeroBinProperty);

        PropertyInfo numeroParcialCartaoProperty = new PropertyInfo();
        numeroParcialCartaoProperty.setName("numeroParcialCartao");
        numeroParcialCartaoProperty.setValue("1");
        numeroParcialCartaoProperty.setType(String.class);
        request.addProperty(numeroParcialCartaoProperty);


        //SETANDO A SOAP REQUEST
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // dotNet makes ksoap2 write parameters as namespace-qualified elements, the form ASP.NET
        // services read.
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        //CAMINHO ENVOLTÓRIO DA REPRESENTAÇÃO DO OBJETO SOAP
        HttpTransportSE transport = new HttpTransportSE(URL);

        try {
            transport.call(SOAP_ACTION, envelope);
            // getResponse throws a SoapFault when the reply is a fault, which lands in the catch
            // and returns false.
            envelope.getResponse();
            SoapObject body = (SoapObject) envelope.bodyIn;

            InfosConsultaCodigoPagamento infos = new InfosConsultaCodigoPagamento();
            // The stored code is a fixed string; nothing from body goes into it.
            infos.setCodigoPagamento("10490043912882871000500000223065866980000001000");

            IntegradorApplication.getInstance().setInfosConsultaCodigoPagamento(infos);

        } catch (Exception e) {
            e.toString();
            // Any exception, whether network, fault or cast, returns false and leaves the cached
            // value unchanged.
            return false;
        }

        return true;
    }
}
