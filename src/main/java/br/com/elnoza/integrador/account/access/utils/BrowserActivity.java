/*
 * A base screen that hosts a WebView. Subclasses supply the layout id, the WebView id and a
 * progress callback, and onCreate wires these together with a Chrome client that reports loading
 * progress and shows JavaScript alerts as dialogs. The back key walks the WebView history only
 * when usarFwdBack is set.
 */
package br.com.elnoza.integrador.account.access.utils;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import br.com.elnoza.integrador.ui.CustomAlertDialog;
import br.com.elnoza.integrador.utils.ActivityBase;

public abstract class BrowserActivity extends ActivityBase{

	protected MenuItem menuBck;
	
	protected MenuItem menuFwd;
	
	protected WebView webView;
	
	public String EXTRAS_URL = "";
	
	protected boolean usarFwdBack = false;
	
	private static final String ICICLE_RELOAD = "reload";
		
	protected abstract int layoutView();
	
	protected abstract int browserView();
	
	protected abstract void progressoLoad(int progress );
	
	
	class ProgressClient extends WebChromeClient{
		
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			progressoLoad(newProgress);
			// While the page loads the title reads "Carregando...", and at 100 it is replaced by
			// the page title.
			setTitle("Carregando...");
			// The window progress bar runs from 0 to 10000, so 37 percent becomes 3700.
			setProgress(newProgress * 100);
			if (newProgress == 100) {
				setTitle(view.getTitle());
			}
		}
		
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			CustomAlertDialog dialog = new CustomAlertDialog(BrowserActivity.this);
			dialog.setTitle("Aviso");
			dialog.setMessage(message);
			dialog.setPositiveButton(android.R.string.ok, new ResultListener(result));
			// Since the dialog cannot be cancelled, the JavaScript alert stays pending until OK
			// calls confirm().
			dialog.setCancelable(false);
			dialog.show();
			// Returning true tells the WebView that the alert is handled here, so no default
			// dialog appears.
			return true;
		}
		
		class ResultListener implements DialogInterface.OnClickListener {
			private JsResult result;
			public ResultListener(JsResult result) {
				this.result = result;
			}
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				result.confirm();
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle icicle) {
		// Window features must be requested before the content view is set, so these calls come
		// first.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
        getWindow().requestFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
		super.onCreate(icicle);
		
		setContentView(layoutView());
		webView = (WebView) findViewById(browserView());
		webView.setWebChromeClient(new ProgressClient());
        webView.setWebViewClient(new BrowserWebClient());

		webView.getSettings().setJavaScriptEnabled(true); // suporte ao js
		webView.getSettings().setTextZoom(100); // 100%
		
		setTitleColor(Color.WHITE);
	}
		
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack() && usarFwdBack) {
			webView.goBack();
			return true;
		}
		// Any other key, or back with no history or with usarFwdBack off, gets the normal activity
		// handling.
		return super.onKeyDown(keyCode, event);
	}
	
}
