package br.com.quatelio.seguranca.idvirtual.android;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Posts device registration fields to a single URL as a form-encoded body.
 */
public class MobileInfoSender {
	private String url;
	
	public MobileInfoSender(String url) {
		this.url = url;
	}
	
	/* Posts the device registration parameters to the configured URL and
	 * reports whether the server answered with HTTP 200.
	 */
	public boolean sendMobileInfo(String ticket, 
									String tokenSerialNumber, 
										String vendor, 
											String phoneNumber, String idmobile) throws Exception {
		URL httpUrl = new URL(url);		
		HttpURLConnection conn = (HttpURLConnection ) httpUrl.openConnection();
		conn.setRequestMethod("POST");
		conn.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setDoOutput(true);
        conn.setDoInput(true);
		// Every value is UTF-8 form-encoded, so an '&' or '=' inside a value cannot split a field.
		// For example, "a&b" is sent as "a%26b".
		String data = "OTP-Ticket=" + encode(ticket) + "&"
			+ "Token-SerialNumber=" + encode(tokenSerialNumber) + "&"
				+ "Vendor=" + encode(vendor) + "&"
					+ "MobilePhoneNumber=" + encode(phoneNumber) + "&" 
						+ "idmobile=" + encode(idmobile);

		// Request headers must be set before the connection is opened
		conn.setRequestProperty("Content-Length", String.valueOf(data.length()));
		OutputStream os =  conn.getOutputStream();
		// After encode() the data is plain ASCII, so the byte count equals data.length(). That is
		// the value sent as Content-Length.
		os.write(data.getBytes());
		
		try {
			if(conn.getResponseCode() != 200) {
				return false;
			}
			byte[] bytes = new byte[Math.max(conn.getContentLength(), 0)];
			InputStream is = conn.getInputStream();
			is.read(bytes);
			is.close();
		} finally {
			os.close();
			conn.disconnect();
		}
        return true;
	}

	// Form-encodes a parameter value; null is sent as the text "null"
	private static String encode(String value) throws UnsupportedEncodingException {
		return value == null ? "null" : URLEncoder.encode(value, "UTF-8");
	}
}
