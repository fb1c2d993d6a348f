package br.com.elnoza.integrador.account.access.boleto;

import android.content.Context;
import android.webkit.WebView;

import br.com.elnoza.integrador.IntegradorApplication;
import br.com.elnoza.integrador.utils.JavaScriptInjector;
import br.com.elnoza.integrador.utils.WebUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Classe para injeção de JavaScript para impressão do barcode.
 * 
 * 
 */
public class BoletoWebViewEditor {
	private Context context;
	private WebView webView;
	private String jsFunction;
	private String jsCalls;

	/**
	 * Cria editor de webview.
	 * 
	 * @param context
	 *            contexto.
	 * @param webView
	 *            webview.
	 * @throws IOException
	 *             exceção na leitura de arquivos contendo o javascript.
	 */
	public BoletoWebViewEditor(Context context, WebView webView)
			throws IOException {
		this.context = context;
		this.webView = webView;
		InputStream inputStream = null;
		try {
			// Lê as funções javascript do boleto
			inputStream = context.getAssets().open("ajuda_boleto/js/boleto.js");
			byte[] buffer = new byte[inputStream.available()];
			inputStream.read(buffer, 0, buffer.length);
			this.jsFunction = new String(buffer);
		} finally {
			if (inputStream != null) {
				inputStream.close();
				// Cleared so that, if opening the second asset fails, the finally below does not
				// close this stream again.
				inputStream = null;
			}
		}

		try {
			inputStream = context.getAssets().open(
					"ajuda_boleto/js/boleto_editor.js");
			byte[] buffer = new byte[inputStream.available()];
			inputStream.read(buffer, 0, buffer.length);
			this.jsCalls = new String(buffer);
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}
	}

	/**
	 * insere o novo barcode.
	 * 
	 * @param barcode
	 *            barcode.
	 * @param op
	 *            número do arquivo de chamada (boleto_op.js).
	 * @throws IOException
	 *             exceção na leitura do arquivo.
	 */
	public void insereBarcode(String barcode, int op) throws IOException {

		// True when the application holds boleto info; it fills the "#2" placeholder of the call
		// file.
		boolean newVersion = IntegradorApplication.getInstance()
				.getInfosBoleto() != null;

		String fun = WebUtils.clearJS(jsFunction);
		String call = WebUtils.clearJS(jsCalls);
		String callFile = "ajuda_boleto/js/boleto_XXX.js";
		// op picks the call file: op 3 reads "ajuda_boleto/js/boleto_3.js".
		callFile = callFile.replaceAll("XXX", String.valueOf(op));

		
		String bar;
        // Input with both '-' and ' ': each of the first four space-separated groups is cut at its own '-'.
        if (barcode.contains("-") && barcode.contains(" ")) {  
            String[] splitted = barcode.trim().split(" +");
            StringBuilder groups = new StringBuilder();
            for (int i = 0; i < splitted.length && i < 4; i++) {
                int dash = splitted[i].indexOf("-");
                groups.append(dash >= 0 ? splitted[i].substring(0, dash) : splitted[i]);
            }
            bar = groups.toString();
            bar = bar.replace(" ", "").replace("-", "");
        }else if(barcode.length() > 44){
            bar = barcode.substring(0, 11) + barcode.substring(12, 23) + barcode.substring(24, 35)  + barcode.substring(36, 47);
        }else {
            bar = barcode;
        }

		String opScript;
		InputStream inputStream = null;
		try {
			inputStream = context.getAssets().open(callFile);
			byte[] buffer = new byte[inputStream.available()];
			inputStream.read(buffer, 0, buffer.length);
			opScript = new String(buffer);
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}

		StringBuffer script = new StringBuffer();
		if (opScript != null && opScript.length() > 0) {
			// The barcode goes into the script as a quoted JavaScript string.
			opScript = opScript.replace("#1", "'" + bar + "'");
			if (opScript.contains("#2"))
				opScript = opScript.replace("#2", String.valueOf(newVersion));

			// Definitions come first, then the common calls, then the op script, all in one
			// "javascript:" URL, so later parts can use earlier ones.
			script.append("javascript:");
			script.append(fun);
			script.append(" ");
			script.append(call);
			script.append(" ");
			script.append(opScript);
			JavaScriptInjector.injectJavascript(script.toString(), webView);
		} else {
			// An empty call file is an error, not a silent no-op.
			throw new IOException("Empty file: " + callFile);
		}
	}
}
