/*
 * Takes a nonce from a cookie string, either read from the CookieManager for a WebView's current
 * URL or passed in directly. It tokenizes that cookie on '=' and '$' with the same five-token and
 * three-token rules the HTTP provider applies to its response body.
 */
package br.com.quatelio.seguranca.idvirtual.android;

import android.webkit.CookieManager;
import android.webkit.WebView;

import br.com.quatelio.seguranca.idvirtual.common.NonceProvider;
import br.com.quatelio.seguranca.idvirtual.common.SessionData;

import java.util.StringTokenizer;

public class WebViewNonceProvider implements NonceProvider {
	private String cookie;

	public WebViewNonceProvider(WebView wv) {
		CookieManager cm = CookieManager.getInstance();
		// getCookie returns null when the URL has no cookies, and get() then fails with
		// NullPointerException in the StringTokenizer constructor.
		cookie = cm.getCookie(wv.getUrl());
	}
	
	public WebViewNonceProvider(String cookie) {
		this.cookie = cookie;
	}
	
	/**
	 * Applies the same token rules as get(), but to the given body, writing into the given
	 * SessionData.
	 */
	private void parseNonce(SessionData sd, String body) throws NullPointerException{			
		StringTokenizer st = new StringTokenizer(body, "=$");
		
		String nonce = "";			
		String sessionId = "";
		String urlComplement = "";
		
		if (st.countTokens() == 5) {
			st.nextElement();
			sessionId = st.nextToken() + "=" + st.nextToken();
			st.nextToken();
			nonce = st.nextToken();				
			
			if (cookie != null &&  cookie != "")
				urlComplement = cookie;
			else
				urlComplement = sessionId;
			
			sd.setUrlComplement(urlComplement);
			sd.setNonce(nonce.getBytes());				
		} 
		else if (st.countTokens() == 3) {
			st.nextElement();
			st.nextToken();
			nonce = st.nextToken();
			
			sd.setUrlComplement(cookie);
			sd.setNonce(nonce.getBytes());
		}			
	}
	
	@Override
	public SessionData get() throws Exception {
		SessionData sessionData = new SessionData();			
		
		// The cookie itself is tokenized, so a five-token match means the cookie is non-empty. The
		// URL complement below is therefore the whole cookie string, not the rebuilt session id.
		String body = cookie;
		
		StringTokenizer st = new StringTokenizer(body, "=$");
		
		String nonce = "";			
		String sessionId = "";
		String urlComplement = "";
		
		if (st.countTokens() == 5) {
			st.nextElement();
			sessionId = st.nextToken() + "=" + st.nextToken();
			st.nextToken();
			nonce = st.nextToken();
			
			if (this.cookie != null &&  this.cookie != "")
				urlComplement = this.cookie;
			else
				urlComplement = sessionId;
			
			sessionData.setUrlComplement(urlComplement);
			sessionData.setNonce(nonce.getBytes());				
		} 
		else if (st.countTokens() == 3) {
			st.nextElement();
			st.nextToken();
			nonce = st.nextToken();
			
			sessionData.setUrlComplement(cookie);
			sessionData.setNonce(nonce.getBytes());
		}
		
		return sessionData;		
	}
}
