/*
 * Sends a Broker envelope as a JSON POST and returns the reply body as a stream. The caller owns
 * the returned stream and must close it. On a non-200 status or an I/O error the method returns
 * null after shutting down the client's connection manager.
 */
package br.com.elnoza.integrador.utils.broker.util;

import br.com.elnoza.integrador.utils.broker.object.Broker;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class WebserviceInfoCelular {
	public InputStream retrieveStreamBroker(String urlWebservice, Broker broker) {
		// A new client is created on every call, so no connection is shared between requests.
		DefaultHttpClient httpClient = new DefaultHttpClient();

		Gson gson = new Gson();

		HttpPost post = null;
		HttpEntity entity;
		HttpResponse getResponse;

		try {
			String jsonRequest = gson.toJson(broker);

			post = new HttpPost(urlWebservice);

			StringEntity stringEntity = new StringEntity(jsonRequest);

			post.setEntity(stringEntity);

			post.setHeader("Content-Type", "application/json");

			getResponse = httpClient.execute(post);

			// Any status other than 200, other 2xx codes included, is treated as a failure.
			if (getResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				httpClient.getConnectionManager().shutdown();
				return null;
			}

			entity = getResponse.getEntity();

			return entity.getContent();
		} catch (IOException e) {
			post.abort();
			httpClient.getConnectionManager().shutdown();
			e.printStackTrace();
		}

		return null;
	}
}
