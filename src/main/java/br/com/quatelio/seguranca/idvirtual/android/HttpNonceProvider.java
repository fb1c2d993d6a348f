/*
 * Fetches a nonce over an HTTP GET and packs it into a SessionData. get() downloads the whole
 * response body and keeps the value of the last Set-Cookie header in the cookie field. It then
 * splits the body on '=' and '$'. For a five-token or three-token body it stores the nonce bytes
 * and a URL complement, taken from the cookie or from the session id in the body. Each fetch
 * writes the cookie field and the parsing that follows reads it, so one instance should not run
 * overlapping calls.
 */
package br.com.quatelio.seguranca.idvirtual.android;

import br.com.quatelio.seguranca.idvirtual.common.NonceProvider;
import br.com.quatelio.seguranca.idvirtual.common.SessionData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.StringTokenizer;

public class HttpNonceProvider implements NonceProvider {
	private String url;
	private String cookie;
	/**
	 * Milliseconds, used for both the connect and the read timeout; it is 10000 unless set through
	 * the constructor or setTimeOut.
	 */
	private int timeout = 10000;
	private String responseBody;
	
	public HttpNonceProvider(String url) {
		this.url = url;
	}

	public HttpNonceProvider(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}
	
	/**
	 * Performs the same GET, body read and cookie capture as get(), but returns the raw body text
	 * instead of parsing it.
	 */
	private String fetch() throws IOException {
		URL url = new URL(this.url);
		HttpURLConnection http = (HttpURLConnection) url.openConnection();
		http.setRequestMethod("GET");
		http.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");		
		http.setConnectTimeout(timeout);
		http.setReadTimeout(timeout);
		http.setDoInput(true);
		
		InputStream is = http.getInputStream();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
	
		byte [] buf = new byte[64];
		while(true) {
			int read = is.read(buf);
			if(read<0) break;
			
			baos.write(buf, 0, read);
		}
		
		// Remember the position of the last Set-Cookie header
		int i=0;
		boolean hasCookie = false;
		int pos_cookie = 0;
		do {
			if (http.getHeaderFieldKey(i) == null && http.getHeaderField(i) == null) {
			    break;
			}
			if (http.getHeaderFieldKey(i) != null && 
					http.getHeaderFieldKey(i).equals("Set-Cookie")) {
				hasCookie = true;
				pos_cookie = i;
			}
			i++;
		} while (true);
		
		cookie = (hasCookie && http.getHeaderField(pos_cookie)!= null ?  http.getHeaderField(pos_cookie) : "");
		
		byte[] bytes = baos.toByteArray();		
		is.close();
		http.disconnect();
		return new String(bytes);
	}
	
	/**
	 * Returns ";" plus the text before the first ';' of the argument, so "A=1; path=/" gives
	 * ";A=1", and null gives "". A string with no ';' makes indexOf return -1, and substring then
	 * throws.
	 */
	private static String extractCookie(String nonce) {
		if (nonce != null) {
			return ";" 
				+ nonce.substring(0, nonce.indexOf(";"));			
		} else {
			return "";
		}
	}
	
	/**
	 * Applies the same token rules as get(), but to the given body, writing into the given
	 * SessionData.
	 */
	private void parseNonce(SessionData sd, String body) 
	throws NullPointerException,IllegalArgumentException{			

		StringTokenizer st = new StringTokenizer(body, "=$");
		
		String nonce = "";			
		String sessionId = "";
		String urlComplement = "";
		
		if (st.countTokens() == 5) {
			st.nextElement();
			sessionId = st.nextToken() + "=" + st.nextToken();
			st.nextToken();
			nonce = st.nextToken();
			
			if (nonce == null || nonce == "" || nonce.equalsIgnoreCase("")) {
				throw new IllegalArgumentException("Nonce parameter is empty or null."); 
			}
			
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
			
			if (nonce == null || nonce == "" || nonce.equalsIgnoreCase("")) {
				throw new IllegalArgumentException("Nonce parameter is empty or null."); 
			}
			
			sd.setUrlComplement(cookie);
			sd.setNonce(nonce.getBytes());
		}			
	}
	
	@Override
	public SessionData get() throws Exception {	

		URL url = new URL(this.url);
		HttpURLConnection http = (HttpURLConnection) url.openConnection();
		http.setRequestMethod("GET");
		http.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");		
		http.setConnectTimeout(this.timeout);
		http.setReadTimeout(this.timeout);
		http.setDoInput(true);
		
		InputStream is = http.getInputStream();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
	
		byte [] buf = new byte[64];
		// On a read failure the stream is closed, with any second failure ignored, and the
		// connection is dropped before the original exception is rethrown.
		try {
			while(true) {
				int read = is.read(buf);
				if(read<0) break;
				
				baos.write(buf, 0, read);
			}
		} catch (IOException e) {
			try {
				is.close();
			} catch (IOException ignored) {
			}
			http.disconnect();
			throw e;
		}
		
		// Remember the position of the last Set-Cookie header
		int i=0;
		boolean hasCookie = false;
		int pos_cookie = 0;
		// A null key together with a null value ends the header list. The status line at index 0
		// has a null key but a value, so it does not stop the scan. Each Set-Cookie hit overwrites
		// pos_cookie, so only the last such header is kept, and the key match is case-sensitive.
		do {
			if (http.getHeaderFieldKey(i) == null && http.getHeaderField(i) == null) {
			    break;
			}
			if (http.getHeaderFieldKey(i) != null && 
					http.getHeaderFieldKey(i).equals("Set-Cookie")) {
				hasCookie = true;
				pos_cookie = i;
			}
			i++;
		} while (true);
		
		// cookie becomes "" when no Set-Cookie header was found, so the parsing below never sees
		// it null.
		cookie = (hasCookie && http.getHeaderField(pos_cookie)!= null ?  http.getHeaderField(pos_cookie) : "");
		
		byte[] bytes = baos.toByteArray();		
		is.close();
		http.disconnect();
		
		
		// Decoded with the platform default charset.
		this.responseBody = new String(bytes);		

		SessionData sessionData = new SessionData();			
		
		String body = this.responseBody;
		
		StringTokenizer st = new StringTokenizer(body, "=$");
		
		String nonce = "";			
		String sessionId = "";
		String urlComplement = "";
		
		// With five tokens, "X=S=V$N=123" splits into X, S, V, N and 123. The first and fourth
		// tokens are skipped, sessionId is rebuilt as "S=V" and the nonce is "123".
		if (st.countTokens() == 5) {
			st.nextElement();
			sessionId = st.nextToken() + "=" + st.nextToken();
			st.nextToken();
			nonce = st.nextToken();
			
			if (nonce == null || nonce == "" || nonce.equalsIgnoreCase("")) {
				throw new IllegalArgumentException("Nonce parameter is empty or null."); 
			}
			
			// The cookie from the response header takes priority; the session id from the body is
			// used only when no cookie was received.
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
			
			if (nonce == null || nonce == "" || nonce.equalsIgnoreCase("")) {
				throw new IllegalArgumentException("Nonce parameter is empty or null."); 
			}
			
			sessionData.setUrlComplement(this.cookie);
			sessionData.setNonce(nonce.getBytes());
		}
		
		// Any other token count returns a SessionData with neither the nonce nor the URL
		// complement set.
		return sessionData;		
	}

	/**
	 * Takes effect only for later requests.
	 */
	public void setTimeOut(int timeout) {
		this.timeout = timeout;
	}
}
