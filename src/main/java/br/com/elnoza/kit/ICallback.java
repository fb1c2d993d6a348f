/*
 * Generic callback that delivers either a T result or an Exception.
 */
package br.com.elnoza.kit;

public interface ICallback<T> {

    void onSuccess(T message);

    void onFail(Exception error);
}
