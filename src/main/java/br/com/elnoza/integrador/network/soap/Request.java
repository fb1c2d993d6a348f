/*
 * Builds and starts the app's SOAP calls through one shared instance that holds the Android
 * context and an access key. Most public methods put the key and the device id first in an ordered
 * parameter list and add their own arguments. They then hand the list, with a fixed action, method
 * name, namespace and URL, to a new SoapRequest, which runs off the main thread and reports to the
 * caller's OnRequest. getKey fetches a private key from the same service and hashes it with the
 * date. getEconomia calls a second service and sends no parameters.
 */
package br.com.elnoza.integrador.network.soap;

import br.com.elnoza.integrador.utils.Servidor;
import android.content.Context;

import br.com.elnoza.integrador.network.soap.utils.OnRequest;
import br.com.elnoza.integrador.network.soap.utils.SoapParameters;
import br.com.elnoza.integrador.network.soap.utils.SoapRequest;
import br.com.elnoza.integrador.network.utils.MD5;
import br.com.elnoza.integrador.utils.Constants;
import br.com.elnoza.integrador.utils.Device;
import br.com.elnoza.integrador.utils.Strings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class Request {

    /**
     * The one shared instance, created on the first getInstance call and reused by every later
     * one.
     */
    private static Request soapRequest;
    /**
     * Replaced on every getInstance call, so the most recent caller's context is the one all later
     * requests use to look up the device id.
     */
    private Context context;
    /**
     * Read when each request is built. It stays null until getInstance(context, key) is called,
     * and later one-argument getInstance calls leave it as it was.
     */
    private String key;

    /**
     * Returns the shared instance after pointing it at the given context; the stored key is not
     * changed.
     */
    public static Request getInstance(Context context) {
        if (Request.soapRequest == null) {
            Request.soapRequest = new Request();
        }
        Request.soapRequest.context = context;
        return Request.soapRequest;
    }

    /**
     * Same as the one-argument form but also replaces the key, so every request built afterwards
     * sends this value.
     */
    public static Request getInstance(Context context, String key) {
        if (Request.soapRequest == null) {
            Request.soapRequest = new Request();
        }
        Request.soapRequest.context = context;
        Request.soapRequest.key = key;
        return Request.soapRequest;
    }

    /**
     * Asks for the stock market symbol list, sending only the key and device id. The result or
     * failure arrives later on the OnRequest callback, not as a return value.
     */
    public void getBolsas(OnRequest onRequest) {
        List<SoapParameters> parameters = new ArrayList<>();
        parameters.add(new SoapParameters("key", key));
        parameters.add(new SoapParameters("device", Device.getInstance(context).getDeviceId()));
        SoapRequest soapRequest = new SoapRequest(onRequest, "http://tempuri.org/GetStockMarketSymbols", "GetStockMarketSymbols", Constants.WS_INFOMONEY_NAMESPACE, Constants.WS_INFOMONEY_URL, parameters);
        soapRequest.execute();
    }

    /**
     * Requests quotes for the given market codes, sent under the parameter name martketCodes,
     * which is the same name getIndicesValores uses for this operation.
     */
    public void getBolsasValores(OnRequest onRequest, String martketCodes) {
        List<SoapParameters> parameters = new ArrayList<>();
        parameters.add(new SoapParameters("key", key));
        parameters.add(new SoapParameters("device", Device.getInstance(context).getDeviceId()));
        parameters.add(new SoapParameters("martketCodes", martketCodes));
        SoapRequest soapRequest = new SoapRequest(onRequest, "http://tempuri.org/GetStockMarketQuotes", "GetStockMarketQuotes", Constants.WS_INFOMONEY_NAMESPACE, Constants.WS_INFOMONEY_URL, parameters);
        soapRequest.execute();
    }

    /**
     * Shorthand for getCotacoes with no codes, which makes the call fall back to the default list
     * below.
     */
    public void getCotacoes(OnRequest onRequest) {
        getCotacoes(onRequest, null);
    }

    public void getCotacoes(OnRequest onRequest, String stockCodes) {
        List<SoapParameters> parameters = new ArrayList<>();
        parameters.add(new SoapParameters("key", key));
        parameters.add(new SoapParameters("device", Device.getInstance(context).getDeviceId()));
        // When Strings.isNullOrWhite accepts stockCodes, a fixed two-code list is sent instead, so
        // the parameter is never left out. For example, getCotacoes(cb) sends BBDC3,BBDC4, while
        // getCotacoes(cb, "PETR4") sends PETR4.
        if (Strings.isNullOrWhite(stockCodes))
            parameters.add(new SoapParameters("stockCodes", "BBDC3,BBDC4"));
        else
            parameters.add(new SoapParameters("stockCodes", stockCodes));
        SoapRequest soapRequest = new SoapRequest(onRequest, "http://tempuri.org/GetShareQuotes", "GetShareQuotes", Constants.WS_INFOMONEY_NAMESPACE, Constants.WS_INFOMONEY_URL, parameters);
        soapRequest.execute();
    }

    /**
     * Fetches graph data for one stock over quantityDays days, with the count sent as its decimal
     * text; for example, 30 goes out as "30".
     */
    public void getCotacoesGraph(OnRequest onRequest, String stockCode, int quantityDays) {
        List<SoapParameters> parameters = new ArrayList<>();
        parameters.add(new SoapParameters("key", key));
        parameters.add(new SoapParameters("device", Device.getInstance(context).getDeviceId()));
        parameters.add(new SoapParameters("stockCode", stockCode));
        parameters.add(new SoapParameters("quantityDays", String.valueOf(quantityDays)));
        SoapRequest soapRequest = new SoapRequest(onRequest, "http://tempuri.org/GetShareGraphData", "GetShareGraphData", Constants.WS_INFOMONEY_NAMESPACE, Constants.WS_INFOMONEY_URL, parameters);
        soapRequest.execute();
    }

    /**
     * Calls a separate service. The int type picks the remote method through getEconomiaType, and
     * the SOAP action is the namespace followed by that name. Neither the key nor the device id is
     * sent here.
     */
    public void getEconomia(OnRequest onRequest, int type) {
        String economiaType = getEconomiaType(type);
        // Uses the five-argument SoapRequest constructor, which leaves its parameter list null so
        // doInBackground adds no properties.
        SoapRequest soapRequest = new SoapRequest(onRequest, Constants.WS_ECONOMIA_NAMESPACE + economiaType, economiaType, Constants.WS_ECONOMIA_NAMESPACE, Servidor.url("http://www.economy.example/extratorvignette/webservice/extratorvignette.asmx"));
        soapRequest.execute();
    }

    /**
     * Maps one of the WS_ECONOMIA_TYPE constants to its remote method name. A type that matches no
     * case returns the initial empty name, which getEconomia then sends as both the method and the
     * action suffix.
     */
    private String getEconomiaType(int type) {
        String methodName = "";
        switch (type) {
            case Constants.WS_ECONOMIA_TYPE_OBTERBOLETIM:
                methodName = "obterBoletim";
                break;
            case Constants.WS_ECONOMIA_TYPE_OBTERCALENDARIO:
                methodName = "obterCalendario";
                break;
            case Constants.WS_ECONOMIA_TYPE_OBTERCONJUNTURA:
                methodName = "obterConjuntura";
                break;
            case Constants.WS_ECONOMIA_TYPE_OBTERDESTAQUEEXPRESSO:
                methodName = "obterDestaqueExpresso";
                break;
            case Constants.WS_ECONOMIA_TYPE_OBTEREXPECTATIVASDEMERCADO:
                methodName = "obterExpectativasdeMercado";
                break;
            case Constants.WS_ECONOMIA_TYPE_OBTERINFORMESEMANAL:
                methodName = "obterInformeSemanal";
                break;
            case Constants.WS_ECONOMIA_TYPE_OBTEROFERTASPUBLICAS:
                methodName = "obterOfertasPublicas";
                break;
            case Constants.WS_ECONOMIA_TYPE_OBTERPROJECOESCURTO:
                methodName = "obterProjecoesCurto";
                break;
            case Constants.WS_ECONOMIA_TYPE_OBTERPROJECOESFOCUS:
                methodName = "obterProjecoesFocus";
                break;
            case Constants.WS_ECONOMIA_TYPE_OBTERPROJECOESLONGO:
                methodName = "obterProjecoesLongo";
                break;
        }
        return methodName;
    }

    /**
     * Requests the index symbol list with only the key and device id.
     */
    public void getIndicadores(OnRequest onRequest) {
        List<SoapParameters> parameters = new ArrayList<>();
        parameters.add(new SoapParameters("key", key));
        parameters.add(new SoapParameters("device", Device.getInstance(context).getDeviceId()));
        SoapRequest soapRequest = new SoapRequest(onRequest, "http://tempuri.org/GetIndexSymbols", "GetIndexSymbols", Constants.WS_INFOMONEY_NAMESPACE, Constants.WS_INFOMONEY_URL, parameters);
        soapRequest.execute();
    }

    /**
     * Like getCotacoesGraph but for an index, with the span counted in months and sent as
     * quantityMonths.
     */
    public void getIndicadoresGraph(OnRequest onRequest, String stockCode, int quantityMonths) {
        List<SoapParameters> parameters = new ArrayList<>();
        parameters.add(new SoapParameters("key", key));
        parameters.add(new SoapParameters("device", Device.getInstance(context).getDeviceId()));
        parameters.add(new SoapParameters("stockCode", stockCode));
        parameters.add(new SoapParameters("quantityMonths", String.valueOf(quantityMonths)));
        SoapRequest soapRequest = new SoapRequest(onRequest, "http://tempuri.org/GetIndexGraphData", "GetIndexGraphData", Constants.WS_INFOMONEY_NAMESPACE, Constants.WS_INFOMONEY_URL, parameters);
        soapRequest.execute();
    }

    /**
     * Requests current quotes for the given index codes, passed through as given.
     */
    public void getIndicadoresValores(OnRequest onRequest, String indexCodes) {
        List<SoapParameters> parameters = new ArrayList<>();
        parameters.add(new SoapParameters("key", key));
        parameters.add(new SoapParameters("device", Device.getInstance(context).getDeviceId()));
        parameters.add(new SoapParameters("indexCodes", indexCodes));
        SoapRequest soapRequest = new SoapRequest(onRequest, "http://tempuri.org/GetIndexQuote", "GetIndexQuote", Constants.WS_INFOMONEY_NAMESPACE, Constants.WS_INFOMONEY_URL, parameters);
        soapRequest.execute();
    }

    /**
     * Sends the same GetStockMarketSymbols call, with the same parameters, as getBolsas.
     */
    public void getIndices(OnRequest onRequest) {
        List<SoapParameters> parameters = new ArrayList<>();
        parameters.add(new SoapParameters("key", key));
        parameters.add(new SoapParameters("device", Device.getInstance(context).getDeviceId()));
        SoapRequest soapRequest = new SoapRequest(onRequest, "http://tempuri.org/GetStockMarketSymbols", "GetStockMarketSymbols", Constants.WS_INFOMONEY_NAMESPACE, Constants.WS_INFOMONEY_URL, parameters);
        soapRequest.execute();
    }

    /**
     * Sends the same GetStockMarketQuotes call as getBolsasValores, with the argument going out
     * under martketCodes.
     */
    public void getIndicesValores(OnRequest onRequest, String marketCodes) {
        List<SoapParameters> parameters = new ArrayList<>();
        parameters.add(new SoapParameters("key", key));
        parameters.add(new SoapParameters("device", Device.getInstance(context).getDeviceId()));
        parameters.add(new SoapParameters("martketCodes", marketCodes));
        SoapRequest soapRequest = new SoapRequest(onRequest, "http://tempuri.org/GetStockMarketQuotes", "GetStockMarketQuotes", Constants.WS_INFOMONEY_NAMESPACE, Constants.WS_INFOMONEY_URL, parameters);
        soapRequest.execute();
    }

    /**
     * Requests the currency symbol list with only the key and device id.
     */
    public void getMoedas(OnRequest onRequest) {
        List<SoapParameters> parameters = new ArrayList<>();
        parameters.add(new SoapParameters("key", key));
        parameters.add(new SoapParameters("device", Device.getInstance(context).getDeviceId()));
        SoapRequest soapRequest = new SoapRequest(onRequest, "http://tempuri.org/GetCurrencySymbols", "GetCurrencySymbols", Constants.WS_INFOMONEY_NAMESPACE, Constants.WS_INFOMONEY_URL, parameters);
        soapRequest.execute();
    }

    /**
     * Requests quotes for the given currency codes.
     */
    public void getMoedasValores(OnRequest onRequest, String currencyCodes) {
        List<SoapParameters> parameters = new ArrayList<>();
        parameters.add(new SoapParameters("key", key));
        parameters.add(new SoapParameters("device", Device.getInstance(context).getDeviceId()));
        parameters.add(new SoapParameters("currencyCodes", currencyCodes));
        SoapRequest soapRequest = new SoapRequest(onRequest, "http://tempuri.org/GetCurrencyQuotes", "GetCurrencyQuotes", Constants.WS_INFOMONEY_NAMESPACE, Constants.WS_INFOMONEY_URL, parameters);
        soapRequest.execute();
    }

    /**
     * Authenticates the device by sending a fixed key constant instead of the stored key, so it
     * works before any key has been set. The caller receives the hashed private key, not the raw
     * response.
     */
    public void getKey(final OnRequest onRequest) {
        List<SoapParameters> parameters = new ArrayList<>();
        parameters.add(new SoapParameters("key", "DEVICE_AUTH_KEY"));
        parameters.add(new SoapParameters("device", Device.getInstance(context).getDeviceId()));
        // The wrapper callback sits between SoapRequest and the caller so the response can be
        // parsed and hashed before the caller sees it.
        SoapRequest soapRequest = new SoapRequest(new OnRequest() {
            @Override
            public void onSuccess(String result) {
                try {
                    // Expects a JSON object whose USERID object holds a PRIVATEKEY string. A
                    // non-JSON response or a missing field throws, and that exception goes to
                    // onError instead.
                    onRequest.onSuccess(hashKey(new JSONObject(result).getJSONObject("USERID").getString("PRIVATEKEY")));
                } catch (Exception e) {
                    onRequest.onError(e);
                }
            }

            @Override
            public void onError(Exception e) {
                // Transport failures are passed to the caller unchanged.
                onRequest.onError(e);
            }
        }, "http://tempuri.org/DeviceAuth", "DeviceAuth", Constants.WS_INFOMONEY_NAMESPACE, Constants.WS_INFOMONEY_URL, parameters);
        soapRequest.execute();
    }

    /**
     * Derives the key that later requests send: the private key, then a fixed salt constant, then
     * today's date as ddMMyyyy in the default time zone, all run through MD5.encode. Because the
     * date is part of the input, the same private key yields a different hash on each calendar
     * day.
     */
    private String hashKey(String key) {
        String secret = key + "HASH_SALT";
        // If formatting throws, the exception is printed and the hash is taken over the key and
        // salt alone.
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("ddMMyyyy");
            Date date = new Date();
            secret += formatter.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return MD5.encode(secret);
    }
}
