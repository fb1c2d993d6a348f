/*
 * Runs one SOAP 1.1 call off the main thread and delivers its outcome to an OnRequest callback on
 * the main thread. The constructor stores the call's target and parameters. execute starts
 * doInBackground, which builds the envelope, performs the HTTP call and keeps any exception in
 * error. onPostExecute then picks onError or onSuccess from that field.
 */
package br.com.elnoza.integrador.network.soap.utils;

import android.os.AsyncTask;

import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SoapRequest extends AsyncTask<Void, Void, String> {

    private String SOAP_ACTION;
    private String METHOD_NAME;
    private String NAMESPACE;
    private String URL;
    private OnRequest onRequest;
    private List<SoapParameters> parameters;
    /**
     * Set only in doInBackground when the call throws. onPostExecute checks it before looking at
     * the result, so a failure is never reported as success.
     */
    private Exception error;

    /**
     * Used when the remote method takes no arguments, so parameters stays null.
     */
    public SoapRequest(OnRequest onRequest, String SOAP_ACTION, String METHOD_NAME, String NAMESPACE, String URL) {
        this.onRequest = onRequest;
        this.SOAP_ACTION = SOAP_ACTION;
        this.METHOD_NAME = METHOD_NAME;
        this.NAMESPACE = NAMESPACE;
        this.URL = URL;
    }

    public SoapRequest(OnRequest onRequest, String SOAP_ACTION, String METHOD_NAME, String NAMESPACE, String URL, List<SoapParameters> parameters) {
        this.onRequest = onRequest;
        this.SOAP_ACTION = SOAP_ACTION;
        this.METHOD_NAME = METHOD_NAME;
        this.NAMESPACE = NAMESPACE;
        this.URL = URL;
        this.parameters = parameters;
    }

    @Override
    protected String doInBackground(Void... params) {
        String response = null;
        try {
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            if (parameters != null) {
                populateParameters(request, parameters);
            }
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // Makes ksoap2 serialize the request in the form .NET web services expect.
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(request);
            // Timeout of 3000 ms; a slower server makes call throw, and that failure reaches
            // onError.
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 3000);
            androidHttpTransport.debug = false;
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
            // The response value is turned into text with toString; callers such as getKey parse
            // that text themselves.
            response = soapEnvelope.getResponse().toString();
        } catch (Exception e) {
            e.printStackTrace();
            error = e;
        }
        return response;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (error != null) {
            onRequest.onError(error);
        } else {
            onRequest.onSuccess(result);
        }
    }

    private void populateParameters(SoapObject request, List<SoapParameters> parameters) {
        // Adds properties in list order, so the order Request builds is the order they appear
        // inside the method element.
        for (int i = 0; i <= parameters.size() - 1; i++) {
            request.addProperty(parameters.get(i).getName(), parameters.get(i).getValue());
        }
    }

}
