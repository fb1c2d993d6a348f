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
        String URL = Servidor.url("http://203.0.113.10/webserviceteste/WebService1.asmx");

        //CRIANDO A REQUISIÇÃO
        SoapObject request = new SoapObject(NAMESPACE, METHOD);

        //PASSAGEM DE PARÂMETROS COM METODOS
        PropertyInfo pi = new PropertyInfo();
        pi.setName("sessao");
        pi.setValue("1");
        pi.setType(String.class);
        request.addProperty(pi);

        PropertyInfo pi1 = new PropertyInfo();
        pi1.setName("identificadorUsuarioLogado");
        pi1.setValue("1");
        pi1.setType(String.class);
        request.addProperty(pi1);

        PropertyInfo pi2 = new PropertyInfo();
        pi2.setName("numeroBin");
        pi2.setValue("1");
        pi2.setType(String.class);
        request.addProperty(pi2);

        PropertyInfo pi3 = new PropertyInfo();
        pi3.setName("numeroParcialCartao");
        pi3.setValue("1");
        pi3.setType(String.class);
        request.addProperty(pi3);


        //SETANDO A SOAP REQUEST
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        //CAMINHO ENVOLTÓRIO DA REPRESENTAÇÃO DO OBJETO SOAP
        HttpTransportSE se = new HttpTransportSE(URL);

        try {
            se.call(SOAP_ACTION, envelope);
            envelope.getResponse();
            SoapObject body = (SoapObject) envelope.bodyIn;

            InfosConsultaCodigoPagamento infos = new InfosConsultaCodigoPagamento();
            infos.setCodigoPagamento("10490043912882871000500000223065866980000001000");

            IntegradorApplication.getInstance().setInfosConsultaCodigoPagamento(infos);

        } catch (Exception e) {
            e.toString();
            return false;
        }

        return true;
    }
}
