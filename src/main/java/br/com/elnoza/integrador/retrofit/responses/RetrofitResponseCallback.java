package br.com.elnoza.integrador.retrofit.responses;

/**
 * Interface utilizada para ser implementada no retorno do Retrofit.
 */
public interface RetrofitResponseCallback<T> {

    /**
     * Receives the parsed body, which may be null.
     */
    void onResponse(T t);

}
