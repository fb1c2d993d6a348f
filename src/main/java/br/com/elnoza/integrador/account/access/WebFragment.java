/*
 * Runs the signed-in account web session inside a WebView and connects it to native features:
 * cheque capture and deposit, boleto barcode reading, PDF downloads, fingerprint login and a
 * software security key that fills in one-time codes. onCreate builds the helpers, onCreateView
 * calls load, which prepares the WebView and starts GenerateIdTask; that task loads the account
 * URL, adding a virtual id when one was produced. After each page finishes, WebClient injects
 * scripts that call back into JSInterface with the page HTML, and checkHTML decides which native
 * controls to show. The token path runs pedeDispositivo, then a PIN dialog or a stored-PIN login,
 * then an OTP whose value and countdown are refreshed by DispositivoTimer through atualiza and
 * progresso. Flags such as html, hasTokenForm, tokenBidigitacao, tokenLogin and loading are shared
 * by the page callbacks, the JavaScript bridge thread and the UI thread.
 */
package br.com.elnoza.integrador.account.access;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import br.com.elnoza.integrador.IntegradorApplication;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.account.TransactionActivity;
import br.com.elnoza.integrador.account.access.boleto.BoletoActivity;
import br.com.elnoza.integrador.account.access.boleto.BoletoWebViewEditor;
import br.com.elnoza.integrador.account.access.depositocheque.DepositoChequeGerenciadorTermos;
import br.com.elnoza.integrador.account.access.depositocheque.captura.CameraChequeActivity;
import br.com.elnoza.integrador.account.access.depositocheque.captura.SalvaChequeActivity;
import br.com.elnoza.integrador.account.access.depositocheque.dados.ChequeVO;
import br.com.elnoza.integrador.account.access.depositocheque.envio.DepositoChequeHelper;
import br.com.elnoza.integrador.account.access.depositocheque.envio.DepositoChequeListActivity;
import br.com.elnoza.integrador.account.fragment.AccountFragment;
import br.com.elnoza.integrador.account.obj.Account;
import br.com.elnoza.integrador.account.obj.StatusMTokenTransparent;
import br.com.elnoza.integrador.account.obj.WebMenu;
import br.com.elnoza.integrador.account.obj.dao.AccountDAO;
import br.com.elnoza.integrador.account.token.TokenAdvertisingActivity;
import br.com.elnoza.integrador.account.token.fragment.TokenFragment;
import br.com.elnoza.integrador.account.token.previous.PopupHelper;
import br.com.elnoza.integrador.account.token.previous.ativacao.AtivacaoCallback;
import br.com.elnoza.integrador.account.token.previous.config.PINCallback;
import br.com.elnoza.integrador.account.token.previous.dispositivos.OTPTimer;
import br.com.elnoza.integrador.account.token.previous.login.PINLoginDialog;
import br.com.elnoza.integrador.card.InfosConsultaCodigoPagamento;
import br.com.elnoza.integrador.fingerprint.Pass;
import br.com.elnoza.integrador.network.NetworkManager;
import br.com.elnoza.integrador.network.request.GsonRequest;
import br.com.elnoza.integrador.register.UpdateRegister;
import br.com.elnoza.integrador.settings.AppSettings;
import br.com.elnoza.integrador.ui.CustomAlertDialog;
import br.com.elnoza.integrador.utils.Analytics;
import br.com.elnoza.integrador.utils.BradescoEndomarketingUtil;
import br.com.elnoza.integrador.utils.DatabaseHelper;
import br.com.elnoza.integrador.utils.FragmentBase;
import br.com.elnoza.integrador.utils.JavaScriptInjector;
import br.com.elnoza.integrador.utils.MobileIdHelper;
import br.com.elnoza.integrador.utils.SharedPreferencesUtil;
import br.com.elnoza.integrador.utils.Strings;
import br.com.elnoza.integrador.utils.Util;
import br.com.elnoza.integrador.utils.WebUtils;
import br.com.elnoza.integrador.videocall.DialogTerms;
import br.com.elnoza.integrador.videocall.DialogVideoAtendimentoNovidade;
import br.com.elnoza.integrador.videocall.request.CadastrarDispositivoHttpRequest;
import br.com.elnoza.integrador.walkthrough.WalkMenu;
import br.com.elnoza.integrador.walkthrough.WalkthroughActivity;
import br.com.elnoza.keystorebrad.keystore.KeyStoreBradFactory;
import br.com.elnoza.tracking.BradescoTracking;
import br.com.elnoza.tracking.model.AccountInfo;
import br.com.quatelio.android.camera.CameraManager;
import br.com.quatelio.seguranca.idvirtual.common.GeneratorCallback;
import br.com.quatelio.token.GerenciadorConfig;
import br.com.quatelio.token.LoginResultado;
import br.com.quatelio.token.Perfil;
import br.com.quatelio.token.commons.DispositivoTimer;
import br.com.quatelio.token.dados.TokensHabilitados;
import br.com.quatelio.token.dispositivo.Dispositivo;
import br.com.quatelio.token.dispositivo.OTP;
import br.com.quatelio.token.exception.TokenException;
import br.com.quatelio.token.inicializador.InicializadorException;
import br.com.quatelio.util.Base64;
import br.com.quatelio.util.URLUTF8Encoder;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * The overridden callbacks further down (loginSucesso, loginCancelado, pinSetado, atualiza,
 * progresso, completed, error, ativado, cancelado) are how the PIN dialog, the key timer, the
 * virtual-id generator and key activation report back to this fragment.
 */
@SuppressWarnings("deprecation")
public class WebFragment extends FragmentBase<TransactionActivity> implements
		PINCallback, DispositivoTimer.Callback, GeneratorCallback, AtivacaoCallback {

	/**
	 * Request codes for startActivityForResult that onActivityResult switches on; cheque capture
	 * uses the literal 5 instead of a named constant.
	 */
	private static final int ID_BOLETO      = 20;
	private static final int ID_DEP_CHEQUES = 30;

	/**
	 * Each of these strings is both a SharedPreferences file name and the boolean key inside it;
	 * true means the user ticked "do not show again" for that notice.
	 */
	private static final String AVISO_MTOKEN_TRANSAPARENTE = "aviso_mtokentransparente";
	private static final String AVISO_CHEQUE = "aviso_botoescheque";
	private static final String AVISO_CHEQUE_2 = "aviso_botoescheque2";

	/**
	 * Passed to ActivityCompat.requestPermissions in startBoletoActivity;
	 * onRequestPermissionsResult only forwards to super, so after a grant the barcode reader opens
	 * only when the page button is tapped again.
	 */
	public static final int PERMISSIONS_REQUEST_RETURN = 99;
	/**
	 * Values of Message.what handled by autoPreencherHandler: GONE hides the key panels, VISIBLE
	 * runs pedeDispositivo.
	 */
	private static final int AUTO_PREENCHER_GONE = 0;
	private static final int AUTO_PREENCHER_VISIBLE = 1;

	private Pass pass;
	private View view;
	private WebView wvMobile;
	private WebClient webClient;
	private Account account;
	private ProgressBar pbNavigation;

	/**
	 * These are static, so they are shared by every instance and outlive a recreated fragment;
	 * checkHTML sets isOpenDrawer on a home page with a menu, and the login and logout paths clear
	 * it.
	 */
	public static boolean isOpenDrawer = false;
	public static boolean isMenuTransacional = false;
	private LinearLayout btCapturarCheque;
	private LinearLayout btHistorico;

	private StatusMTokenTransparent statusMTokenTransparent;
	/**
	 * Filled in pedeDispositivo from the stored data for this account; its ref is matched against
	 * a profile serial number and its password is decrypted for the automatic key login.
	 */
	private StatusMTokenTransparent accountMToken;
	private LinearLayout acessoconta_deposito;
	private LinearLayout autoPreencherMain;
	private LinearLayout autoPreencherMainToken;
	private LinearLayout autoPreencherAbrirChave;
	private LinearLayout loadingWebContainer;
	private LinearLayout llTrocarChave;
	private TextView webLoadingText;
	private TextView autoPreencherTokenLabel;
	private TextView perfilRefField;
	private OTPTimer timerView;
	private Toolbar toolbar;
	private ProgressDialog progressDialog;
	private ProgressDialog progressDialogMToken;
	/**
	 * Holds the running activation task; finalizaInicializacao sets it back to null when the task
	 * ends.
	 */
	private InicializacaoAsync inicializacaoThread;
	private GerenciadorConfig manager;
	private PopupHelper popupHelper;
	private MobileIdHelper mobileIdHelper;

	private DepositoChequeHelper dcHelper;


	/**
	 * Activation codes received from the page through ativaToken; codigo1 starts the activation
	 * and codigo2 is added as a block once the activation has started.
	 */
	private String codigo1;
	private String codigo2;
	/**
	 * Profile created in ativaToken for the key being activated; CodAtivacao2Ok deletes it when
	 * blocks are still missing.
	 */
	private Perfil perfilAtivacao;

	/**
	 * Volatile because onPageStarted and onPageFinished write it on the UI thread, while
	 * atualizaEnableBotoesToken can read it on the JavaScript bridge thread through checkToken.
	 */
	private volatile boolean loading = false;
	private boolean showLoad;

	/**
	 * True when the fragment is recreated with saved state; the WebView then restores its own
	 * history instead of GenerateIdTask loading a new URL, and a barcode returned in
	 * onActivityResult is held in strBarcode until the next page finishes.
	 */
	private boolean blnSavedState = false;
	String cameraPermission = Manifest.permission.CAMERA;
	String microfonePermission = Manifest.permission.RECORD_AUDIO;
	/**
	 * When true, onResume and onPageFinished remove the loading overlay; a barcode sent to the
	 * page sets it false so the overlay stays up until the resulting page finishes.
	 */
	private boolean shouldHideBoletoLoading = true;
	private boolean shouldHideDepositoButton = true;
	private View rlViewSecurityKey;
	private Dispositivo dispositivo;
	private Perfil perfilAtual;
	private OTP otpMTokenTransparent;
	/**
	 * True while the current page has a security-key input; onPageStarted resets it and checkToken
	 * sets it from the HTML.
	 */
	private boolean hasTokenForm;
	private Handler autoPreencherHandler;
	private DispositivoTimer dispositivoTimer;
	/**
	 * Set from a marker comment on the login page; while true, popularLogin and checkHTML skip
	 * fingerprint setup.
	 */
	private boolean ddsFingerDisabled;
	private boolean dispositivoRunning;
	private boolean usedFingerprint;
	/**
	 * Controls whether onPageStarted shows rlViewSecurityKey; pedeDispositivo sets it false on
	 * both of its paths, so the view stops reappearing once a key has been requested.
	 */
	private boolean showProgressTokenLogin = true;
	/**
	 * Set after a successful PIN on a dual-entry page so that later requests show the filled key
	 * panel instead of the profile list again; clearing it and setting changeKey forces a new
	 * choice and blocks the automatic login.
	 */
	public boolean isOfferDialogkey = false;
	public boolean changeKey = false;
	/**
	 * Last page HTML passed to checkHTML; pedeDispositivo reads the key reference number from it.
	 */
	private String html;
	/**
	 * Written by completed() and read once, then cleared, by GenerateIdTask.onPostExecute to build
	 * the URL that carries the virtual id.
	 */
	private String encoded;
	private String extra;
	private String strBarcode;
	/**
	 * Set once checkHTML sees the barcode confirmation page; after that, inserirBoleto clears the
	 * pending boleto data held by the application.
	 */
	boolean afterInsertBarcode = false;
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			wvMobile.post(new Runnable() {
				@Override
				public void run() {
				}
			});
		}
	};
	private BradescoTracking bradescoTracking;
	private boolean hasContent;
	/**
	 * True on pages that ask for a second key; this blocks the automatic key login and changes how
	 * pedeDispositivo offers profiles.
	 */
	private boolean tokenBidigitacao = false;
	private boolean tokenBidigitacaoShowOffer = false;
	/**
	 * Counts automatic key logins since the login page last finished; pedeDispositivo returns once
	 * it exceeds 2, so values 0, 1 and 2 allow three attempts.
	 */
	private int loginMToken = 0;
	private boolean tokenLogin = false;

	/**
	 * Set on the key adhesion-term page so that the automatic login is skipped there.
	 */
	private boolean mTokenStart = false;
	/**
	 * Key reference number found in the current page by findReferenceCurrent; 0 means none was
	 * found.
	 */
	private int referenceCurrent = 0;
	private String namefileDownload;
	/**
	 * Registered in prepareWebView and unregistered in onDestroyView.
	 */
	private BroadcastReceiver onDownloadComplete;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Bound to the main looper so that messages sent from the JavaScript bridge thread, as in
		// checkTokenFormBidigitacao, change views on the UI thread.
		autoPreencherHandler = new Handler(activity.getApplicationContext()
				.getMainLooper()) {
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case AUTO_PREENCHER_GONE:
						autoPreencherMain.setVisibility(View.GONE);
						autoPreencherAbrirChave.setVisibility(View.GONE);
						break;
					case AUTO_PREENCHER_VISIBLE:
						pedeDispositivo();
						break;
				}
			}
		};
		// The caller must pass the account in the arguments under the key
		// Account.class.toString(); getArguments returning null would throw here.
		account = (Account) getArguments().getSerializable(Account.class.toString());
		mobileIdHelper = MobileIdHelper.build(activity).setCallback(this);
		pass = new Pass(getActivity(), account);

		WalkMenu.clearShowAgain();
		// Shown in onPageStarted and dismissed in onPageFinished; finalizaInicializacao sets it to
		// null, and until it is replaced page loads show no dialog.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage("Carregando ...");
		progressDialog.setCancelable(true);
		// Only records that state exists; onCreateView uses it to restore the WebView, and
		// GenerateIdTask uses it to skip the initial load.
		if( savedInstanceState != null ){
			blnSavedState = true;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		view = View.inflate(activity, R.layout.fragment_web, null);
		// load must run first because it assigns wvMobile, which restoreState needs.
		load();
		if( blnSavedState ){
			wvMobile.restoreState(savedInstanceState);
		}
		return view;
	}

	/**
	 * Binds the views and click handlers, prepares the WebView, and only then starts id generation
	 * and builds the cheque helper, because both depend on wvMobile being assigned.
	 */
	public void load(){
		pbNavigation = (ProgressBar) view.findViewById(R.id.pbNavigation);
		loadingWebContainer = (LinearLayout) view.findViewById(R.id.loading_web_container);
		llTrocarChave = (LinearLayout) view.findViewById(R.id.llTrocarChave);
		autoPreencherMain = (LinearLayout) view.findViewById(R.id.acessoconta_autopreencher_main);
		autoPreencherAbrirChave = (LinearLayout) view
				.findViewById(R.id.acesso_conta_abrir_chave);
		autoPreencherMainToken = (LinearLayout) view
				.findViewById(R.id.acessoconta_autopreencher_main_token);
		webLoadingText = (TextView) view.findViewById(R.id.loading_web_text);
		autoPreencherTokenLabel = (TextView) view
				.findViewById(R.id.autopreencher_field);
		perfilRefField = (TextView) view.findViewById(R.id.acessoconta_otp_ref);
		acessoconta_deposito = (LinearLayout) view.findViewById(R.id.acessoconta_deposito);
		btHistorico = (LinearLayout) view.findViewById(R.id.view_listacapturados);
		btCapturarCheque = (LinearLayout) view.findViewById(R.id.view_capturar);
		timerView = (OTPTimer) view.findViewById(R.id.otp_progressbar);
		rlViewSecurityKey = view.findViewById(R.id.rlViewSecurityKey);

		dispositivoTimer = new DispositivoTimer(this);

		autoPreencherMainToken.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				autoPreencherHandler.sendEmptyMessage(AUTO_PREENCHER_VISIBLE);
			}
		});

		// Copies the OTP shown in the label into the page input whose id is chaveSeguranca.
		autoPreencherMainToken.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (autoPreencherTokenLabel != null) {
					JavaScriptInjector.injectJavascript("javascript:document.getElementById('chaveSeguranca').value='"
							+ autoPreencherTokenLabel.getText().toString()
							+ "'", wvMobile);
				}
			}
		});
		autoPreencherAbrirChave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pedeDispositivo();
			}
		});

		// The key-switch row is visible only when more than one key profile exists; if there is no
		// configuration or no profile list, it stays hidden.
		if(GerenciadorConfig.current() != null && GerenciadorConfig.current().getPerfis() != null){
			llTrocarChave.setVisibility(GerenciadorConfig.current().getPerfis().length > 1 ? View.VISIBLE : View.GONE);
		}else{
			llTrocarChave.setVisibility(View.GONE);
		}
		// Switching keys ends the PIN session, so pedeDispositivo asks for a profile and PIN
		// again, and changeKey stops the stored-PIN automatic login from taking over.
		llTrocarChave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				IntegradorApplication.getInstance().setPinSession(false);
				isOfferDialogkey = false;
				changeKey = true;
				pedeDispositivo();
			}
		});
		btHistorico.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Cameras reported without autofocus cannot capture cheques, so the
				// unsupported-device dialog is shown instead of opening the list.
				if (CameraManager.get().temAutofoco() == CameraManager.AUTOFOCO_NAO) {
					showAlertDialogDepositoIndisponivel();
				} else {
					startActivityForResult(new Intent(activity, DepositoChequeListActivity.class), ID_DEP_CHEQUES);
				}
			}
		});
		btCapturarCheque.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Without camera permission the activity explains why it is needed instead of
				// opening the capture screen; the capture result comes back under request code 5.
				if(activity.hasPermission(cameraPermission)) {
					if (CameraManager.get().temAutofoco() == CameraManager.AUTOFOCO_NAO) {
						showAlertDialogDepositoIndisponivel();
					} else {
						startActivityForResult(new Intent(activity, CameraChequeActivity.class), 5);
					}
				}else{
					activity.messagePermission(activity, cameraPermission, getString(R.string.camera_titulo), getString(R.string.camera_mensagem));
				}

			}
		});

		prepareWebView();
		executeGenerateIdTask();
		dcHelper = new DepositoChequeHelper(wvMobile, activity.getApplicationContext());
	}

	@Override
	public void onStop() {
		if(bradescoTracking != null){
			bradescoTracking.onStop();
		}
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		// Registration in prepareWebView may have failed, so unregistering is wrapped and the
		// field is cleared either way, which keeps a second call from repeating the attempt.
		if (onDownloadComplete != null) {
			try {
				activity.unregisterReceiver(onDownloadComplete);
			} catch (Exception e) {
				e.printStackTrace();
			}
			onDownloadComplete = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState){
		if( wvMobile != null ){
			// Saves the WebView history into the same bundle that onCreateView hands back to
			// restoreState.
			wvMobile.saveState(outState);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	public void loadUrl(String url) {
		wvMobile.loadUrl(url);
	}

	/**
	 * Hides the WebView behind the loading text while the barcode reader is open.
	 */
	private void showWebLoading(String loadingMessage) {
		wvMobile.setVisibility(View.GONE);
		loadingWebContainer.setVisibility(View.VISIBLE);
		webLoadingText.setText(loadingMessage);
	}

	/**
	 * Null checks and the catch let this run from onResume and page callbacks at any point in the
	 * view lifecycle.
	 */
	private void hideWebLoading() {
		try {
			if (loadingWebContainer != null) {
				loadingWebContainer.setVisibility(View.GONE);
			}
			if (webLoadingText != null) {
				webLoadingText.setText("");
			}
			if (wvMobile != null) {
				wvMobile.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void hideKeyBoardLDPI() {
		Util.hideKeyboard(getActivity());
	}

	private void hideDepositoButton() {
		acessoconta_deposito.setVisibility(View.GONE);
	}

	/**
	 * When autofocus is available, each cheque notice is shown until its "do not show again" box
	 * is ticked; the second notice is checked first, so both can open in sequence.
	 */
	private void showDepositoButton() {
		acessoconta_deposito.setVisibility(View.VISIBLE);

		if (CameraManager.get().temAutofoco() == CameraManager.AUTOFOCO_NAO) {
			showAlertDialogDepositoIndisponivel();
		} else {
			SharedPreferences preferenceUserCheck = activity.getSharedPreferences(AVISO_CHEQUE_2, Context.MODE_PRIVATE);
			if (!preferenceUserCheck.getBoolean(AVISO_CHEQUE_2, false)) {
				showAlertDialog2();
			}

			SharedPreferences preference = activity.getSharedPreferences(AVISO_CHEQUE, Context.MODE_PRIVATE);
			if (!preference.getBoolean(AVISO_CHEQUE, false)) {
				showAlertDialog();
			}
		}
	}

	private void executeGenerateIdTask() {
		// THREAD_POOL_EXECUTOR lets id generation run in parallel instead of waiting behind other
		// AsyncTasks on the default serial executor.
		new GenerateIdTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, IntegradorApplication.getSettings().getUrlNonceV2());
	}

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi", "SimpleDateFormat" })
	private void prepareWebView() {
		wvMobile = (WebView) view.findViewById(R.id.wvMobile);
		wvMobile.getSettings().setDomStorageEnabled(true);
		wvMobile.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		wvMobile.getSettings().setJavaScriptEnabled(true);
		wvMobile.getSettings().setSavePassword(false);
		wvMobile.getSettings().setTextZoom(100);
		wvMobile.getSettings().setSupportZoom(false);
		wvMobile.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			wvMobile.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
		} else {
			wvMobile.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		}
		wvMobile.clearCache(true);
		webClient = new WebClient();
		wvMobile.setWebViewClient(webClient);
		// baixar pdf boleto
		wvMobile.setDownloadListener(new DownloadListener() {
			private String nameFilePDF;

			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				String separated[] = url.split("/");
				nameFilePDF = separated[separated.length - 1];
				namefileDownload = Environment.DIRECTORY_DOWNLOADS + "/" + nameFilePDF;

				if (nameFilePDF.toUpperCase().contains("PDF")) {
					DownloadManager.Request request = new DownloadManager.Request(
							Uri.parse(url));
					request.allowScanningByMediaScanner();
					request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
					request.setDestinationInExternalPublicDir(
							Environment.DIRECTORY_DOWNLOADS, nameFilePDF);
					DownloadManager dm = (DownloadManager) getActivity()
							.getSystemService(Context.DOWNLOAD_SERVICE);
					dm.enqueue(request);
				}
			}
		});
		// Receives every completed-download broadcast and opens the most recently requested file
		// through a chooser, but only when no boleto data is pending in the application.
		onDownloadComplete = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctxt, Intent intent) {

				if (IntegradorApplication.getInstance().getInfosBoleto() == null) {
					File file = new File(Environment
							.getExternalStorageDirectory()
							+ "/" + namefileDownload);
					Intent target = new Intent(Intent.ACTION_VIEW);
					target.setDataAndType(Uri.fromFile(file),
							"application/pdf");
					target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

					Intent mIntent = Intent
							.createChooser(target, "Visualizar");
					try {
						startActivity(mIntent);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
		};
		try {
			activity.registerReceiver(
					onDownloadComplete,
					new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		} catch (Exception e) {
			e.printStackTrace();
		}
		wvMobile.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				pbNavigation.setProgress(newProgress);
				// The bar is hidden only at 100, so it stays visible during every load in
				// progress.
				pbNavigation.setVisibility(newProgress == 100 ?  View.GONE : View.VISIBLE);
			}
		});
		CookieSyncManager.createInstance(activity);
		CookieManager cookieManager = CookieManager.getInstance();
		// Removing every cookie here means a previous session cookie cannot reach the new login.
		cookieManager.removeAllCookie();
		wvMobile.addJavascriptInterface(new JSInterface(), "jsinterface");
		// Appends the app's tags, version name, app id and version code to the default user agent
		// string.
		wvMobile.getSettings().setUserAgentString(
				wvMobile.getSettings().getUserAgentString()
						+ "  BradV43  BradChequeV2 "+ IntegradorApplication.getInstance().getVersionName() +" "
						+ getString(R.string.app_name_id) +"  PDF "
						+ IntegradorApplication.getInstance().getVersionCode());
	}

	/**
	 * Both the older .do login and the .jsf login page count as login pages.
	 */
	private boolean isLoginUrl(String url){
		return url != null && (url.contains("/Login.do") || url.contains("/login.jsf"));
	}
	private boolean isMenuUrl(String url){ return url == null ? false : url.contains("/Menu.do"); }
	private boolean isEncerrar(String url){ return url == null ? false : url
			.contains("/Logout.do"); }
	/**
	 * Pages that count as transactional home; onPageFinished switches the action bar to a back
	 * button on every other page.
	 */
	private boolean isHomeTransactionUrl(String url){
		return url != null && (url.contains("/ValidaToken.do") || url.contains("/ValidaLogin.do") || isMenuUrl(url) );
	}
	private boolean isBoletoConsumo(String html){
		return html.contains("ÁGUA, LUZ, TELEFONE E GÁS");
	}

	/**
	 * Posts to the WebView thread because callers such as onPageFinished and bridge methods can
	 * run on other threads; the script gets a "javascript: " prefix.
	 */
	public void run(final String scriptSrc) {
		wvMobile.post(new Runnable() {
			@Override
			public void run() {
				JavaScriptInjector.injectJavascript("javascript: " + scriptSrc, wvMobile);
			}
		});
	}

	/**
	 * Reads login.js and login_call.js from assets and replaces #1 with account plus digit, #2
	 * with agency and #3 with ownership, so account 12345 with digit 6 gives 123456. It also hooks
	 * the form submit so the typed password reaches savePassword. With fingerprint login enabled
	 * and not disabled by the page, a blank unique id returns the script without starting Pass,
	 * otherwise Pass starts on the given WebView. Any exception makes it return null.
	 */
	public String popularLogin(Account accountsVO, WebView webViewForFingerprint) {
		String strScript = null;
		try {
			String strJavaScriptLogin = WebUtils.clearJS(WebUtils.readJS(activity, "ajuda_boleto/js/login.js"));
			String strJavaScriptLoginCall = WebUtils.readJS(activity, "ajuda_boleto/js/login_call.js");
			strJavaScriptLoginCall = strJavaScriptLoginCall.replace("#1", accountsVO.getAccount()
					+ accountsVO.getAccountDigit());
			strJavaScriptLoginCall = strJavaScriptLoginCall.replace("#2", accountsVO.getAgency());
			strJavaScriptLoginCall = strJavaScriptLoginCall.replace("#3", Integer.toString(accountsVO.getOwnership()));
			StringBuffer sb = new StringBuffer();
			sb.append(strJavaScriptLogin);
			sb.append(" ");
			sb.append(strJavaScriptLoginCall);

			JavaScriptInjector.injectJavascript("javascript:"
					+ "document.forms['form'].onsubmit = function(){"
					+ "jsinterface.savePassword(document.getElementById('senha').value);"
					+ "}", wvMobile);

			if (!ddsFingerDisabled && account.getLoginDigital() == Account.LOGIN_DIGITAL_ENABLED) {
				if (Strings.isNullOrWhite(account.getFingerprintUniqueID())) {
					return sb.toString();
				}
				pass.setWebView(webViewForFingerprint);
				pass.init();
			}
			strScript = sb.toString();
		} catch (Exception e) {
			Log.e( TAG, e.getMessage(), e);
		}
		return strScript;
	}

	@Override
	public Screen getCode() {
		// Reports the cheque-deposit screen when the activity title contains DEPOSIT_CHECK,
		// otherwise account access.
		return  !Strings.isNullOrWhite(TransactionActivity.titleFragment) && TransactionActivity.titleFragment.contains("DEPOSIT_CHECK") ?  Screen.DEPOSIT_CHECK  : Screen.ACCOUNT_ACCESS;
	}

	/**
	 * Returns true on login and logout pages and on any exception; on other pages it asks the
	 * page's getVoltar() to go back and returns false. Leaving a page also clears hasTokenForm.
	 */
	@Override
	public boolean onBack() {
		boolean callSuper = false;
		hasTokenForm = false;
		try {
			hideKeyBoardLDPI();
			if( isLoginUrl(wvMobile.getUrl()) ){
				pass.cancelDialogFinger();
			}
			if( isEncerrar(wvMobile.getUrl()) || isLoginUrl(wvMobile.getUrl()) ){
				isOpenDrawer = false;
				callSuper = true;
			}else{
				JavaScriptInjector.injectJavascript("getVoltar()", wvMobile);
			}

		} catch (Exception e) {
			callSuper = true;
		}
		return callSuper;
	}

	/**
	 * Stores the generated id Base64-encoded and then URL-encoded so it can go into a query
	 * string; GenerateIdTask reads both fields afterwards.
	 */
	@Override
	public void completed(byte[] result, String extra) {
		String b64 = new String(Base64.encode(result));
		String encoded = URLUTF8Encoder.encode(b64);
		this.extra = extra;
		this.encoded = encoded;
	}

	@Override
	public void error(final String message) {
		Util.showDialogCustom(activity, getString(R.string.titleConexao), getString(R.string.textConexao));
	}

	/**
	 * Called from the JavaScript bridge thread, so setting the menu is posted to the UI thread.
	 */
	private void preencherMenu() {
		if (wvMobile != null && activity.webMenuList != null
				&& activity != null ) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.setMenu(activity.webMenuList);
				}
			});
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Requires AUTOFOCO_SIM, which is stricter than the cheque check that only rejects
	 * AUTOFOCO_NAO. The loading overlay is shown when the reader opens, and onActivityResult keeps
	 * it up when a barcode comes back.
	 */
	private void startBarcodeActivity() {
		if (CameraManager.get().temAutofoco() != CameraManager.AUTOFOCO_SIM) {
			CustomAlertDialog mCustomAlertDialog = new CustomAlertDialog(
					getContext());
			mCustomAlertDialog.setTitle(R.string.boleto_title);
			mCustomAlertDialog
					.setMessage(R.string.boleto_ap_nao_compativel);
			mCustomAlertDialog.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			mCustomAlertDialog.show();
		} else {
			startActivityForResult(new Intent(activity,BoletoActivity.class), ID_BOLETO);

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showWebLoading(getString(R.string.boleto_loading_msg));
				}
			});
		}

	}

	/**
	 * Fetches the key manager on first use. With a key form and no page loading, it requests a key
	 * on the UI thread; with no form, it hides the key panels; with a form while loading, it does
	 * nothing until checkHTML calls it again after the page finishes.
	 */
	public void atualizaEnableBotoesToken() {
		if(activity != null){
			// Inicializa o GerenciadorConfig caso não esteja inicializado
			if (manager == null) {
				manager = GerenciadorConfig.current();
			}
			if (hasTokenForm && !loading) {	//Habilita o botão dispositivo
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pedeDispositivo();
					}
				});
			} else if (!hasTokenForm) {	//Esconde o botão de dispositivo
				hideToken();
			}
		}
	}

	/**
	 * Posted to the UI thread because it is reached from onPageStarted and from bridge callbacks;
	 * it also stops the timer and drops the current device.
	 */
	private void hideToken(){
		activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					autoPreencherMain.setVisibility(View.GONE);
					autoPreencherAbrirChave.setVisibility(View.GONE);
					fechaDispositivo(false);
				}
			});
	}

	/**
	 * Capture under code 5 hands the cheque to SalvaChequeActivity, which reports back under
	 * ID_DEP_CHEQUES with the selected cheques to send; ID_BOLETO receives the scanned barcode
	 * string under "output" and ignores a blank one.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		String boleto;

		switch (requestCode){
			case 5: { // Captura de cheque pela câmera
				if (resultCode ==	Activity.RESULT_OK) {
					ChequeVO cheque = (ChequeVO) data.getExtras().get("Cheque");
					Intent intent = new Intent(activity, SalvaChequeActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("Cheques", cheque);
					bundle.putBoolean("ChequeNovo", true);
					bundle.putBoolean("ModoEnvio", true);
					intent.putExtras(bundle);
					startActivityForResult(intent, ID_DEP_CHEQUES);
				}
			}
			case ID_DEP_CHEQUES: {
				if (resultCode == Activity.RESULT_OK) {
					List<ChequeVO> cheques = (List<ChequeVO>) data.getExtras().get("ChequesSelecionados");

					if (cheques != null && cheques.size() > 0) {
						webClient.envia(cheques);
					}
				}
				break;
			}
			case ID_BOLETO: {
				if (resultCode == Activity.RESULT_OK && data.getExtras() != null ) {
					boleto = data.getStringExtra("output");
					if (boleto == null || boleto.trim().length() == 0) {
						break;
					}
					// After recreation the WebView may still be restoring, so the barcode waits in
					// strBarcode and onPageFinished inserts it.
					if( blnSavedState ){
						strBarcode = boleto;
					}else{
						webClient.inserirBoleto(boleto, ID_BOLETO);
						shouldHideBoletoLoading = false;
					}

				}
				break;
			}
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	/**
	 * Timer callback that writes the current code from dispositivo into the label. The try path
	 * needs the profile as it was on entry and a non-null dispositivo; any exception leads to the
	 * catch path, which builds an OTP for perfilAtual when temporal tokens are enabled, starts the
	 * timer and calls itself again when the device or profile was missing on entry, so the label
	 * gets a value.
	 */
	@Override
	public void atualiza() {
		Perfil perfil = perfilAtual;
		boolean semDispositivo = dispositivo == null;
		TokensHabilitados tokens = new TokensHabilitados();
		try {

			if (perfilAtual == null) {
				perfilAtual = manager.getPerfis()[0];
			}

			tokens = perfil.getConfiguracao().getTokens();

			autoPreencherTokenLabel.setText(dispositivo.atualiza());

		} catch (Exception e) {

			if( tokens.temporal() ) {
				dispositivo = new OTP(perfilAtual);
				atualizaPerfilLabels();
				if (semDispositivo) {
					atualiza();
				}
			}

			dispositivoTimer.start();
			dispositivoRunning = true;

			if (perfil == null && perfilAtual != null) {
				atualiza();
			}

		}

	}

	@Override
	public void progresso(int progresso) {
		// Scales the timer value to a fraction, so 5000 becomes 0.5 on the progress bar.
		timerView.setPorcentagem(progresso / 10000f);
	}

	@Override
	public Perfil getPerfil() {
		return perfilAtual;
	}

	/**
	 * Reads the number after "Chave de Segurança (Ref.: " up to the next closing parenthesis,
	 * after stripping newlines, tabs and quotes; "(Ref.: 123)" gives 123. It returns 0 when the
	 * label is absent, and a non-numeric value throws NumberFormatException.
	 */
	private int findReferenceCurrent(String html) {
		int securityKeyReference = 0;
		String strSecurityKeyReference = "Chave de Segurança (Ref.: ";
		if (html.contains(strSecurityKeyReference)) {
			String _html = html.
					replace("\n", "").
					replace("\t", "").
					replace("\"", "").
					replace("'", "");
			if (_html.length() > 0) {
				int idxStart = _html.indexOf(strSecurityKeyReference)+strSecurityKeyReference.length();
				securityKeyReference = Integer.parseInt(_html.substring(idxStart).split("\\)")[0]);
			}
		}
		return securityKeyReference;
	}

	/**
	 * Decides how the key is provided on a key page: it first tries the automatic login with the
	 * stored PIN, then falls back to the current PIN session, a single profile, or a profile list.
	 * A null manager shows the key database error.
	 */
	private void pedeDispositivo() {
		if( manager != null ){
			Perfil[] perfis = manager.getPerfisComPIN();

			// Only profiles that have a PIN count; with none, a toast is shown and the key panels
			// are hidden.
			if (perfis == null || perfis.length == 0) {
				Toast.makeText(activity.getApplicationContext(), "Nenhuma chave cadastrada",Toast.LENGTH_LONG).show();
				autoPreencherMain.setVisibility(View.GONE);
				rlViewSecurityKey.setVisibility(View.GONE);
				return;
			}

			if( statusMTokenTransparent == null){
				statusMTokenTransparent = new StatusMTokenTransparent();
			}
			referenceCurrent = html != null ? findReferenceCurrent(html) : 0;

			// The automatic login runs only when there is no PIN session yet, a transactional
			// session is active, a stored key matches this account and reference, the page is
			// neither dual-entry nor the adhesion term, a reference was found, the login token
			// page is open, and no key switch was requested.
			if( !IntegradorApplication.getInstance().isPinSession()
					&& IntegradorApplication.getInstance().isSessionTrans()
					&& (StatusMTokenTransparent.checkMTokenTransparent(getContext(), account, referenceCurrent))
					&& !tokenBidigitacao && !mTokenStart && referenceCurrent > 0 && tokenLogin && !changeKey){
				if(progressDialog != null)
				   progressDialog.dismiss();

				if( loginMToken > 2 ){
					return;
				}
				loginMToken ++;
				accountMToken = StatusMTokenTransparent.getAccount(activity, account);
				// Looks for the profile whose serial number equals the stored ref, decrypts the
				// stored password into the integer PIN and logs in. On success it computes the
				// OTP, starts the timer, fills chaveSeguranca, submits TokenTanCodeForm and
				// returns. With no match or a failed login, control falls through to the manual
				// path below.
				for (Perfil perfil : manager.getPerfis()) {
					if( perfil.getConfiguracao().getNumSerie() == Long.parseLong(accountMToken.getRef()) ){
						otpMTokenTransparent = new OTP(perfil);
						try {
							autoPreencherHandler.sendEmptyMessage(AUTO_PREENCHER_GONE);
							Integer chaveSeguranca = Integer.parseInt(
									KeyStoreBradFactory
											.getInstance(Build.VERSION.SDK_INT)
											.decrypt("BRAD_KEY_STORE", accountMToken.getPassword()));

							LoginResultado resultLoginPin = manager.login(chaveSeguranca, perfil);
							if( resultLoginPin.isSucesso() ){

								String otpValue =  otpMTokenTransparent.calculate();
								dispositivoTimer.start();
								dispositivoRunning = true;
								if( tokenLogin ) {
									progressDialogMToken = ProgressDialog.show(activity, null, "Validando Chave de Segurança", true, true);
									showProgressTokenLogin = false;

									// Hides the page's first div before filling the key, so only
									// the progress dialog is visible while the form submits.
									JavaScriptInjector.injectJavascript("document.getElementsByTagName('div')[0].style.display='none'", wvMobile);
									JavaScriptInjector.injectJavascript("javascript:document.getElementById('chaveSeguranca').value='"
											+ otpValue + "'", wvMobile);
									JavaScriptInjector.injectJavascript("javascript:document.forms['TokenTanCodeForm'].submit();", wvMobile);

									hideToken();

								}

								return;
							}

						} catch ( Exception ex ){
							ex.printStackTrace();
						}
					}
				}

			}else{
				showProgressTokenLogin = false;
			}

			// With a PIN already entered this session, the code is refreshed and shown without
			// asking again.
			if( IntegradorApplication.getInstance().isPinSession() ){
				atualiza();
				autoPreencherMain.setVisibility(View.VISIBLE);

			}else {
				// With one profile, the PIN is asked for only if no device is running yet; with
				// several, dual-entry pages offer the list until a PIN has been entered there, and
				// other pages show the list unless the key panel was already offered.
				if (perfis.length == 1) {
					if (!dispositivoRunning) {
						perfilAtual = perfis[0];
						pedePIN();
					} else {
						autoPreencherMain.setVisibility(View.VISIBLE);
					}
				} else if (tokenBidigitacao) {
					if (!isOfferDialogkey) {
						showSecurityKeySelectionDialog(perfis);
					} else {
						autoPreencherMain.setVisibility(View.VISIBLE);
					}
				} else if (isOfferDialogkey) {
					autoPreencherMain.setVisibility(View.VISIBLE);
				} else if (IntegradorApplication.getInstance().isPinSession()) {
					autoPreencherMain.setVisibility(View.VISIBLE);
				} else {
					showSecurityKeySelectionDialog(perfis);

				}
				rlViewSecurityKey.setVisibility(View.GONE);
			}

		}else{
			bdTokenError();
		}
	}

	/**
	 * Shows the notice about the automatic key; ticking the box stores a flag under
	 * AVISO_MTOKEN_TRANSAPARENTE.
	 */
	private void showAlertDialogMTokenTransaction(){
		final CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity);
		View layout = View.inflate(activity, R.layout.dialog_mtoken_info, null);
		final TextView tvAviso = (TextView) layout.findViewById(R.id.labelAviso);
		final CheckBox checkDoNotShow = (CheckBox) layout.findViewById(R.id.checkDoNotShow);
		tvAviso.setText(Html.fromHtml(getResources().getString(R.string.aviso_texto_mtoken)));
		customAlertDialog.setPositiveButton("OK, entendi!",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				customAlertDialog.dismiss();
				if (checkDoNotShow.isChecked()){
					activity.getSharedPreferences(AVISO_MTOKEN_TRANSAPARENTE, Context.MODE_PRIVATE).edit().putBoolean(AVISO_MTOKEN_TRANSAPARENTE, true).commit();
				}
			}
		});
		customAlertDialog.setCancelable(false);
		customAlertDialog.setView(layout);
		customAlertDialog.show();
	}
	/**
	 * The list shows profile names in getPerfisComPIN order, and the click handler fetches that
	 * list again and indexes it by position, so both calls must return the profiles in the same
	 * order. Cancelling by button or by back restores the open-key button.
	 */
	private void showSecurityKeySelectionDialog(Perfil[] perfis) {
		autoPreencherAbrirChave.setVisibility(View.GONE);
		String[] nomes = new String[perfis.length];
		for (int i = 0; i < perfis.length; i++) {
			nomes[i] = perfis[i].getNome();
		}
		final CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity);
		customAlertDialog.setItems(nomes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Perfil[] perfis = manager.getPerfisComPIN();
				perfilAtual = perfis[which];

				pedePIN();
				dialog.dismiss();
			}
		});
		customAlertDialog.setTitle(getString(R.string.acesso_conta_perfil_list));
		customAlertDialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				cancelDialog();
			}
		});

		customAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				cancelDialog();
			}
		});

		customAlertDialog.show();
	}
	private void cancelDialog(){
		autoPreencherMain.setVisibility(View.GONE);
		autoPreencherAbrirChave.setVisibility(View.VISIBLE);
	}
	/**
	 * Reached from pedeDispositivo when the key manager is null.
	 */
	protected void bdTokenError(){
		new PopupHelper(activity).erro( R.string.erro_bd_token_nova_nao_criada, null);
	}
	/**
	 * With an active PIN session, an OTP for perfilAtual is built at once and the timer starts;
	 * otherwise PINLoginDialog asks for the PIN and reports to loginSucesso, loginCancelado or
	 * loginEstouro. perfilAtual must be set before this is called.
	 */
	private void pedePIN() {
		usedFingerprint = false;
		autoPreencherHandler.sendEmptyMessage(AUTO_PREENCHER_GONE);

		if (IntegradorApplication.getInstance().isPinSession()) {
			dispositivo = new OTP(perfilAtual);
			atualizaPerfilLabels();
			atualiza();
			dispositivoTimer.start();
			dispositivoRunning = true;
			autoPreencherMain.setVisibility(View.VISIBLE);
		} else {
			new PINLoginDialog(getActivity(), perfilAtual, this).init();
		}
	}

	/**
	 * Shows the profile serial number, so serial 987654 reads "Ref. 987654".
	 */
	protected void atualizaPerfilLabels() {
		if (perfilAtual != null && perfilRefField != null) {
			long ref = perfilAtual.getConfiguracao().getNumSerie();
			perfilRefField.setText("Ref. " + Long.toString(ref));
		}
	}

	/**
	 * Marks the PIN session so later key pages skip the PIN. The OTP is built from perfilAtual,
	 * chosen before pedePIN, while the fingerprint offer receives the profile passed by the
	 * dialog; on dual-entry pages the profile list is not offered again.
	 */
	@Override
	public void loginSucesso(Perfil perfil) {
		TokensHabilitados tokens = perfilAtual.getConfiguracao().getTokens();
		IntegradorApplication.getInstance().setPinSession(true);

		if (tokens.temporal()) {
			dispositivo = new OTP(perfilAtual);
			atualizaPerfilLabels();
			atualiza();
		}

		dispositivoTimer.start();
		dispositivoRunning = true;

		autoPreencherMain.setVisibility(View.VISIBLE);
		if(tokenBidigitacao) {
			isOfferDialogkey = true;
		}

		TokenFragment.showOfferFingerPrint(activity, perfil, TokenFragment.getHandler(activity, perfil));
	}

	@Override
	public void loginCancelado(Perfil perfil) {
		// Cancelling the PIN stops the device and brings back the open-key button.
		fechaDispositivo(true);
	}


	@Override
	public void loginEstouro(Perfil perfil) {
		// Only restores the open-key button; the device state is left as it is.
		autoPreencherAbrirChave.setVisibility(View.VISIBLE);
	}

	/**
	 * Computes an OTP for the given profile and sends it to the page through callback_Sucesso. A
	 * TokenException with a window of 0 or more reports ERRO-OTP02 and rethrows; otherwise novoOTP
	 * is still the empty string, so the ERRO-OTP01 branch always runs, with an error popup and no
	 * success callback.
	 */
	@Override
	public void pinSetado(Perfil perfil) {
		OTP otp = new OTP(perfil);
		String novoOTP = "";
		try {
			novoOTP = otp.calculate();
		} catch (TokenException e) {
			e.printStackTrace();
			if (e.getJanela() >= 0) {

				StringBuffer injection = new StringBuffer();
				injection.append("callback_Erro(");
				injection.append("'ERRO-OTP02'");
				injection.append(")");
				JavaScriptInjector.injectJavascript(injection.toString(),wvMobile);
				throw new RuntimeException(e);
			} else {
				if( !novoOTP.equals("ERRO")) {

					StringBuffer injection = new StringBuffer();
					injection.append("callback_Erro(");
					injection.append("'ERRO-OTP01'");
					injection.append(")");
					JavaScriptInjector.injectJavascript(injection.toString(),wvMobile);
					popupHelper.erro(R.string.erro_data, null);
					return;
				}
			}
		}

		StringBuffer injection = new StringBuffer();
		injection.append("callback_Sucesso(");
		injection.append("'"+novoOTP+"'");
		injection.append(")");
		JavaScriptInjector.injectJavascript(injection.toString(),wvMobile);

	}

	/**
	 * Stops the timer and drops the device, so the next key request starts from pedePIN or a new
	 * OTP.
	 */
	private void fechaDispositivo(boolean showToken) {
		// Desativa o timer do token
		dispositivoTimer.stop();

		dispositivo = null;
		dispositivoRunning = false;

		if (showToken) {
			autoPreencherAbrirChave.setVisibility(View.VISIBLE);
		}

		Util.hideKeyboard(activity);
	}

	@Override
	public void onResume() {
		super.onResume();
		// False only while a scanned barcode is being sent, so the overlay stays until that page
		// finishes.
		if( shouldHideBoletoLoading ){
			hideWebLoading();
		}
		if( isLoginUrl(wvMobile.getUrl())){
			isOpenDrawer = false;
		}
		if(isEncerrar(wvMobile.getUrl()) ){
			isOpenDrawer = false;
		}
		hideKeyBoardLDPI();
	}

	private void showAlertDialog() {
		final CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity);
		View layout = View.inflate(activity, R.layout.deposito_cheque_aviso, null);
		final TextView tvAviso = (TextView) layout.findViewById(R.id.labelAviso);
		final CheckBox checkDoNotShow = (CheckBox) layout.findViewById(R.id.checkDoNotShow);
		tvAviso.setText(Html.fromHtml(getResources().getString(R.string.aviso_botoescheque)));
		customAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (checkDoNotShow.isChecked())
					activity.getSharedPreferences(AVISO_CHEQUE, Context.MODE_PRIVATE).edit().putBoolean(AVISO_CHEQUE, true).commit();
			}
		});
		customAlertDialog.setCancelable(false);
		customAlertDialog.setView(layout);
		customAlertDialog.show();
	}

	private void showAlertDialog2() {
		final CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity);
		View layout = View.inflate(activity, R.layout.deposito_cheque_aviso, null);
		final TextView tvAviso = (TextView) layout.findViewById(R.id.labelAviso);
		final CheckBox checkDoNotShow = (CheckBox) layout.findViewById(R.id.checkDoNotShow);
		tvAviso.setText(Html.fromHtml(getResources().getString(R.string.aviso_botoescheque_2)));
		customAlertDialog.setPositiveButton("OK",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (checkDoNotShow.isChecked())
					activity.getSharedPreferences(AVISO_CHEQUE_2, Context.MODE_PRIVATE).edit().putBoolean(AVISO_CHEQUE_2, true).commit();
			}
		});
		customAlertDialog.setCancelable(false);
		customAlertDialog.setView(layout);
		customAlertDialog.show();
	}

	private void showAlertDialogDepositoIndisponivel() {
		CustomAlertDialog mCustomAlertDialog = new CustomAlertDialog(getContext());
		mCustomAlertDialog.setTitle(R.string.dialog_tit_erro);
		mCustomAlertDialog.setMessage(R.string.dialog_ap_nao_compativel);
		mCustomAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		mCustomAlertDialog.show();
	}
	/**
	 * A page counts as home when it contains the greeting "Olá,".
	 */
	private boolean verifyIsHome( String html ){
		return !Strings.isNullOrWhite(html) && html.contains("Olá,");
	}
	private class JSInterface {

		public final static String HAS_BARCODE_READER_BUTTON_IDENTIFIER = "id=\"callBarcode\"";
		public final static String HAS_DEPOSITO_BUTTON_IDENTIFIER = "pagDepositarCheque";
		public final static String HAS_TOKEN_FORM = "id=\"chaveSeguranca\"";
		public final static String HAS_TOKEN_FORM_2 = "name=\"chave\"";
		/**
		 * A hidden chave field does not count as a key form, so checkHTML excludes pages
		 * containing this marker.
		 */
		public final static String HAS_TOKEN_FORM_3 = "type=\"hidden\" name=\"chave\"";

		private String barCodeReaderButtonClickListener;

		@JavascriptInterface
		public void validaDDSFingerEnabled(String html, String url) {
			ddsFingerDisabled = false;
			if (html.contains("<!--desabilitaTouchId=true-->")) {
				ddsFingerDisabled = true;
			}
		}

		@JavascriptInterface
		public void validateTokenTransaction() {

			progressDialogMToken = ProgressDialog.show(activity, null, "Validando Chave de Segurança", true, true);
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						JavaScriptInjector.injectJavascript("javascript:document.getElementById('chaveSeguranca').value='"
								+ otpMTokenTransparent.calculate() + "'", wvMobile);
						JavaScriptInjector.injectJavascript("javascript:document.forms['TokenTanCodeForm'].submit();", wvMobile);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});

		}

		@JavascriptInterface
		public void checkHTML(final String html, String url) {
			WebFragment.this.html = html;
			hasContent = html.contains("conteudoMenu");
			tokenLogin =  false;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if( verifyIsHome(html) && hasContent){
						isOpenDrawer = true;
						activity.setActionBarMenu();
					}else{
						isOpenDrawer = false;
						activity.setActionBarBack();
					}
					isMenuTransacional = true;
				}
			});
			// Oculta o id de sessão antes de registrar a URL
			Log.d(TAG, url.replaceAll("jsessionid=[^?&#]*", "jsessionid=***"));
			// An invalid password after a fingerprint login resets the stored password and
			// fingerprint id, saves the account and generates a new id, which reloads the login so
			// the new password can register the fingerprint again.
			if (((url.contains("/ValidaLogin.do")) && (html
					.contains("SENHA INVÁLIDA"))) && pass.isLoginPass()) {
				final CustomAlertDialog customAlertDialog = new CustomAlertDialog(
						activity);
				customAlertDialog.setTitle("Senha inválida");
				customAlertDialog
						.setMessage("Se você alterou sua senha de 4 dígitos, digite a nova senha para atualizar sua digital.");
				customAlertDialog.setPositiveButtonClick("OK",
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								account.setLoginDigital(Account.LOGIN_DIGITAL_ENABLED);
								account.setPassword(null);
								account.setFingerprintUniqueID(null);
								try {
									new AccountDAO(new DatabaseHelper(activity)
											.getConnectionSource())
											.update(account);
								} catch (SQLException e) {
									e.printStackTrace();
								}
								executeGenerateIdTask();
								customAlertDialog.dismiss();

							}
						});

				customAlertDialog.show();
			} else {
				checkHasBarcodeReaderButton(html.indexOf(HAS_BARCODE_READER_BUTTON_IDENTIFIER) > 0);
				// A key form is a page with the chaveSeguranca id or a chave name, provided it has
				// no hidden chave field and no formAlert erro block.
				checkToken((html.indexOf(HAS_TOKEN_FORM) > 0 || html.indexOf(HAS_TOKEN_FORM_2) > 0) && (!html.contains(HAS_TOKEN_FORM_3) && !html.contains("formAlert erro")));
				checkHasDepositoButton(html.indexOf(HAS_DEPOSITO_BUTTON_IDENTIFIER) > 0);

				// A ValidaLogin URL that carries a session id starts a new transactional session
				// without a PIN and enables the automatic key login.
				if( url.contains("/ValidaLogin.do") ){
					if( url.contains("jsessionid=") ){
						IntegradorApplication.getInstance().setPinSession(false);
						IntegradorApplication.getInstance().setSessionTrans(true);
						tokenLogin = true;
					}
				}
				checkTokenFormBidigitacao(html);
				if (verifyIsHome(html) && !ddsFingerDisabled
						&& account.getLoginDigital() == Account.LOGIN_DIGITAL_ENABLED) {

					if (Strings.isNullOrWhite(account.getFingerprintUniqueID())) {
						pass.setWebView(wvMobile);
						pass.setNewRegister();
					}
				}

				if(activity != null){

					SharedPreferences preferences = activity.getApplicationContext().getSharedPreferences(
							"icones_home_" + getString(R.string.app_name_id), Context.MODE_PRIVATE);

					// The video-call offer needs a home page, at least two cameras and an app id
					// other than "private". The account check is a blocking request made on the
					// bridge thread, and the offer appears only when it returns 200 and both
					// permissions are granted.
					if (verifyIsHome(html) && (Camera.getNumberOfCameras() >= 2)
							&& !getString(R.string.app_name_id).toLowerCase().equalsIgnoreCase("private")) {
						try {
							if ((!preferences.getBoolean("icon_videoatendimento", false) && !DialogTerms.termsAccept(activity))){
								if (CadastrarDispositivoHttpRequest.verificarAgenciaConta(account.getAgency(), account.getAccount(), account.getAccountDigit()).StatusCode.intValue() == 200) {
									if (activity.hasPermission(WebFragment.this.cameraPermission) && activity.hasPermission(WebFragment.this.microfonePermission)) {
										SharedPreferencesUtil.saveUserHasUsedVideoCall(getActivity());
										new DialogVideoAtendimentoNovidade().show(activity, account.getAgency(), account.getAccount(), account.getAccountDigit(), Integer.parseInt(getResources().getString(R.string.number_id)), handler);
									}
									else {	// mostra os interruptivos para liberar a permissão
										if (!activity.hasPermission(cameraPermission)) {
											activity.messagePermission(activity, cameraPermission, getString(R.string.camera_titulo), getString(R.string.camera_mensagem));
										}
										if (!activity.hasPermission(microfonePermission)) {
											activity.messagePermission(activity, microfonePermission, getString(R.string.microfone_titulo), getString(R.string.microfone_mensagem));
										}
									}
								}
							}
						}
						catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					if (html != null && html.contains("Confira o código de barras no campo abaixo.") && html.contains("Dados da Transação")) {
						afterInsertBarcode = true;
					}
					// The walk menu is never offered on low-density screens.
					if(Util.getDisplayDensity(getContext()) != DisplayMetrics.DENSITY_LOW) {
						checkWalkMenu(html);
					}
					// The URL part of this test is true for every URL, so the security-key view is
					// hidden whenever the page has no key reference.
					if (( !url.contains("/TkTcValidacao") || (url.contains("/ValidaLogin.do") || url.contains("/TkTcValidacao")) ) && findReferenceCurrent(html) == 0) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								rlViewSecurityKey.setVisibility(View.GONE);
							}
						});
					}
				}

			}
		}

		/**
		 * Hides the key panels when the page is neither dual-entry nor a key form, and marks the
		 * page dual-entry when one of the two prompt texts appears without the novalidate
		 * attribute.
		 */
		public void checkTokenFormBidigitacao(String html) {

			if( !tokenBidigitacao && !hasTokenForm ){
				autoPreencherHandler.sendEmptyMessage(AUTO_PREENCHER_GONE);
			}

			if( (html.contains("Digite abaixo a Chave de Segurança que aparece no visor do seu dispositivo.") ||
					html.contains("Gere uma nova chave no seu dispositivo (diferente da digitada anteriormente) e insira no campo abaixo: ") ) && !html.contains("novalidate") ){
				tokenBidigitacao = true;
			}
		}

		@JavascriptInterface
		public void ativaToken(final String cod1, final String cod2) {
			if(getActivity() != null){
				getActivity().runOnUiThread(
						new Runnable() {

							public void run() {
								codigo1 = cod1;
								codigo2 = cod2;
								popupHelper = new PopupHelper(getActivity());
								perfilAtivacao = null;

								int i = 0;
								Context context = getActivity().getApplicationContext();
								String nomePerfilPrefix = context.getString(R.string.minha_chave);
								for (Perfil perfil : manager.getPerfis()) {
									String perfilNome = perfil.getNome();
									if (perfilNome.toUpperCase().contains(
											nomePerfilPrefix.toUpperCase())) {
										i++;
									}
								}
								String nomePerfil = nomePerfilPrefix + " " + i;
								while (perfilAtivacao == null) {
									perfilAtivacao = manager.criaPerfil(nomePerfil);
									nomePerfil = nomePerfilPrefix + " " + (++i);
								}
								CodAtivacao1Ok(codigo1);

							}

						});

			}

		}

		@JavascriptInterface
		public void savePassword(String password) {
			account.setPassword(password);
		}

		@JavascriptInterface
		public void setWebTitle(final String title) {
			if(activity != null){
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(!title.equalsIgnoreCase(null) && !title.equalsIgnoreCase("null")){
							setTitle(title);
						}else{
							setTitle(getResources().getString(R.string.app_title));
						}
					}
				});
			}
		}

		@JavascriptInterface
		public void createHamburguerMenu(String value) {
			try {
				activity.webMenuList = new LinkedList<>(Arrays.asList(new Gson().fromJson(value, WebMenu[].class)));
				preencherMenu();
			} catch (Exception x) {
				Log.e(WebFragment.class.toString(), "Error parse list");
			}
		}

		/**
		 * Records whether the page has a key form and re-evaluates which key controls are shown.
		 */
		public void checkToken(boolean value) {
			hasTokenForm = value;
			atualizaEnableBotoesToken();
		}

		@JavascriptInterface
		public void checkHasBarcodeReaderButton(boolean hasBarcodeReaderButton) {
			if (hasBarcodeReaderButton) {

				if (barCodeReaderButtonClickListener == null) {
					barCodeReaderButtonClickListener = WebUtils.clearJS(WebUtils.readJS(activity, "js/boleto_click_listener.js"));
				}

				shouldHideBoletoLoading = true;
				wvMobile.post(new Runnable() {
					@Override
					public void run() {
						JavaScriptInjector.injectJavascript(barCodeReaderButtonClickListener, wvMobile);
					}
				});
			}
		}

		@JavascriptInterface
		public void checkHasDepositoButton(boolean hasDepositoButton) {
			if (!hasDepositoButton) {
				shouldHideDepositoButton = true;
			} else {
				shouldHideDepositoButton = false;
			}
			if (shouldHideDepositoButton) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						hideDepositoButton();
					}
				});
			}
			else {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showDepositoButton();
						DepositoChequeGerenciadorTermos.setTermosAceitos(true);
					}
				});
			}
		}

		@JavascriptInterface
		public void startBoletoActivity(){
			/*
			** A partir da versão 23 as permissões de câmera e armazenamento
			** são pedidas em tempo de execução
			*/
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
					// Permissão foi concedida
					startBarcodeActivity();
				}
				else {
					// Pedindo permissão
					ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.CAMERA,android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_RETURN);
				}
			}
			else { // Versão antiga, sem pedido em tempo de execução
				startBarcodeActivity();
			}
		}

	}

	private class WebClient extends WebViewClient {

		@Override
		public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
			super.onReceivedSslError(view, handler, error);
			if (progressDialog != null) {
				if(progressDialog.isShowing()) {
					progressDialog.hide();
				}
			}
			final CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity);
			customAlertDialog.setTitle(R.string.sslpopup_title);
			customAlertDialog.setMessage(R.string.sslerror_pop_text);
			customAlertDialog.setPositiveButtonClick("OK", new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					activity.setResult(Activity.RESULT_OK);
					activity.finish();
					customAlertDialog.dismiss();
				}
			});
			customAlertDialog.show();
			handler.cancel();
		}

		@Override
		public void onPageStarted(WebView webView, final String url, Bitmap favicon) {
			super.onPageStarted(webView, url, favicon);
			if( showProgressTokenLogin ){
				rlViewSecurityKey.setVisibility(View.VISIBLE);
			}
			if(progressDialog != null) {
				// The generic dialog is skipped while the key-validation dialog is showing, so the
				// two never stack.
				if( progressDialogMToken == null || ! progressDialogMToken.isShowing()){
					progressDialog.show();
				}
			}
			tokenBidigitacao = false;
			tokenBidigitacaoShowOffer = false;
			hasTokenForm =  false;
			loading = true;
			mTokenStart = false;
			tokenLogin  = true;
			if(!url.contains("TkTcValidacao")){
				hideToken();
			}else{
				tokenBidigitacao = true;
				tokenBidigitacaoShowOffer = true;
				dispositivoRunning = true;
				hasTokenForm = true;
				tokenLogin = false;
			}

			if( url.contains("ParametrizacaoTkTcValidacao") ){
				tokenBidigitacao = false;
				tokenBidigitacaoShowOffer = false;
			}
			if( url.contains("TermoAdesaoMobileToken")){
				mTokenStart = true;
			}
			atualizaEnableBotoesToken();

		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean processed = true;

			if( isLoginUrl(url) && !url.contains("?im=")){
				executeGenerateIdTask();
				return processed;
			}

			if (url.startsWith("tel:")) {
				String numero = PhoneNumberUtils.formatNumber(url.replace("tel:",""));
				String telUrl = "tel:"+numero;
				// The length counts the number after formatting, separators included. An
				// 8-character number gets "0", the operator code and "11" in front, a 10-character
				// one gets "0" and the operator code, and any other length is dialled as
				// formatted.
				if(numero.length() == 8) {
					telUrl = "tel:0"+ AppSettings.getCode(activity)+"11"+numero;
				} else if(numero.length() == 10){
					telUrl = "tel:0" +AppSettings.getCode(activity)+numero;
				}
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(telUrl));
				startActivity(intent);
			}
			else if( url.startsWith("js-call:resultadoCheques") ) {
				// Cheque-send results come back as js-call: URLs and are handed to the deposit
				// helper instead of being loaded.
				dcHelper.processaResultado(url);
			}
			else {
				processed = false;
			}
			return processed;
		}

		private boolean isTitleEmpty() {
			if( activity.getSupportActionBar() == null){
				return false;
			}else{
				return Strings.isNullOrWhite(activity.getSupportActionBar().getTitle().toString());
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (progressDialog != null) {
				if(progressDialog.isShowing()) progressDialog.dismiss();
			}
			loading = false;

			// Fills the login form and resets the automatic-login counter, so each visit to the
			// login page allows three new attempts.
			if( account != null && isLoginUrl(url) ){
				run( popularLogin(account, view) );
				loginMToken = 0;
				rlViewSecurityKey.setVisibility(View.GONE);
			}

			// html here is the last HTML checkHTML received, which is the previous page, because
			// the checkHTML call for this page is injected further down.
			if( html != null ) {
				if (html.contains("Saldos e Extratos")) {
					wvMobile.getSettings().setBuiltInZoomControls(true);
					wvMobile.getSettings().setSupportZoom(true);
					wvMobile.getSettings().setDisplayZoomControls(false);
				}
				if (html.contains("Cartão de Crédito")) {
					wvMobile.getSettings().setBuiltInZoomControls(true);
					wvMobile.getSettings().setSupportZoom(true);
					wvMobile.getSettings().setDisplayZoomControls(false);
				}
			}

			if( isLoginUrl(url)) {
				if(getActivity() != null && Util.getDisplayDensity(getContext()) != DisplayMetrics.DENSITY_LOW && (!WalkthroughActivity.haveAccessedTrans(IntegradorApplication.getContext()))){
					Intent intentToMe = new Intent(IntegradorApplication.getContext(), WalkthroughActivity.class);
					intentToMe.putExtra(WalkthroughActivity.FL_TRANSACIONAL,true);
					startActivity(intentToMe);
				}
			}

			// Gson.toJson turns the URL into a quoted JavaScript string literal. The login page
			// only gets the fingerprint check; other pages report their HTML and build the menu
			// when none is cached.
			if( isLoginUrl(url) ){
				JavaScriptInjector.injectJavascript("document.getElementById(\"identificationForm:lnkEsqueci\").addEventListener(\"click\", function(){ jsinterface.hideMoreOptions(); });",wvMobile);
				JavaScriptInjector.injectJavascript("jsinterface.validaDDSFingerEnabled(" + "document.body.innerHTML, " + new Gson().toJson(url) + ")", wvMobile);
			}else{
				JavaScriptInjector.injectJavascript("jsinterface.checkHTML(" + "document.body.innerHTML, " + new Gson().toJson(url) + ")", wvMobile);
				if (activity.webMenuList != null && !activity.webMenuList.isEmpty()){
					preencherMenu();
				} else{
					JavaScriptInjector.injectJavascript("jsinterface.createHamburguerMenu(" + "document.getElementById('conteudoMenu').value)", wvMobile);
				}
			}

			if( isLoginUrl(url) ) {

				try {
					updateRegister();

					// A pending card-payment query is passed to the page once and then cleared.
					if (IntegradorApplication.getInstance().getInfosConsultaCodigoPagamento() != null) {

						InfosConsultaCodigoPagamento mICP = IntegradorApplication.getInstance().getInfosConsultaCodigoPagamento();

						JavaScriptInjector.injectJavascript("javascript:"
								+ "PagamentoCartoes(" + mICP.getSessao() + ", " +
								mICP.getIdentificadorUsuarioLogado() + "," +
								mICP.getNumeroBin() + "," +
								mICP.getNumeroParcialCartao() + ")",
								wvMobile);

						IntegradorApplication.getInstance().setInfosConsultaCodigoPagamento(null);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			if(!isHomeTransactionUrl(url)){
				activity.setActionBarBack();
			}
			shouldHideBoletoLoading = true;

			if(activity != null){
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						hideWebLoading();
						hideKeyBoardLDPI();

					}
				});
			}
			// Logout clears the session data held by the application, sends the logout request,
			// and finishes the activity five seconds later.
			if (isEncerrar(url)) {
				IntegradorApplication.getInstance().setInfosBoleto(null);
				IntegradorApplication.getInstance().setInfosPartner(null);
				IntegradorApplication.getInstance().setIdCampanha(0);
				IntegradorApplication.getInstance().setSessionTrans(false);
				IntegradorApplication.getInstance().setPinSession(false);

				encerra(url);
				new CountDownTimer(5000, 500) {
					@Override
					public void onTick(long millisUntilFinished) {
					}

					@Override
					public void onFinish() {
						if(activity != null){
							AccountFragment.TIPO = 2;
							isOpenDrawer = false;
							isMenuTransacional = false;
							activity.finish();
						}
					}
				}.start();
			}
			if (showLoad) loadingWebContainer.setVisibility(View.GONE);

			JavaScriptInjector.injectJavascript("jsinterface.setWebTitle(document.getElementById('tituloEmbarcada').value)",wvMobile);
			// The boleto step is copied back into the boleto data on every finished page, so the
			// barcode keeps being sent until inserirBoleto clears both after the confirmation
			// page. The campaign id selects operation 10, 11 or 12, with 10 as the default.
			if(IntegradorApplication.getInstance().getStepBoleto() != null){
				IntegradorApplication.getInstance().setInfosBoleto(IntegradorApplication.getInstance().getStepBoleto());
			}
			if(IntegradorApplication.getInstance().getInfosBoleto() != null) {
				final String boleto = IntegradorApplication.getInstance().getInfosBoleto().getBoleto();
				IntegradorApplication.getInstance().setStepBoleto(IntegradorApplication.getInstance().getInfosBoleto());

				int campanha = IntegradorApplication.getInstance().getIdCampanha();
				if(campanha == 660103 || campanha == 660203 || campanha == 660303){
					webClient.inserirBoleto(boleto, 10);
				}else if(campanha == 660105 || campanha == 660205 || campanha == 660305){
					webClient.inserirBoleto(boleto, 11);
				}else if(campanha == 660104 || campanha == 660204 || campanha == 660304){
					webClient.inserirBoleto(boleto, 12);
				}else{
					webClient.inserirBoleto(boleto, 10);
				}

			}
			hideKeyBoardLDPI();
			sendReport(url, account);
			// After the automatic key validation finishes, its dialog is closed and five seconds
			// later the page-load dialog is replaced by a new one.
			if(progressDialogMToken != null && progressDialogMToken.isShowing()){
				progressDialogMToken.dismiss();
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new CountDownTimer(5000,5000) {
							@Override
							public void onTick(long millisUntilFinished) {

							}

							@Override
							public void onFinish() {
								progressDialog = new ProgressDialog(getActivity());
								progressDialog.setMessage("Carregando ...");
							}
						}.start();
					}
				});

			}
			if( blnSavedState ) {
				if (strBarcode != null) {
					webClient.inserirBoleto(strBarcode, ID_BOLETO);
					strBarcode = null;
					shouldHideBoletoLoading = false;
				}
			}
		}

		/**
		 * Sends a navigation report only when the application's reporting flag is on; the tracker
		 * is created once and stopped in onStop, and any exception is ignored.
		 */
		private void sendReport( String url, Account account ){
			IntegradorApplication.getInstance();
			if( IntegradorApplication.endomarketingStatus) {
				try {
					final List<AccountInfo> accs = BradescoEndomarketingUtil.getAllAccs(getActivity());
					final GerenciadorConfig gerenciadorConfig = GerenciadorConfig.current();
					final int amountKeys = gerenciadorConfig.getPerfis().length;
					AccountInfo accountInfo = null;
					if (account != null) {
						accountInfo = new AccountInfo();
						accountInfo.setAgency(account.getAgency());
						accountInfo.setAccount(
								account.getAccount() + account.getAccountDigit());
						accountInfo.setAccountName(account.getName());
						accountInfo.setOwnership(account.getOwnership());
					}
					if (bradescoTracking == null) {
						bradescoTracking = new BradescoTracking(getActivity());
					}
					bradescoTracking.navigationReport(
							IntegradorApplication.getContext().getString(R.string.app_name_id),
							IntegradorApplication.getContext().getString(R.string.push_project_number),
							accs,
							amountKeys,
							SharedPreferencesUtil.isUserUseVideoCall(getActivity()),
							SharedPreferencesUtil.isUserUseChequeDeposit(getActivity()),
							accountInfo,
							SharedPreferencesUtil.isUserUseFingerprint(getActivity()),
							url,
							IntegradorApplication.getInstance().getLocation());

				}catch (Exception ex){
					ex.printStackTrace();
				}
			}

		}

		/**
		 * Passes the barcode and operation code to the page editor and sets showLoad so the next
		 * finished page hides the overlay; once the confirmation page has been seen, it also
		 * clears the pending boleto data.
		 */
		public void inserirBoleto(String boleto, int idop)  {

			if (boleto != null && boleto.trim().length() != 0) {
				try {
					Analytics.trackScreen("Sua_Conta", "Logado_Leitor_Codigo_Barra");
					BoletoWebViewEditor editor = new BoletoWebViewEditor(activity, wvMobile);
					editor.insereBarcode(boleto, idop);
					showLoad = true;
					if (afterInsertBarcode) {
						IntegradorApplication.getInstance().setStepBoleto(null);
						IntegradorApplication.getInstance().setInfosBoleto(null);
					}
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}

		}

		public void envia(List<ChequeVO> cheques){
			dcHelper.enviaCheques(cheques);
		}
	}

	// Gera o id virtual do dispositivo e depois carrega a URL da conta
	class GenerateIdTask extends AsyncTask<String, Object, String> {
		public static final String EXECUTION_SUCCESS="Sucesso";
		public static final String EXECUTION_ERROR="Erro";
		@Override
		protected String doInBackground(String... params) {
			// The result string is not read by onPostExecute; success or failure shows only
			// through whether completed() filled encoded and extra.
			String resultado = "";
			try{
				mobileIdHelper.setUrlNonce(params[0]).GenerateId();
				resultado = EXECUTION_SUCCESS;
			} catch (Exception e) {
				e.printStackTrace();
				resultado = EXECUTION_ERROR;
			}
			return resultado;
		}

		@Override
		protected void onPostExecute(String resultado) {
			super.onPostExecute(resultado);
			try {
				String url;
				// Uses the virtual id only when both fields are set, then clears them so the next
				// login reload waits for a new id.
				if (extra != null && encoded != null) {
					url = buildVirtualIdUrl(IntegradorApplication.getSettings().getUrlConta(), encoded);
					extra = null;
					encoded = null;
				} else {
					url = IntegradorApplication.getSettings().getUrlConta();
				}
				// A restored WebView already has its page, so nothing is loaded. Otherwise the
				// campaign code is appended with "&" when the URL already has a query and with "?"
				// when it does not, for example …?im=abc&codigoCampanha=7.
				if (!blnSavedState) {
					if (IntegradorApplication.getInstance().getInfosBoleto() != null && IntegradorApplication.getInstance().getInfosPartner() != null) {
						loadUrl(url + (url.contains("?") ? "&" : "?") + "codigoCampanha=" + IntegradorApplication.getInstance().getInfosPartner().getIdCampanha());
					} else if (IntegradorApplication.getInstance().getIdCampanha() > 0) {
						loadUrl(url + (url.contains("?") ? "&" : "?") + "codigoCampanha=" + IntegradorApplication.getInstance().getIdCampanha());
					} else {
						loadUrl(url);
					}
				}
			}catch (Exception e){}
		}

		/**
		 * Concatenates base URL, extra path and id; base /conta, extra /x and id abc give
		 * /conta/x?im=abc.
		 */
		private String buildVirtualIdUrl(String url, String virtualId) {
			return url + extra + "?im=" + virtualId;
		}
	}

	/**
	 * Sends a request to the logout URL through the shared network queue; the response is not
	 * used.
	 */
	public void encerra(String url){
		GsonRequest<String> gsonRequest = new GsonRequest<String>(url,null,null);
		NetworkManager.getInstance(getContext()).addToRequestQueue(gsonRequest);
	}

	public void setToolbar() {
		toolbar = (Toolbar) view.findViewById(R.id.toolbar);

	}

	/**
	 * Any of the listed section titles, compared in upper case, triggers the walk menu, but only
	 * while WalkMenu.showAgain() allows it; onCreate resets that state.
	 */
	public void checkWalkMenu(String html){
		boolean show = false;
		if( html.toUpperCase().contains("PARA CONTAS BRADESCO") ){ show = true; }
		else if( html.toUpperCase().contains("COMPRA DE CRÉDITOS") ){ show = true; }
		else if( html.toUpperCase().contains("EFETUAR PAGAMENTO") ){ show = true; }
		else if( html.toUpperCase().contains("TOTAL DE RECURSOS") ){ show = true; }
		else if( html.toUpperCase().contains("SEGUROS CONTRATADOS") ){ show = true; }
		else if( html.toUpperCase().contains("MEUS PLANOS") ){ show = true; }
		else if( html.toUpperCase().contains("DEPOSITAR CHEQUES") ){ show = true; }
		else if( html.toUpperCase().contains("OPÇÕES DE BOLETOS") ){ show = true; }
		else if( html.toUpperCase().contains("AQUISIÇÃO DE TÍTULOS") ){ show = true; }
		else if( html.toUpperCase().contains("MEUS INVESTIMENTOS") ){ show = true; }
		else if( html.toUpperCase().contains("LIMITE DE CRÉDITO PESSOAL") ){ show = true; }
		else if( html.toUpperCase().contains("BUSCA DE COTAÇÕES") ){ show = true; }
		else if( html.toUpperCase().contains("TALÃO DE CHEQUE") ){ show = true; }
		else if( html.toUpperCase().contains("LIMITE DO CARTÃO") ){ show = true; }

		if( show && WalkMenu.showAgain() ){
			new WalkMenu().show(getFragmentManager(),"");
		}

	}
	private void updateRegister() {
		List<Account>  mListAccount = new ArrayList<>();
		mListAccount.add(account);
		// Opens the registration document only when the account's first-access value is 0.
		if( account.getFirstAccess() == 0 ){
			boolean checkDecline =  false;
			boolean firstAccess = true;
			new UpdateRegister().getDocument(checkDecline, getFragmentManager(), activity, firstAccess, null);
		}
	}
	@Override
	public void ativado(Dialog atribuidor, Perfil perfil) {
		// After activation, the PIN is set up on a separate screen that reports back through this
		// fragment as PINCallback.
		configuraPIN(perfil, this);
	}
	/**
	 * Método executado em background para enviar o código anterior e iniciar a ativação.
	 * **/
	class InicializacaoAsync extends AsyncTask<String, Void, String> {
		private String erro; // Mensagem para o usuário de erro
		protected String doInBackground(String... entradas) {
			final Resources res = getActivity().getApplicationContext().getResources();
			erro = null;
			try {
				long numInicializacao = Long.parseLong(entradas[0]);
				if (!manager.iniciaAtivacao(perfilAtivacao, numInicializacao)) erro = res.getString(R.string.ativacao_errorepetido);
			} catch (InicializadorException ex) {
				int codigo = ex.getCodigo();
				switch (codigo) {
					case InicializadorException.TEMPO_ESGOTADO:
						erro = res.getString(R.string.inicializacao_erro_timeout);
						break;
					case InicializadorException.MENSAGEM:
						erro = res.getString(R.string.inicializacao_erro_mensagem);
						break;
					case 1:
						erro = res.getString(R.string.inicializacao_erro_codigo);
						break;
					case 2:
						erro = res.getString(R.string.inicializacao_erro_io);
						break;
					case 5:
						erro = res.getString(R.string.inicializacao_erro_expirou);
						break;
					case 6:
						erro = res.getString(R.string.inicializacao_erro_invalido);
						break;
					default:
						erro = res.getString(R.string.inicializacao_erro_io);
				}
			} catch (IOException e) {
				erro = res.getString(R.string.ativacao_erroio);
			} catch (NumberFormatException e) {
				erro = res.getString(R.string.ativacao_cod1invalido);
			}
			return erro;
		}
		protected void onPostExecute(String result) {
			// Passes the erro field, which holds the same value as result.
			finalizaInicializacao(erro);

		}
	}

	@Override
	public void cancelado() {

	}
	/**
	 * Executa ao final da inicialização feita por inicializacaoThread
	 **/
	private void finalizaInicializacao(String erro) {
		boolean perfilInicializado = (erro == null);
		if (progressDialog != null) progressDialog.dismiss();
		progressDialog = null;
		if (perfilInicializado) CodAtivacao2Ok();
		else {
			popupHelper.erro(erro, null);
		}
		inicializacaoThread = null;
	}
	/**
	 * Método executado após o usuário informar o codigo1
	 **/
	public void CodAtivacao1Ok(String codigo1) {
		// Each rejection sends an error code to the page's callback_Erro and shows a native alert;
		// a valid code starts InicializacaoAsync behind a progress dialog.
		if (!manager.numInicializacaoValido(codigo1)) {

			StringBuffer injection = new StringBuffer();
			injection.append("callback_Erro(");
			injection.append("'ERRO-INI01'");
			injection.append(")");
			JavaScriptInjector.injectJavascript(injection.toString(),wvMobile);

			popupHelper.alerta(R.string.ativacao_cod1invalido, null);

		} else if (!manager.inicializacaoDisponivel()) {

			StringBuffer injection = new StringBuffer();
			injection.append("callback_Erro(");
			injection.append("'ERRO-INI02'");
			injection.append(")");
			JavaScriptInjector.injectJavascript(injection.toString(),wvMobile);

			popupHelper.alerta(R.string.ativacao_indisponivel, null);

		} else {
			// Código válido: inicia a ativação.
			if (progressDialog != null) progressDialog.dismiss();
			Context context = getActivity().getApplicationContext();
			String msg = context.getResources().getString(R.string.ativacao_ativando);
			progressDialog= ProgressDialog.show(getActivity(), null, msg, true, true);
			inicializacaoThread = new InicializacaoAsync();
			inicializacaoThread.execute(codigo1);
		}
	}
	/**
	 * Executa após o usuário ter informado o código de ativação 2
	 **/
	public void CodAtivacao2Ok() {
		// When codigo2 is accepted but blocks are still missing, the half-activated profile is
		// deleted and ERRO-ATV01 goes to the page; a rejected codigo2 sends ERRO-ATV02.
		boolean sucesso = manager.addBloco(codigo2);
		if (sucesso) {
			boolean finished = manager.blocosFaltantes() <= 0;
			if (finished) {
				manager.finalizaAtivacao();
				ativado(null, perfilAtivacao);
			} else {
				// Houve erro de bloco. Elimina o perfil.

				StringBuffer injection = new StringBuffer();
				injection.append("callback_Erro(");
				injection.append("'ERRO-ATV01'");
				injection.append(")");
				JavaScriptInjector.injectJavascript(injection.toString(),wvMobile);

				manager.excluiPerfil(perfilAtivacao);
				popupHelper.erro(R.string.ativacao_erro_blocomultiplo, null);
			}

		} else {

			StringBuffer injection = new StringBuffer();
			injection.append("callback_Erro(");
			injection.append("'ERRO-ATV02'");
			injection.append(")");
			JavaScriptInjector.injectJavascript(injection.toString(),wvMobile);

			popupHelper.erro(R.string.ativacao_cod2_invalido, null);

		}
	}
	/**
	 * Método executado após sucesso da ativação
	 **/
	public void configuraPIN(Perfil perfil, PINCallback pinCallback) {
		// The profile and callback are handed over through static fields, so they must be set
		// before the activity starts and will be replaced by the next call.
		TokenAdvertisingActivity.perfil=perfil;
		TokenAdvertisingActivity.pinCallback=pinCallback;
		startActivity(new Intent(activity, TokenAdvertisingActivity.class));
	}
}
