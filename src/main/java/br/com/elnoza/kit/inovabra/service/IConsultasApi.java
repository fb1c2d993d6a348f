/*
 * Declares the Retrofit endpoints of the consultas and cartoes resources as GET calls. Their paths
 * resolve against the base URL of the Retrofit instance that implements this interface. Every
 * method sends the access token and the customer id as the access-token and id headers. Each
 * returns the raw ResponseBody, leaving JSON decoding and error handling to the caller, as
 * InovabraServiceImpl does.
 */
package br.com.elnoza.kit.inovabra.service;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;

public interface IConsultasApi {

  /**
   * tipoConta and mes are sent as query parameters exactly as passed, so the caller decides their
   * text form.
   */
  @GET("inovabra/v1/consultas/saldo")
  Call<ResponseBody> getAccBalance(@Header("access-token") String token,
                                   @Header("id") String id,
                                   @Query("tipoConta") String accKind,
                                   @Query("mes") String monthReference);

  @GET("inovabra/v1/cartoes/disponiveis")
  Call<ResponseBody> getAvailableCreditCards(@Header("access-token") String token,
                                             @Header("id") String id);

  @GET("inovabra/v1/consultas/lancamentosFuturos")
  Call<ResponseBody> getFutureBankStatement(@Header("access-token") String token,
                                            @Header("id") String id,
                                            @Query("tipoConta") String accKind,
                                            @Query("mes") String monthReference);

  @GET("inovabra/v1/consultas/ultimosLancamentos")
  Call<ResponseBody> getLastBankStatement(@Header("access-token") String token,
                                          @Header("id") String id,
                                          @Query("tipoConta") String accKind,
                                          @Query("mes") String monthReference);

  @GET("inovabra/v1/consultas/extratoMensal")
  Call<ResponseBody> getMonthBankStatement(@Header("access-token") String token,
                                           @Header("id") String id,
                                           @Query("tipoConta") String accKind,
                                           @Query("mes") String monthReference);

  /**
   * The period endpoint replaces mes with dataInicial and dataFinal, which InovabraServiceImpl
   * formats as yyyy-MM-dd before the call.
   */
  @GET("inovabra/v1/consultas/extratoPeriodo")
  Call<ResponseBody> getPeriodBankStatement(@Header("access-token") String token,
                                            @Header("id") String id,
                                            @Query("tipoConta") String accKind,
                                            @Query("dataInicial") String startDate,
                                            @Query("dataFinal") String endDate);
}
