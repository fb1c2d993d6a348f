/*
 * Retrofit declaration of the remote GET endpoints under /BDNAutorun/ServiceCaller. Every method
 * sends the key and device query parameters and returns a Call of raw ResponseBody. The request
 * runs only when the caller executes or enqueues it, and the JSON body is left for the caller to
 * parse. Names in @Query are sent exactly as written.
 */
package br.com.elnoza.indfinanc.repository;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface IBraIFService {

  @GET("/BDNAutorun/ServiceCaller/DeviceAuth")
  Call<ResponseBody> deviceAuth(@Query("key")String keyApp, @Query("device") String deviceToken);

  @GET("/BDNAutorun/ServiceCaller/GetStockMarketSymbols")
  Call<ResponseBody> getStockMarketSymbols(@Query("key")String keyApp, @Query("device") String deviceToken);

    /**
     * The parameter name martketCodes is sent as written, so editing that string changes the
     * request the server receives.
     */
    @GET("/BDNAutorun/ServiceCaller/GetStockMarketQuotes")
    Call<ResponseBody> getStockMarketQuotes(@Query("key")String keyApp, @Query("device") String deviceToken,
                                            @Query("martketCodes") String martketCode);

  @GET("/BDNAutorun/ServiceCaller/GetIndexSymbols")
  Call<ResponseBody> getIndexSymbols(@Query("key")String keyApp, @Query("device") String deviceToken);
  
  @GET("/BDNAutorun/ServiceCaller/GetIndexQuote")
  Call<ResponseBody> getIndexQuote(@Query("key")String keyApp, @Query("device") String deviceToken,
                                   @Query("indexCodes") String indexCode);
  
  /**
   * Retrofit appends query parameters in declaration order, giving for example
   * key=k&device=d&quantityMonths=6&stockCode=X.
   */
  @GET("/BDNAutorun/ServiceCaller/GetIndexGraphData")
  Call<ResponseBody> getIndexGraphData(@Query("key")String keyApp, @Query("device") String deviceToken,
  		                               @Query("quantityMonths") String quantityMonths,
                                       @Query("stockCode") String stockCode);
  
  @GET("/BDNAutorun/ServiceCaller/GetShareQuotes")
  Call<ResponseBody> getShareQuotes(@Query("key")String keyApp, @Query("device") String deviceToken,
  		                            @Query("stockCodes") String stockCode);
  
  @GET("/BDNAutorun/ServiceCaller/GetShareGraphData")
  Call<ResponseBody> getShareQuotesGraphData(@Query("key")String keyApp, @Query("device") String deviceToken,
                                             @Query("quantityDays") String quantityDays,
                                             @Query("stockCode") String stockCode);
  
  @GET("/BDNAutorun/ServiceCaller/GetCurrencySymbols")
  Call<ResponseBody> getCurrencySymbols(@Query("key")String keyApp, @Query("device") String deviceToken);
  
  @GET("/BDNAutorun/ServiceCaller/GetCurrencyQuotes")
  Call<ResponseBody> getCurrencyQuotes(@Query("key")String keyApp, @Query("device") String deviceToken,
  		                               @Query("currencyCodes")String currencyCodes);

    /**
     * Uses the same GetShareGraphData path and parameters as getShareQuotesGraphData, so both
     * methods build identical requests.
     */
    @GET("/BDNAutorun/ServiceCaller/GetShareGraphData")
    Call<ResponseBody> getShareGraphData(@Query("key")String keyApp, @Query("device") String deviceToken,
                                           @Query("quantityDays") String quantityDays,
                                           @Query("stockCode") String stockCode);
}
