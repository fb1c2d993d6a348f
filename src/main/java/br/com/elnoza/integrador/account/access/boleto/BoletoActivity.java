/*
 * Runs a camera screen that reads a 44-digit ITF boleto barcode and returns its text to the caller
 * as the EXTRAS_OUTPUT extra. It works in one of two modes. VIDEO scans preview frames in real
 * time and shows distance hints from DistanciaITF44, while FOTO waits for a button or the camera
 * key to take one focused picture, which Reparador1D repairs. setModo stores the mode and pushes
 * it into the BarcodeReader through atualizarReader, so each mode change reconfigures the reader.
 * The base BarcodeActivity drives the reader and calls back into buildReader, readerInitialized,
 * previewObtained, barcodeSuccess and barcodeFailed.
 */
package br.com.elnoza.integrador.account.access.boleto;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.account.access.barcode.BarcodeActivity;
import br.com.elnoza.integrador.account.access.barcode.BarcodeFrameOverlay;
import br.com.elnoza.integrador.ui.CustomAlertDialog;
import br.com.quatelio.android.barcode.BarcodeCropParams;
import br.com.quatelio.android.barcode.BarcodeReader;
import br.com.quatelio.android.barcode.BarcodeReaderCallback;
import br.com.quatelio.android.barcode.Reparador1D;
import br.com.quatelio.android.barcode.ValidadorITF44;
import br.com.quatelio.android.camera.CameraManager;
import br.com.quatelio.android.camera.CameraUtils;
import br.com.quatelio.android.camera.view.SurfaceViewModo;
import br.com.quatelio.barcode.DistanciaITF44;
import br.com.quatelio.barcode.boleto.ITF44Reader;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;

import java.io.IOException;
import java.util.Hashtable;

public class BoletoActivity extends BarcodeActivity {
	
	public static final String EXTRAS_OUTPUT = "output";
	private static final String EXTRAS_SUGESTAO_FOTO = "foto";
	private static final String EXTRAS_MODO = "modo";
	/**
	 * Width-to-height ratio given to BarcodeCropParams, so the crop area is eight times wider than
	 * it is tall.
	 */
	private static final float ASPECT_RATIO = 8.0f;
	/**
	 * Minimum width in pixels of the preview or screen that videoHabilitado requires before it
	 * allows VIDEO mode.
	 */
	private static final int VIDEO_MIN_WIDTH = 640;
	private static final int ITEM_MODO = 0;
	private static final int ITEM_AJUDA = 1;
	/**
	 * Milliseconds past tempoDistanciaBoa() after which previewObtained offers to switch to FOTO.
	 */
	private static final long TEMPO_LIMITE_MSG_DISTANCIA = 4000L;
	
	public static final String PREFERENCES = "boletos";
	public static final String PREF_AJUDA = "ajuda";
	public static final String PREF_INFOWEB = "info_mostrar_novamente";
	
	private BarcodeFrameOverlay overlayView;
	
	private LinearLayout resultView;
	private ImageView bitmapView;
	private TextView textView;
	private ImageButton fotoButton;	
	/**
	 * True while the help screen opened by mostraAjudaInicial is up; buildReader returns null
	 * meanwhile, and onActivityResult clears the flag.
	 */
	private boolean mostrandoAjuda;
	/**
	 * Counts reads in VIDEO mode only; buildReader and setModo reset it to zero.
	 */
	private int contadorLeituras;
	private DistanciaITF44 distancias;
	private String customText;
	/**
	 * When true, releasing the focus key keeps the custom text instead of clearing it.
	 */
	private boolean pictureWhileFocusing;
	private Foco foco;
	private ProgressDialog progressDialog;
	private MenuItem menuModo;
	private Modo modo;
	private ImageView imageFoto;
	private ImageView imageVideo;
	private ImageView imageInfo;
	private ImageView imageCancelar;
	
	enum Modo { FOTO, VIDEO };
	enum Foco { PARADO, FOCANDO, FOCADO };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_boleto);
	    
		overlayView = (BarcodeFrameOverlay) findViewById(R.id.boleto_preview_overlay);
		resultView = (LinearLayout) findViewById(R.id.boleto_result_layout);
		bitmapView = (ImageView) findViewById(R.id.boleto_bitmap);
		textView = (TextView) findViewById(R.id.boleto_text);
		fotoButton = (ImageButton) findViewById(R.id.boleto_foto_button);
		
		fotoButton.setOnClickListener(new FotoButtonListener());
		
		imageFoto = (ImageButton) findViewById(R.id.imageFoto);
		imageVideo = (ImageButton) findViewById(R.id.imageVideo);
		imageInfo = (ImageButton) findViewById(R.id.imageInfo);
		imageCancelar = (ImageButton) findViewById(R.id.imageCancelar);
		
		imageFoto.setOnClickListener(new FotoVideoButtonListener());
		imageVideo.setOnClickListener(new FotoVideoButtonListener());
		imageInfo.setOnClickListener(new AjudaButtonListener());
		imageCancelar.setOnClickListener(new CancelarButtonListener());
		
		resultView.setVisibility(View.GONE);
		
		Resources resources = getResources();
		
		// Five labels indexed 0 to 4 for the distance classes, paired by index with comandos
		// below; entries 0 and 3 carry null commands.
		String[] distancias = new String[5];
		distancias[0] = resources.getString(R.string.boleto_dist_desconhecido);
		distancias[1] = resources.getString(R.string.boleto_dist_mlonge);
		distancias[2] = resources.getString(R.string.boleto_dist_longe);
		distancias[3] = resources.getString(R.string.boleto_dist_boa);
		distancias[4] = resources.getString(R.string.boleto_dist_perto);
		
		String[] comandos = new String[5];
		comandos[0] = null;
		comandos[1] = resources.getString(R.string.boleto_dist_cmd_longe);
		comandos[2] = resources.getString(R.string.boleto_dist_cmd_longe);
		comandos[3] = null;
		comandos[4] = resources.getString(R.string.boleto_dist_cmd_perto);
		
		this.distancias = new DistanciaITF44(distancias, comandos);		
		
		foco = Foco.PARADO;
		pictureWhileFocusing = false;
		
		// The mode comes from the EXTRAS_MODO extra that mostraAjuda stores and defaults to VIDEO;
		// the extra is then cleared, so it is used only once.
		Intent intent = getIntent();
		Modo modoSugerido;
		if(intent == null || intent.getExtras() == null){
			modoSugerido = Modo.VIDEO;
		}else{
			modoSugerido = (Modo) intent.getExtras().getSerializable(EXTRAS_MODO);
			if(modoSugerido == null){
				modoSugerido = Modo.VIDEO;
			}
			intent.putExtra(EXTRAS_MODO, (Modo)null);
		}
		
		// setModo runs before any reader exists; atualizarReader skips a null reader, and
		// overlayView is already found, so the info text still gets set.
		setModo(modoSugerido);		
		
		mostrandoAjuda = mostraAjudaInicial();	
	}
		
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumido = true;
		
		// In FOTO mode with no result on screen, the camera key takes a picture; with a result
		// shown, the back key hides it and restarts capture instead of leaving.
		if(reader != null && !reader.isTempoReal() && !mostrandoResultado()){
			switch(keyCode){
			case KeyEvent.KEYCODE_CAMERA:
				pedirFoto();
				return consumido;
			default:
				break;
			}
		}else if(mostrandoResultado() && keyCode == KeyEvent.KEYCODE_BACK){
			lastResult = null;
			mostrarResultado(false);
			try {
				reader.restartCapture();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return consumido;
		}
		
		// Camera and focus keys never reach the base class, so they count as consumed even when
		// nothing above handled them.
		if(keyCode != KeyEvent.KEYCODE_CAMERA && keyCode != KeyEvent.KEYCODE_FOCUS){
			consumido = super.onKeyDown(keyCode, event);
		}
				
		return consumido;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean consumido = false;
		
		// Releasing the focus key resets the focus state and clears the focusing text, unless a
		// picture was requested while focusing.
		if(keyCode == KeyEvent.KEYCODE_FOCUS){
			if(!pictureWhileFocusing){
				setCustomText(null);
			}
			foco = Foco.PARADO;
			consumido = true;
		}
		
		if(!consumido){
			consumido = super.onKeyUp(keyCode, event);
		}
		
		return consumido;
	}
	
	private void pedirFoto(){
		// progressDialog also serves as an in-flight flag: it stays non-null until barcodeSuccess,
		// barcodeFailed or mostraResultado dismisses it, so repeated presses cannot start a second
		// capture.
		if(progressDialog == null){
			openProgressDialog();
			fotoButton.setEnabled(false);
			// Dims the button to about half opacity (127 of 255); barcodeFailed restores 255.
			fotoButton.setAlpha(127);
			setCustomText(R.string.autofocus_focusing);			
			// The callback only updates the overlay text; the read result arrives later through
			// barcodeSuccess or barcodeFailed.
			reader.takePictureAndReadWithFocus(new Camera.AutoFocusCallback(){
				@Override
				public void onAutoFocus(boolean success, Camera camera) {
					if(success){
						setCustomText(R.string.autofocus_focused);
					}
				}
			}, 0);
		}
	}
		
	class FotoButtonListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			pedirFoto();
		}		
	}
	
	class FotoVideoButtonListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			chavearModo();
		}		
	}
	
	class AjudaButtonListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			mostraAjuda();
		}		
	}
	
	class CancelarButtonListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			finish();
		}		
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
				
		boolean consumido;
		
		if(mostrandoResultado()){
			consumido = false;
		}else{
			if(modo.equals(Modo.FOTO)){
				menuModo.setTitle(R.string.boleto_modo_video);
				menuModo.setIcon(R.mipmap.ic_menu_video);
			}else{
				menuModo.setTitle(R.string.boleto_modo_foto);
				menuModo.setIcon(R.mipmap.ic_menu_camera);
			}
			menuModo.setEnabled(videoHabilitado());	
			consumido = true;
		}
		
		return consumido;
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumido = true;
		
		switch(item.getItemId()){
		case ITEM_MODO:
			chavearModo();
			break;
		case ITEM_AJUDA:
			mostraAjuda();
			break;
		default:
			consumido = super.onOptionsItemSelected(item);
		}
		
		return consumido;
	}	
	
	private boolean mostrandoResultado(){
		return resultView.getVisibility() == View.VISIBLE;
	}
	
	/**
	 * The result view and the overlay are shown one at a time; hiding the result also drops the
	 * bitmap from bitmapView.
	 */
	private void mostrarResultado(boolean mostrar){
		if(mostrar){
			resultView.setVisibility(View.VISIBLE);
			overlayView.setVisibility(View.INVISIBLE);
		}else{
			resultView.setVisibility(View.GONE);
			overlayView.setVisibility(View.VISIBLE);
			bitmapView.setImageBitmap(null);
		}
	}
	
	@Override	
	protected BarcodeReader buildReader() {
		BarcodeReader leitor;
		if(mostrandoAjuda){
			leitor = null;
		}else{
			Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>(2);
	        // Restricts decoding to 44-character codes, the length of a boleto barcode.
	        hints.put(DecodeHintType.ALLOWED_LENGTHS, new int[]{44});
	        
	        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.camera_preview_view);
	        
	        int width = surfaceView.getWidth();
	        int heigth = surfaceView.getHeight();
	        // Before layout the view reports a width of 0, so the measured size is used instead.
	        if(width <= 0){
	        	width = surfaceView.getMeasuredWidth();
	        	heigth = surfaceView.getMeasuredHeight();
	        }
	        
	        BarcodeCropParams cropParams = new BarcodeCropParams(ASPECT_RATIO, 
	        		new Point(width, heigth), 0, SurfaceViewModo.FIT_XY);
	        
			leitor = new BarcodeReader(this, this, new ITF44Reader(), hints, cropParams);
			// Applies the current mode to the new reader before the overlay starts using it.
			atualizarReader(leitor);
			overlayView.setBarcodeReader(leitor);
			
			contadorLeituras = 0;
		}
		return leitor;
	}

	@Override
	protected void readerInitialized(boolean wasFrontalCam) {
		// Falls back to FOTO when a front camera was used and the resolution does not allow VIDEO.
		if(wasFrontalCam && !videoHabilitado()){
			setModo(Modo.FOTO);
		}
	}

	@Override
	public void previewObtained(LuminanceSource source, BinaryBitmap blackBitmap, int referenceWidth, int referenceHeight) {
		if(modo.equals(Modo.VIDEO)){
			// addROI returns four ints or null; the ints become two corner points, so
			// {10,20,300,60} gives (10,20) and (300,60).
			int[] roi = distancias.addROI(blackBitmap);
			Point[] roiPoints = null;
			if(roi != null){
				roiPoints = new Point[]{new Point(roi[0], roi[1]), new Point(roi[2], roi[3])};
			}
			// The overlay text becomes the command for the current distance class, replacing any
			// custom text.
			overlayView.setCustomText(distancias.cmdValue());
			overlayView.setRoi(roiPoints);			
			
			Intent intent = getIntent();
			boolean mostrouSugestao = false;
			if(intent != null){
				mostrouSugestao = intent.getBooleanExtra(EXTRAS_SUGESTAO_FOTO, false);
			}
			// Example: if tempoDistanciaBoa() is 10000 and the clock reads 14500, tempoDist is
			// 4500, which is above 4000, so the suggestion appears; the flag stored in the intent
			// keeps it to once per intent.
			long tempoDist = System.currentTimeMillis() - distancias.tempoDistanciaBoa();
			if(!mostrouSugestao && tempoDist > TEMPO_LIMITE_MSG_DISTANCIA){
				if(intent != null){
					intent.putExtra(EXTRAS_SUGESTAO_FOTO, true);
				}
				mostrarSugestaoFoto();
			}			
		}else{
			overlayView.setRoi(null);
		}		
	}
	
	@Override
	public void barcodeSuccess(BarcodeReaderCallback.BarcodeResult result) {
				
		String text = result.getText();
		
		// Success finishes the activity, so only the dialog, button, distances and overlay text
		// are reset before the text is returned.
		dismissProgressDialog();		
		incrementaContador();
		fotoButton.setEnabled(true);
		distancias.clear();
		setCustomText(null);
		
		vibrate(true);
		
		retornaResultado(text);
	}
	
	private void vibrate(boolean success){
		Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		if(success){
			// Android pattern: wait 100 ms, vibrate 200, pause 100, vibrate 200; -1 means no
			// repeat. A failure gives a single 500 ms pulse.
			long[] pattern = new long[]{100L, 200L, 100L, 200L};
			vibrator.vibrate(pattern, -1);
		}else{
			vibrator.vibrate(500L);
		}		
	}
		
	private void retornaResultado(String result){
		Intent dados = new Intent();
		dados.putExtra(EXTRAS_OUTPUT, result);
		setResult(RESULT_OK, dados);
		finish();
	}
	
	@Override
	public void finish() {
		super.finish();
	}
	
	/**
	 * Shows the decoded text and the captured bitmap with a border and lines drawn on it, and
	 * keeps the result in lastResult, which the back-key handling clears.
	 */
	private void mostraResultado(BarcodeReaderCallback.BarcodeResult result) {		
		lastResult = result;		
		
		String text = result.getText();
		textView.setText(text);
		
		Bitmap bitmap = result.getBitmap();		
		drawBorder(bitmap);
		drawLines(bitmap);
		
		bitmapView.setImageBitmap(bitmap);
		mostrarResultado(true);
		
		dismissProgressDialog();
		incrementaContador();
		distancias.clear();
		setCustomText(null);
	}	

	@Override
	public void barcodeFailed(int error) {
		dismissProgressDialog();
		fotoButton.setEnabled(true);
		fotoButton.setAlpha(255);
				
		// Only non-real-time (FOTO) reads vibrate and alert; failed frames in VIDEO mode produce
		// no feedback.
		if(reader != null && !reader.isTempoReal()){
			vibrate(false);
					
			// Error codes other than these three vibrate but show no message.
			switch(error){
			case BarcodeReader.ERROR_MEMORY:
				alert(getResources().getString(R.string.erro_memory));
				break;
			case BarcodeReader.ERROR_READ:
			case BarcodeReader.ERROR_VALIDATION:
				alert(getResources().getString(R.string.boleto_error));
				break;
			}				
		}
		
	    incrementaContador();
	}
	
	/**
	 * Método responsável por incrementar o contador de leituras
	 */
	protected void incrementaContador(){
		if(modo.equals(Modo.VIDEO)){
			contadorLeituras++;
		}
	}
	
	/**
	 * Método responsável por setar o texto customizado
	 */
	protected void setCustomText(int res){
		customText = getResources().getString(res);
		overlayView.setCustomText(customText);
	}
	
	/**
	 * Método responsável por setar o texto customizado
	 */
	protected void setCustomText(String msg){
		// Calls to setCustomText(null) resolve to this overload; the null check permits calls
		// before overlayView is found.
		customText = msg;
		if(overlayView != null){
			overlayView.setCustomText(customText);
		}
	}
	
	/**
	 * Método responsável por remover a tela de processamento
	 */
	private void dismissProgressDialog(){
		if(progressDialog != null){
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	/**
	 * Método responsável por abrir uma tela de processamento
	 */
	private void openProgressDialog(){
		if(progressDialog == null){
			progressDialog = new ProgressDialog(this);
			String msg = getResources().getString(R.string.boleto_processando);
			progressDialog.setMessage(msg);
			progressDialog.show();
		}
	}
	
	/**
	 * Alert with a single OK button whose listener is null, so the button only closes the dialog.
	 */
	private void alert(String msg){
		CustomAlertDialog dialog = new CustomAlertDialog(this);
		dialog.setPositiveButton(R.string.button_ok, null);
		dialog.setMessage(msg);
		dialog.show();
	}
	
	class SugestaoFotoSimListener implements DialogInterface.OnClickListener{
		@Override
		public void onClick(DialogInterface dialog, int which) {
			setModo(Modo.FOTO);			
		}
	}
	
	class SugestaoFotoNaoListener implements DialogInterface.OnClickListener{
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Clears the overlay text, the ROI and distancias, then resumes the capture that
			// mostrarSugestaoFoto paused.
			try {				
				overlayView.setCustomText(null);
				overlayView.setRoi(null);
				distancias.clear();
				reader.restartCapture();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}	
	}
	
	private void mostrarSugestaoFoto(){		
		if(!modo.equals(Modo.FOTO)){
			// Capture pauses while the dialog is open; the No listener restarts it.
			reader.pauseCapture();			
			
			CustomAlertDialog dialog = new CustomAlertDialog(this);
			dialog.setPositiveButton(R.string.button_yes, new SugestaoFotoSimListener());
			dialog.setNegativeButton(R.string.button_no, new SugestaoFotoNaoListener());
			dialog.setMessage(R.string.boleto_ajuda_msg);
			dialog.show();
		}
	}
	
	/**
	 * Método responsável por chavear o modo
	 */
	protected void chavearModo(){
		setModo(modo.equals(Modo.VIDEO) ? Modo.FOTO : Modo.VIDEO);
	}
	
	/**
	 * Método responsável por setar o modo atual.
	 * Caso o modo seja FOTO o botão irá ficar visível;
	 * Caso o modo seja VIDEO o botão ficará invisível.
	 */
	protected void setModo(Modo modo){
		// modo must be assigned first, because atualizarReader and atualizaReparador both read it.
		this.modo = modo;
		atualizarReader(reader);
		setCustomText(null);
		if(Modo.FOTO.equals(modo)){
			fotoButton.setVisibility(View.VISIBLE);
			fotoButton.setEnabled(true);
			imageFoto.setImageResource(R.mipmap.camera_ativo);
			imageVideo.setImageResource(R.mipmap.filme_inativo);
		}else{
			fotoButton.setVisibility(View.GONE);
			fotoButton.setEnabled(false);
			imageFoto.setImageResource(R.mipmap.camera_inativo);
			imageVideo.setImageResource(R.mipmap.filme_ativo);
		}
		// Every switch discards the distance history and the read counter, sets the overlay
		// counter to -1 and shows the new mode's info text.
		distancias.clear();
		contadorLeituras = 0;
		if(overlayView != null){
			overlayView.setRoi(null);
			overlayView.setContador(-1);
			String msg;
			if(modo.equals(Modo.FOTO)){
				msg = getResources().getString(R.string.boleto_info_foto);
			}else{
				msg = getResources().getString(R.string.boleto_info_video);
			}
			overlayView.setInfoText(msg);
		}
	}
	
	protected void atualizarReader(BarcodeReader reader){
		if(reader != null){
			// VIDEO reads preview frames in real time, while FOTO reads single pictures; a new
			// ValidadorITF44 is set on every call.
			reader.setTempoReal(modo.equals(Modo.VIDEO));			
			reader.setValidador(new ValidadorITF44());
			atualizaReparador(reader);
		}		
	}
	
	protected void atualizaReparador(BarcodeReader reader){
		// Repair applies only to FOTO captures.
		if(modo.equals(Modo.VIDEO)){			
			reader.setReparador(null);
		}else{
			reader.setReparador(new Reparador1D());
		}
	}
	
	@Override
	public boolean deslogarAoDormir() {
		return false;
	}
	
	protected boolean videoHabilitado(){
		boolean retorno = true;
		
		CameraManager manager = CameraManager.get();
		// The camera preview width is checked first, so a 480x320 preview fails the 640 minimum;
		// without a preview resolution the screen width is checked instead, and an unknown screen
		// disables VIDEO.
		if(manager != null && manager.getPreviewResolution() != null){
			Point resPview = manager.getPreviewResolution();
			if(resPview.x < VIDEO_MIN_WIDTH){
				retorno = false;
			}
		}else{
			Point resTela = CameraUtils.findScreenResolution(this);
			if(resTela == null || resTela.x < VIDEO_MIN_WIDTH){
				retorno = false;
			}
		}
		
		return retorno;
	}
	
    protected void mostraAjuda(){
    	// Saves the current mode in this activity's intent, so onCreate restores it if the
    	// activity is recreated while help is open.
    	Intent intentSalvo = getIntent();
    	if(intentSalvo != null){
    		intentSalvo.putExtra(EXTRAS_MODO, modo);
    	}
    	
		Intent intent = new Intent(BoletoActivity.this, BoletoAjudaActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);		
		// ITEM_AJUDA (1) is the request code that onActivityResult matches.
		startActivityForResult(intent, ITEM_AJUDA);
    }
    
    protected boolean mostraAjudaInicial(){
		SharedPreferences settings = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		// Defaults to true, so help shows on the first launch; the flag is then written false
		// either way, so help appears only until that preference is stored.
		boolean mostrarAjuda = settings.getBoolean(PREF_AJUDA, true);
		boolean result = false;
		if(mostrarAjuda){
			mostraAjuda();
			result = true;
		} 
			
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(PREF_AJUDA, false);
		editor.commit();	
		
		return result;
	}
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {    	
    	switch(requestCode){
    	case ITEM_AJUDA:
    		// Help has closed, so buildReader stops returning null.
    		mostrandoAjuda = false;
    		break;
    	}
	}
}
