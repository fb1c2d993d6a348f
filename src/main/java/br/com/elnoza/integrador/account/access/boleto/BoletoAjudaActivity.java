/*
 * Shows the boleto help as a local HTML page from the app's assets in a WebView with JavaScript
 * off, and BrowserWebClient handles link loading. The back key and the back and forward menu items
 * move through the page history, and the OK button closes the screen. onSaveInstanceState stores
 * the WebView state with a reload flag, which onCreate checks to restore that state instead of
 * loading the start page again.
 */
package br.com.elnoza.integrador.account.access.boleto;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.account.access.utils.BrowserWebClient;
import br.com.elnoza.integrador.utils.ActivityBase;

public class BoletoAjudaActivity extends ActivityBase{
		
	private static final String URL = "file:///android_asset/ajuda_boleto/html/boleto_index.html";
	/**
	 * GRUPO_BROWSER and ID_VOLTAR share Menu.FIRST; each id also serves as the item order, so back
	 * comes before forward.
	 */
	private static final int GRUPO_BROWSER = Menu.FIRST;
	
	private Button okButton;
	private WebView webView;	
	private static final String ICICLE_RELOAD = "reload";
	private static final int ID_VOLTAR = Menu.FIRST;
	private static final int ID_AVANCAR = Menu.FIRST + 1;
	
	private MenuItem menuBck;
	private MenuItem menuFwd;
		
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.boleto_ajuda);
		
		webView = (WebView) findViewById(R.id.boleto_ajuda_webview);
		okButton = (Button) findViewById(R.id.boleto_ajuda_ok_button);
		
		webView.getSettings().setJavaScriptEnabled(false);
		webView.setWebViewClient(new BrowserWebClient());
		
		okButton.setOnClickListener(new OkButtonListener());
		
		Intent intent = getIntent();
		// History is restored only when the saved bundle carries the reload flag; otherwise the
		// start page loads, provided an intent is present.
		if(icicle != null && icicle.getBoolean(ICICLE_RELOAD, false)){	
			webView.restoreState(icicle);					
		}else if(intent != null){
			webView.loadUrl(URL);
		}
			
		setTitleColor(Color.WHITE);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		String url = webView.getUrl();		
		// State is saved only once a page URL exists, so a blank WebView leaves the flag unset and
		// the page loads fresh.
		if(url != null && url.length() > 0){
			webView.saveState(outState);
			outState.putBoolean(ICICLE_RELOAD, true);
		}		
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumido;
		
		// Back steps through the page history first and leaves the screen only when no earlier
		// page remains.
		if(keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()){
			webView.goBack();
			consumido = true;
		}else{
			consumido = super.onKeyDown(keyCode, event);
		}
		return consumido;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    menuBck = menu.add(GRUPO_BROWSER, ID_VOLTAR, ID_VOLTAR, R.string.browser_voltar).setIcon(R.mipmap.ic_menu_voltar);
	    menuFwd = menu.add(GRUPO_BROWSER, ID_AVANCAR, ID_AVANCAR, R.string.browser_avancar).setIcon(R.mipmap.ic_menu_avancar);
	    return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Items are enabled from the current history each time the menu is prepared.
		menuFwd.setEnabled(webView.canGoForward());
	    menuBck.setEnabled(webView.canGoBack());		
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {	
		boolean consumido = true;
		
		switch(item.getItemId()){
		case ID_VOLTAR:
			if(webView.canGoBack()){
				webView.goBack();
			}
			break;
		case ID_AVANCAR:
			if(webView.canGoForward()){
				webView.goForward();
			}
			break;
		default:
			// Unknown items are reported as not handled.
			consumido = false;
		}
		
		return consumido;
	}
	
	class OkButtonListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			finish();
		}		
	}
}
