/*
 * Background task that uploads the cheques named by a comma-separated CMC7 list and reports each
 * outcome to a WebView page through the JavaScript function resultadoEnvioImgsCheque. The
 * constructor resolves the codes to stored cheques. doInBackground validates the parameters and
 * sends each cheque not yet marked ENVIADO through one EnvioChequeHttpRequest, publishing each
 * result. The UI-thread callbacks then inject those results as JavaScript calls. setTimeout must
 * be called before execute, because the request is built inside doInBackground from the current
 * value.
 */
package br.com.elnoza.integrador.account.access.depositocheque.envio;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.webkit.WebView;

import br.com.elnoza.integrador.account.access.depositocheque.dados.ChequeVO;
import br.com.elnoza.integrador.account.access.depositocheque.dados.DepositoChequeDataSource;
import br.com.elnoza.integrador.utils.JavaScriptInjector;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class EnvioChequeTask extends AsyncTask<Void, ResultEnvioCheque, ResultEnvioCheque>{

	private String urlPost;
	private String ctrl;
	private String numEnvelope;
	private WebView webView;
	/**
	 * Set true when the background work starts; set false on cancellation or in onPostExecute.
	 */
	private boolean running;
	private String uploadResponse;
	private int timeout;
	private DepositoChequeDataSource dataSource;
	private String userAgent;
	private Context context;
	private List<ChequeVO> cheques;
	
	public EnvioChequeTask(String urlPost, String ctrl, String numEnvelope, 
			String cmc7s,WebView webView, 
			String useragent,Context context, DepositoChequeDataSource dataSource) {
		this.urlPost = urlPost;
		this.webView = webView;
		this.context = context;
		this.dataSource = dataSource;
		this.userAgent = useragent;
		running = false;
		this.ctrl = ctrl;
		this.numEnvelope = numEnvelope;
		this.cheques = loadCheques(cmc7s);
	}
	
	/**
	 * Codes with no stored cheque are dropped, and duplicate codes load the same cheque twice. An
	 * empty or all-unknown list ends up as ERROR_INVALID_PARAM_CMC7 in doInBackground.
	 */
	private List<ChequeVO> loadCheques(String cmc7s) {
		StringTokenizer st = new StringTokenizer(cmc7s, ",");
		List<ChequeVO> cheques = new ArrayList<ChequeVO>(st.countTokens());
		ChequeVO cheque;
		String cmc7;
		if ( st.countTokens() != 0 ){
			while ( st.hasMoreElements() ){
				cmc7 = st.nextToken();
				cheque = dataSource.getChequeByCmc7(cmc7);
				if ( cheque != null ){
					cheques.add(cheque);
				}
			}
		}
		return cheques;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	
	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	@Override
	protected ResultEnvioCheque doInBackground(Void... params) {
		uploadResponse = "";
		try {
			this.running = true;
	        if ( cheques.size() == 0 ){
	        	return new ResultEnvioCheque(   "", ResultEnvioCheque.ERROR_INVALID_PARAM_CMC7, "");
	        }
	        // A blank CTRL or envelope number fails the whole batch before any upload.
	        if ( ctrl == null || ctrl.trim().length() == 0 ){
	        	return new ResultEnvioCheque("", ResultEnvioCheque.ERROR_INVALID_PARAM_CTRL, "");	
	        }
	        if ( numEnvelope == null || numEnvelope.trim().length() == 0 ){
	        	return new ResultEnvioCheque("", ResultEnvioCheque.ERROR_INVALID_PARAM_NUMENVELOPE, "");	
	        }

	        EnvioChequeHttpRequest enviaCheques = new EnvioChequeHttpRequest(ctrl, numEnvelope, urlPost, timeout, dataSource, userAgent);

	        for (int i = 0; i < cheques.size(); i++) {
	        	// Cancellation is checked before and after each upload. A cheque sent while the
	        	// task is being cancelled is not reported to the page.
	        	if ( isCancelled() ){
	        		running = false;
	        		break;
	        	}
	        	
	        	ChequeVO cheque = cheques.get(i);
        		// Cheques already in the ENVIADO state are skipped; this loop does not change any
        		// cheque's state.
        		if ( cheque.getEstado() != ChequeVO.ChequeEstado.ENVIADO ){
        			ResultEnvioCheque resultado = enviaCheques.enviaCheque(cheque, context);
        			if ( isCancelled() ){
    	        		running = false;
    	        		break;
    	        	}
            		publishProgress(resultado);
        		}
	        }
	        System.gc();
	        return new ResultEnvioCheque("", ResultEnvioCheque.SUCESSO, "");
	        
	        
        } catch (Exception e) {
        	return  new ResultEnvioCheque("", ResultEnvioCheque.ERROR_SYSTEM, e.getMessage());
		}		
		
	}
	
	@Override
	protected void onProgressUpdate(ResultEnvioCheque... values) {	
		// Each publishProgress call passes a single result, so only the first element is used.
		ResultEnvioCheque result = values[0];
		callJSCallback(result.getCmc7(), result.getCod(), result.getMessage());	
	}
	
	@Override
	protected void onPostExecute(ResultEnvioCheque result) {
		this.running = false;
		// Per-cheque results have already reached the page, so the final result is forwarded only
		// when it is an error.
		if ( result.getCod() != ResultEnvioCheque.SUCESSO ){
			callJSCallback(result.getCmc7(), result.getCod(), result.getMessage());
		}
		
	}
	
	/**
	 * Builds a call such as javascript:resultadoEnvioImgsCheque('cmc7','97','msg'), with the code
	 * also passed as a quoted string. A null message becomes an empty string. The message is
	 * HTML-decoded, and its line breaks are replaced by spaces so the string literal stays on one
	 * line.
	 */
	private void callJSCallback(String cmc7, int cod, String msg){
		StringBuilder sb = new StringBuilder();
		sb.append("javascript:resultadoEnvioImgsCheque(");
		sb.append("'");
		sb.append(escapeJs(cmc7));
		sb.append("',");
		
		sb.append("'");
		sb.append(cod);
		sb.append("',");
		
		sb.append("'");
		if ( msg != null ){
			sb.append(escapeJs(Html.fromHtml(msg).toString().replace("\n", " ").replace("\r", " ")));
		}
		sb.append("');");
		
		JavaScriptInjector.injectJavascript(sb.toString(), webView);
	}
	
	// Escapes a value for use inside a single-quoted JavaScript string
	private static String escapeJs(String value){
		if ( value == null ){
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}
	
}
