/*
 * Wraps a Retrofit client for a web service that returns XML, where the first "string" element of
 * each response holds JSON text. getContentFromXml extracts that text, and each request method
 * parses it with org.json and maps it to domain objects with Gson. The constructor creates the
 * client and a shared User that holds the device ID. autenticate must succeed first, because it
 * fills in the privateKey and encryptedKey that every data request sends with the device ID. The
 * symbol methods chain into a quote request: the symbol list is turned into one parameter by
 * IndicesFinanceirosBusiness.getStringToParam, and the quote list from the second call goes to
 * callback.onSuccess. HTTP errors, parse errors and network failures go to callback.onError.
 */
package br.com.elnoza.indfinanc.repository;

import br.com.elnoza.integrador.utils.Servidor;
import android.util.Log;

import br.com.elnoza.indfinanc.business.IndicesFinanceirosBusiness;
import br.com.elnoza.indfinanc.domain.CustomObject;
import br.com.elnoza.indfinanc.domain.Day;
import br.com.elnoza.indfinanc.domain.authentication.User;
import br.com.elnoza.indfinanc.interfaces.IIndicesFinanceirosAuthentication;
import br.com.elnoza.indfinanc.interfaces.IIndicesFinanceirosCallback;
import br.com.elnoza.indfinanc.interfaces.IIndicesFinanceirosStockGraphCallback;
import br.com.elnoza.indfinanc.util.IFInterceptor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Classe implementada para comunicação WebService utilizando composition para IBraIFService
 */
public class IndicesFinanceirosService {

    /**
     * Instancia do WebService de interface IBraIFService
     */
    private IBraIFService service;

    /**
     * Dados necessários para autenticação no WS
     */
    private User user;

    /**
     * Url do WS de Indices Financeiros do InfoMoney
     */
    private final String WS_INFOMONEY_URL = Servidor.url("https://ws.indices.example");

    /**
     * Key criada para autenticação
     */
    private final String WS_KEY = "WS_KEY_PLACEHOLDER";

    /**
     * Cotações default
     */
    public final String COTACOES_DEFAULT = "BBDC3,BBDC4, BBD";

    /**
     * Inicializa o Builder e sua instancia para comunicação WebService
     *
     * @param deviceID ID do aparelho
     */
    public IndicesFinanceirosService(String deviceID) {
        //Builder para adicionar interceptor do OkHTTP
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        //contrutor do encapsulador de dados para autentição
        this.user = new User();
        //alimenta o DeviceID recebido como parâmetro
        user.deviceID = deviceID;
        //adiciona o interceptor no Builder do OkHTTP
        httpClientBuilder.addInterceptor(new IFInterceptor());
        //Cria o builder para instanciar e permitir a comunicação com o WS
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(WS_INFOMONEY_URL)
                .client(httpClientBuilder.build())
                .build();
        //instancia do serviço e mapeamento dos EndPoints e Metodos.
        service = retrofit.create(IBraIFService.class);
    }

    /**
     * Verifica se dados de autenticação estão validos
     *
     * @return true dados de autenticação validos
     */
    public boolean isSessionValid() {
        // Returns true only after autenticate has stored a privateKey and a non-empty encryptedKey
        // on the shared user. Only getShareQuotes and getShareQuotesGraphData check it; the other
        // request methods send whatever keys the user currently holds.
        return (user != null &&
                user.privateKey != null && !user.encryptedKey.isEmpty());
    }

    /**
     * Busca os símbolos das moedas e em seguida suas cotações
     *
     * @param callback chamada para retorno dos dados
     */
    public void getCurrencySymbols(final IIndicesFinanceirosCallback callback) {

        // First of two chained requests. A success here does not reach the caller's callback; the
        // caller instead gets the quote list produced by getCurrencyQuotesImpl.
        Call<ResponseBody> call = service.getCurrencySymbols(user.encryptedKey, user.deviceID);
        // enqueue runs the call asynchronously, so this method returns before either handler below
        // runs.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                // On a non-2xx status the body is not parsed, and the HTTP reason phrase is passed
                // to onError.
                if (response.isSuccessful()) {  //Se a resposta do WS foi fornecida com sucesso
                    try {
                        // content is the JSON text taken from the XML wrapper, for example
                        // {"CURRENCIES":[...]}.
                        String content = getContentFromXml(response);

                        // An anonymous TypeToken subclass keeps the generic List<CustomObject>
                        // type, which Gson needs because of type erasure.
                        Type listType = new TypeToken<List<CustomObject>>() {
                        }.getType();

                        // The JSONArray is serialized back to a string so Gson can map each
                        // element to a CustomObject. If the "CURRENCIES" key is missing, a
                        // JSONException is thrown and handled by the catch below.
                        List<CustomObject> currencies = new Gson().fromJson(new JSONObject(content).getJSONArray("CURRENCIES").toString(), listType);
                        // The same callback is passed on so that the quote step reports to the
                        // original caller.
                        getCurrencyQuotesImpl(callback, currencies);

                    } catch (Exception e) {
                        // Any exception from XML parsing, JSON lookup, Gson mapping or starting
                        // the second request is logged under the tag "auth" and sent to onError
                        // with its message.
                        Log.d("auth", e.getMessage());
                        callback.onError(e.getMessage());
                    }
                } else { //error de resposta
                    callback.onError(response.message());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) { //Se ocorreu algum erro durante a comunicação com o serviço
                // Runs when no usable HTTP response exists, for example after a connection
                // failure, timeout or cancellation.
                Log.d("auth", t.getMessage());
                callback.onError(t.getMessage());
            }
        });
    }

    /**
     * Cotações das moedas, chamado após o getCurrencySymbols
     *
     * @param callback     o mesmo chamado no Método acima.
     * @param currencies   informação do nome das moedas as ser utilizados nos Parâmetros da chamada
     */
    private void getCurrencyQuotesImpl(final IIndicesFinanceirosCallback callback,
                                       List<CustomObject> currencies) {
        // getStringToParam turns the symbol list into the single parameter value that
        // getCurrencyQuotes sends.
        Call<ResponseBody> call = service.getCurrencyQuotes(user.encryptedKey, user.deviceID, IndicesFinanceirosBusiness.getStringToParam(currencies));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                if (response.isSuccessful()) {//Se a resposta do WS foi fornecida com sucesso
                    try {
                        //Parser da resposta em Xml do WS para TAG CURRENCIES a serem consultados
                        String content = getContentFromXml(response);

                        Type listType = new TypeToken<List<CustomObject>>() {
                        }.getType();

                        // The quote response is read under the same "CURRENCIES" key as the symbol
                        // response, and the list parsed here is what the caller receives.
                        List<CustomObject> currencies = new Gson().fromJson(new JSONObject(content).getJSONArray("CURRENCIES").toString(), listType);

                        // onSuccess is called inside the try, so an exception thrown by the
                        // caller's handler is caught below and also reported through onError.
                        callback.onSuccess(currencies);


                    } catch (Exception e) {
                        Log.d("auth", e.getMessage());
                        callback.onError(e.getMessage());
                    }
                } else { // error de resposta
                    callback.onError(response.message());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) { //Se ocorreu algum erro durante a comunicação com o serviço
                Log.d("auth", t.getMessage());
                callback.onError(t.getMessage());
            }
        });
    }


    /**
     * Same two-step flow as getCurrencySymbols, for stock markets: the symbols are read under
     * "STOCK_MARKETS", then getStockMarketQuotes requests their quotes.
     */
    public void getStockMarketSymbols(final IIndicesFinanceirosCallback callback) {

        // This request sends the encryptedKey and deviceID without checking isSessionValid.
        Call<ResponseBody> call = service.getStockMarketSymbols(user.encryptedKey, user.deviceID);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                if (response.isSuccessful()) {
                    try {
                        String content = getContentFromXml(response);

                        Type listType = new TypeToken<List<CustomObject>>() {
                        }.getType();

                        // A response without the "STOCK_MARKETS" array raises JSONException, so
                        // the second request is never made.
                        List<CustomObject> stockMarkets = new Gson().fromJson(new JSONObject(content).getJSONArray("STOCK_MARKETS").toString(), listType);
                        getStockMarketQuotes(callback, stockMarkets);

                    } catch (Exception e) {
                        Log.d("auth", e.getMessage());
                        callback.onError(e.getMessage());
                    }
                } else {
                    callback.onError(response.message());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d("auth", t.getMessage());
                callback.onError(t.getMessage());
            }
        });
    }

    /**
     * Second step of the stock-market chain. Its response also uses the "STOCK_MARKETS" key, and
     * the parsed list goes to the caller's onSuccess.
     */
    private void getStockMarketQuotes(final IIndicesFinanceirosCallback callback,
                                      List<CustomObject> stockMarkets) {
        // The parameter string is built from the symbol list of the first response, in that list's
        // order.
        Call<ResponseBody> call = service.getStockMarketQuotes(user.encryptedKey, user.deviceID, IndicesFinanceirosBusiness.getStringToParam(stockMarkets));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                if (response.isSuccessful()) {
                    try {
                        String content = getContentFromXml(response);

                        Type listType = new TypeToken<List<CustomObject>>() {
                        }.getType();

                        List<CustomObject> stockMarketsFull = new Gson().fromJson(new JSONObject(content).getJSONArray("STOCK_MARKETS").toString(), listType);

                        callback.onSuccess(stockMarketsFull);


                    } catch (Exception e) {
                        Log.d("auth", e.getMessage());
                        callback.onError(e.getMessage());
                    }
                } else {
                    callback.onError(response.message());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d("auth", t.getMessage());
                callback.onError(t.getMessage());
            }
        });
    }

    /**
     * Fetches daily graph points for one stock and reports them to a callback that takes a
     * List<Day>. quantityDays comes before stockCode in the call to getShareGraphData.
     */
    public void getStockMarketGraphData(final IIndicesFinanceirosStockGraphCallback callback,
                                        String stockCode, String quantityDays) {

        Call<ResponseBody> call = service.getShareGraphData(user.encryptedKey, user.deviceID, quantityDays, stockCode);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                //response de sucesso
                if (response.isSuccessful()) {
                    try {
                        String content = getContentFromXml(response);

                        // Here the JSON text is a top-level array rather than an object, for
                        // example [{"DAY":{...}},{"DAY":{...}}].
                        JSONArray jsonArray = new JSONArray(content);
                        JSONArray jsonArrayTmp = new JSONArray();

                        // Unwraps each element by copying its "DAY" value into jsonArrayTmp, so
                        // [{"DAY":a},{"DAY":b}] becomes [a,b]. An element without "DAY" throws
                        // JSONException and the whole request reports onError. An empty array
                        // gives an empty list.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            jsonArrayTmp.put(jsonArray.getJSONObject(i).get("DAY"));
                        }

                        Type listType = new TypeToken<List<Day>>() {
                        }.getType();

                        // Gson maps the unwrapped array directly to Day objects.
                        List<Day> shareGraphData = new Gson().fromJson(jsonArrayTmp.toString(), listType);

                        callback.onSuccess(shareGraphData);


                    } catch (Exception e) {
                        Log.d("auth", e.getMessage());
                        callback.onError(e.getMessage());
                    }
                } else {
                    callback.onError(response.message());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d("auth", t.getMessage());
                callback.onError(t.getMessage());
            }
        });

    }


    /**
     * Two-step flow for indexes: the symbols are read under "INDEXES", then getIndexQuotesImpl
     * requests their quotes with the same callback.
     */
    public void getIndexSymbols(final IIndicesFinanceirosCallback callback,
                                final String quantityMonths) {

        Call<ResponseBody> call = service.getIndexSymbols(user.encryptedKey, user.deviceID);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                if (response.isSuccessful()) {
                    try {
                        String content = getContentFromXml(response);

                        Type listType = new TypeToken<List<CustomObject>>() {
                        }.getType();

                        // The index symbol list is passed to the next step together with
                        // quantityMonths.
                        List<CustomObject> indexes = new Gson().fromJson(new JSONObject(content).getJSONArray("INDEXES").toString(), listType);
                        getIndexQuotesImpl(callback, indexes, quantityMonths);


                    } catch (Exception e) {
                        Log.d("auth", e.getMessage());
                        callback.onError(e.getMessage());
                    }
                } else {
                    callback.onError(response.message());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d("auth", t.getMessage());
                callback.onError(t.getMessage());
            }
        });
    }

    private void getIndexQuotesImpl(final IIndicesFinanceirosCallback callback, List<CustomObject> indexes,
                                    String quantityMonths) {
        // The request is built from the user's keys and the index parameter string only.
        Call<ResponseBody> call = service.getIndexQuote(user.encryptedKey, user.deviceID, IndicesFinanceirosBusiness.getStringToParam(indexes));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                if (response.isSuccessful()) {
                    try {
                        String content = getContentFromXml(response);

                        Type listType = new TypeToken<List<CustomObject>>() {
                        }.getType();

                        // The quote response is also keyed by "INDEXES", and its parsed list is
                        // what the caller receives.
                        List<CustomObject> indexesFull = new Gson().fromJson(new JSONObject(content)
                                .getJSONArray("INDEXES").toString(), listType);

                        callback.onSuccess(indexesFull);


                    } catch (Exception e) {
                        Log.d("auth", e.getMessage());
                        callback.onError(e.getMessage());
                    }
                } else {
                    callback.onError(response.message());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d("auth", t.getMessage());
                callback.onError(t.getMessage());
            }
        });
    }

    /**
     * Unlike the stock graph methods, this one reports to a plain IIndicesFinanceirosCallback and
     * reads a CustomObject list under "INDEXES" instead of unwrapping "DAY" entries.
     */
    public void getIndexGraphData(final IIndicesFinanceirosCallback callback,
                                  String indexCode, String quantityMonths) {

        // quantityMonths comes before indexCode in this call.
        Call<ResponseBody> call = service.getIndexGraphData(user.encryptedKey, user.deviceID, quantityMonths, indexCode);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                if (response.isSuccessful()) {
                    try {
                        String content = getContentFromXml(response);

                        Type listType = new TypeToken<List<CustomObject>>() {
                        }.getType();

                        List<CustomObject> indexesFullGraph = new Gson().fromJson(new JSONObject(content).getJSONArray("INDEXES").toString(), listType);

                        callback.onSuccess(indexesFullGraph);


                    } catch (Exception e) {
                        Log.d("auth", e.getMessage());
                        callback.onError(e.getMessage());
                    }
                } else {
                    callback.onError(response.message());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d("auth", t.getMessage());
                callback.onError(t.getMessage());
            }
        });
    }


    /**
     * Requests quotes for the fixed COTACOES_DEFAULT symbol string. If isSessionValid is false,
     * nothing is sent and the callback is never called, so callers must authenticate first.
     */
    public void getShareQuotes(final IIndicesFinanceirosCallback callback) {
        if (isSessionValid()) {
            Call<ResponseBody> call = service.getShareQuotes(user.encryptedKey, user.deviceID, COTACOES_DEFAULT);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                    if (response.isSuccessful()) {
                        try {
                            String content = getContentFromXml(response);

                            Type listType = new TypeToken<List<CustomObject>>() {
                            }.getType();

                            // This response uses the key "Shares", unlike the upper-case keys
                            // elsewhere; JSONObject key lookup is case-sensitive.
                            List<CustomObject> sharedQuotesFull = new Gson().fromJson(new JSONObject(content).getJSONArray("Shares").toString(), listType);

                            callback.onSuccess(sharedQuotesFull);


                        } catch (Exception e) {
                            Log.d("auth", e.getMessage());
                            callback.onError(e.getMessage());
                        }
                    } else {
                        callback.onError(response.message());
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Log.d("auth", t.getMessage());
                    callback.onError(t.getMessage());
                }
            });
        }
    }


    /**
     * Same parsing as getStockMarketGraphData, but it calls the getShareQuotesGraphData endpoint
     * and is guarded by isSessionValid. When the session is invalid, the callback is never called.
     */
    public void getShareQuotesGraphData(final IIndicesFinanceirosStockGraphCallback callback,
                                        String stockCode, String quantityDays) {
        if (isSessionValid()) {
            Call<ResponseBody> call = service.getShareQuotesGraphData(user.encryptedKey, user.deviceID, quantityDays, stockCode);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    //response de sucesso
                    if (response.isSuccessful()) {
                        try {
                            String content = getContentFromXml(response);

                            JSONArray jsonArray = new JSONArray(content);
                            JSONArray jsonArrayTmp = new JSONArray();

                            // Each element's "DAY" value is unwrapped as in
                            // getStockMarketGraphData; a missing key sends the whole request to
                            // onError.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                jsonArrayTmp.put(jsonArray.getJSONObject(i).get("DAY"));
                            }

                            Type listType = new TypeToken<List<Day>>() {
                            }.getType();

                            List<Day> shareGraphData = new Gson().fromJson(jsonArrayTmp.toString(), listType);

                            callback.onSuccess(shareGraphData);


                        } catch (Exception e) {
                            Log.d("auth", e.getMessage());
                            callback.onError(e.getMessage());
                        }
                    } else {
                        callback.onError(response.message());
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Log.d("auth", t.getMessage());
                    callback.onError(t.getMessage());
                }
            });
        }
    }


    /**
     * Must complete before the data requests. It sends WS_KEY and the device ID to deviceAuth,
     * then stores the returned privateKey and the derived encryptedKey on the shared user. Calling
     * it again replaces both keys.
     */
    public void autenticate(final IIndicesFinanceirosAuthentication callback) {

        // WS_KEY takes the place of encryptedKey here, since no session key exists yet.
        Call<ResponseBody> call = service.deviceAuth(WS_KEY, user.deviceID);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                if (response.isSuccessful()) {
                    try {
                        String content = getContentFromXml(response);
                        // The "USERID" value is serialized again and mapped onto a temporary User.
                        // Only its privateKey is copied, so the deviceID set in the constructor is
                        // kept.
                        User userTmp = new Gson().fromJson(new JSONObject(content).get("USERID").toString(), User.class);

                        user.privateKey = userTmp.privateKey;
                        // The requests send encryptedKey, which
                        // IndicesFinanceirosBusiness.encriptKey derives from the private key.
                        user.encryptedKey = IndicesFinanceirosBusiness.encriptKey(user.privateKey);

                        // onSuccess runs only after both keys are set, so isSessionValid is true
                        // when it runs, as long as encriptKey returned a non-empty string.
                        callback.onSuccess();



                    } catch (Exception e) {
                        Log.d("auth", e.getMessage());
                        // Unlike the other methods, this catch sends response.message(), the
                        // reason phrase of the successful response, rather than the exception
                        // message.
                        callback.onError(response.message());
                    }
                } else {
                    callback.onError(response.message());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d("auth", t.getMessage());
                callback.onError(t.getMessage());
            }
        });
    }


    /**
     * Parses the whole body as XML and returns the text of the first child of the first element
     * named "string" in document order. For example, <string>{"INDEXES":[]}</string> gives
     * {"INDEXES":[]}. If there is no such element, or it is empty, a null node leads to a
     * NullPointerException, which the callers' catch blocks turn into onError.
     */
    private String getContentFromXml(Response<ResponseBody> response)
            throws ParserConfigurationException, IOException, SAXException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Bloqueia DOCTYPE e entidades externas quando o parser suportar
        try {
            // Parsers that do not recognise this feature throw ParserConfigurationException. That
            // exception is ignored, so parsing continues without the DOCTYPE restriction.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
        }
        // Entity references are kept as nodes rather than replaced with their text.
        dbf.setExpandEntityReferences(false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        // Callers reach this only after isSuccessful, so response.body() holds the success body,
        // and its stream is read to the end by the parser.
        Document doc = db.parse(response.body().byteStream());
        // Only item(0) is used, so any later "string" elements in the response are ignored.
        return doc.getElementsByTagName("string")
                .item(0)
                .getFirstChild().getNodeValue();
    }

}
