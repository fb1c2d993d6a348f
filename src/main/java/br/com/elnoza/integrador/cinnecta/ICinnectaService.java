/*
 * Retrofit interface with one GET of a JSON file, body left untyped.
 */
package br.com.elnoza.integrador.cinnecta;

import retrofit2.Call;
import retrofit2.http.GET;

public interface ICinnectaService {
    @GET("JSON/inovabra.json")
    Call<Object> cinnectaStatus();
}
