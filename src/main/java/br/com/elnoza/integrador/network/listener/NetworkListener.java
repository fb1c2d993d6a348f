/*
 * Joins Volley's success and error callbacks in one abstract type, so a single object can handle
 * both.
 */
package br.com.elnoza.integrador.network.listener;

import com.android.volley.Response;

public abstract class NetworkListener<T> implements Response.Listener<T>, Response.ErrorListener {
}
