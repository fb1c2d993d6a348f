/*
 * Scans a QR code through the inherited barcode pipeline, decodes its text as Base64 with
 * Autorizador, and shows the decoded message plus digits computed from it. The first line of the
 * message becomes the title, the remaining lines become the scrollable body, and autoriza supplies
 * the digits. After a valid scan, DispositivoTimer drives two callbacks: atualiza recomputes the
 * digits from ultimaMensagem and progresso fills the OTPTimer wedge. Back while a result is shown
 * returns to scanning and restarts capture. Pausing always finishes the screen.
 */
package br.com.elnoza.integrador.account.token.previous.dispositivos;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.account.access.barcode.BarcodeActivity;
import br.com.elnoza.integrador.account.access.barcode.BarcodeFrameOverlay;
import br.com.elnoza.integrador.account.token.fragment.TokenFragment;
import br.com.elnoza.integrador.ui.font.TypefaceTextView;
import br.com.quatelio.android.barcode.BarcodeCropParams;
import br.com.quatelio.android.barcode.BarcodeReader;
import br.com.quatelio.android.barcode.BarcodeReaderCallback;
import br.com.quatelio.android.camera.view.SurfaceViewModo;
import br.com.quatelio.token.commons.DispositivoTimer;
import br.com.quatelio.token.dispositivo.Autorizador;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public class AutorizadorActivity extends BarcodeActivity implements
		DispositivoTimer.Callback {
	/**
	 * A ratio of 1.0 asks BarcodeCropParams for a square scan region.
	 */
	private static final float ASPECT_RATIO = 1.0f;
	/**
	 * Used twice: as the decoder's character-set hint and as the charset for building the String
	 * from the decoded bytes.
	 */
	private static final String ISO8859_1 = "ISO8859_1";
	private Autorizador autorizador;
	private BarcodeFrameOverlay overlayView;
	private View resultView;
	private TypefaceTextView msgView;
	private TypefaceTextView scanMsg;
	private TypefaceTextView titleView;
	private TypefaceTextView otpValue;
	protected DispositivoTimer dispositivoTimer;
	private OTPTimer timer;
	/**
	 * Private copy of the last decoded message, null until a valid scan; every atualiza call
	 * passes it to autoriza.
	 */
	private byte[] ultimaMensagem;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.autorizador);
		setTitle(R.string.token_login_title);

		overlayView = (BarcodeFrameOverlay) findViewById(R.id.autorizador_preview_overlay);
		resultView = findViewById(R.id.autorizador_result_layout);
		timer = (OTPTimer) findViewById(R.id.otp_progressbar);
		msgView = (TypefaceTextView) findViewById(R.id.autorizador_text);
		titleView = (TypefaceTextView) findViewById(R.id.autorizador_title);
		scanMsg = (TypefaceTextView) findViewById(R.id.autorizador_scantitle);
		otpValue = (TypefaceTextView) findViewById(R.id.otp_field);
		overlayView.setLaserEnabled(false);
		resultView.setVisibility(View.GONE);
		msgView.setMovementMethod(new ScrollingMovementMethod());

		dispositivoTimer = new DispositivoTimer(this);
		// perfil is inherited; both decodificaBase64 and autoriza go through this instance.
		autorizador = new Autorizador(perfil);
		// Overrides the color that OTPTimer otherwise takes from R.color.otp_solid.
		timer.setColor(getResources().getColor(R.color.aut_solid));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stopping the timer before finish ends the tick callbacks, and pausing ends this screen
		// instead of leaving it to resume later.
		dispositivoTimer.stop();
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The countdown restarts only when a message has been decoded; otherwise atualiza would
		// hand null to autoriza.
		if (ultimaMensagem != null) {
			timer.setPorcentagem(0.0f);
			dispositivoTimer.start();
			atualiza();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;

		// Back with a result open returns to scanning instead of leaving; camera and focus keys
		// keep result true and never reach the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK && resultadoAberto()) {
			fechaResultado();
		} else if (keyCode != KeyEvent.KEYCODE_CAMERA
				&& keyCode != KeyEvent.KEYCODE_FOCUS) {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected BarcodeReader buildReader() {
		// Preencher os métodos hint para melhorar a precisão do leitor
		Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>();
		hints.put(DecodeHintType.CHARACTER_SET, ISO8859_1);
		// zxing reports candidate points during decoding; QRCodePointsCallback forwards them to
		// the overlay.
		hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK,
				new QRCodePointsCallback());

		BarcodeReader result = null;

		// Marcar a região de interesse da tela para tentar achar o código 2D.
		Display display = getWindowManager().getDefaultDisplay();
		// Display.getWidth/getHeight are deprecated, which is why the method suppresses
		// deprecation warnings.
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();

		// The crop region is derived from the full screen size; the third argument 0 and FIT_XY
		// are passed as they stand.
		BarcodeCropParams params = new BarcodeCropParams(ASPECT_RATIO, new Point(
				screenWidth, screenHeight), 0, SurfaceViewModo.FIT_XY);

		try {
			result = new BarcodeReader(this, this, new QRCodeReader(), hints,
					params);
			result.setTempoReal(true);
			overlayView.setBarcodeReader(result);
		} catch (Exception e) {
			Toast.makeText(this, R.string.erro_leitura_qrcode,
					Toast.LENGTH_SHORT).show();
			startActivity(new Intent(this, TokenFragment.class));
			result = null;
		}

		return result;
	}

	@Override
	protected void readerInitialized(boolean result) {
	}

	@Override
	public void previewObtained(LuminanceSource source,
			BinaryBitmap binaryBitmap, int width, int height) {
	}

	@Override
	public void barcodeSuccess(BarcodeReaderCallback.BarcodeResult result) {
		abreResultado(result);
	}

	@Override
	public void barcodeFailed(int errorCode) {
		// A failed decode only requests a garbage collection; nothing is shown to the user.
		System.gc();
	}

	/**
	 * Null-safe, and true only for VISIBLE, so GONE (the initial state) and INVISIBLE both count
	 * as closed.
	 */
	protected boolean resultadoAberto() {
		return resultView != null && resultView.getVisibility() == View.VISIBLE;
	}

	protected void fechaResultado() {
		// lastResult is cleared even when no result is open.
		lastResult = null;
		if (resultadoAberto()) {
			// The panel is hidden with INVISIBLE rather than GONE. The overlay and scan prompt
			// come back, and the timer stops before capture restarts; an IOException from the
			// restart is only printed.
			resultView.setVisibility(View.INVISIBLE);
			overlayView.setVisibility(View.VISIBLE);
			scanMsg.setVisibility(View.VISIBLE);
			dispositivoTimer.stop();
			try {
				reader.restartCapture();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	protected void abreResultado(BarcodeReaderCallback.BarcodeResult result) {
		this.lastResult = result;

		resultView.setVisibility(View.VISIBLE);
		overlayView.setVisibility(View.INVISIBLE);
		scanMsg.setVisibility(View.GONE);

		String textoLido = result.getText();
		textoLido.getBytes();
		// A null return means the text did not decode, which selects the invalid-device branch
		// below.
		byte[] msg = autorizador.decodificaBase64(textoLido);

		// Invalid case: the title names the error, the body is cleared and six dashes replace the
		// digits. ultimaMensagem keeps any earlier value and the timer is not started.
		if (msg == null) {
			titleView.setText(getResources().getString(
					R.string.c2d_dispositivo_invalido));
			msgView.setText("");
			otpValue.setText("------");
		} else {
			ultimaMensagem = new byte[msg.length];
			// The copy keeps ultimaMensagem from sharing the array that decodificaBase64 returned.
			System.arraycopy(msg, 0, ultimaMensagem, 0, ultimaMensagem.length);

			try {
				String mensagem = new String(ultimaMensagem, ISO8859_1);
				// Splits on LF or CRLF and re-joins with LF. For example "Banco\r\nValor 10\nConta
				// 1" gives the title "Banco" and the body "Valor 10\nConta 1\n", each line ending
				// in a newline.
				String linhas[] = mensagem.split("\\r?\\n");
				titleView.setText(linhas[0]);
				String texto = "";
				for (int i = 1; i < linhas.length; ++i) {
					texto += linhas[i] + "\n";
				}
				msgView.setText(texto);

				// Because it sits inside the try, an encoding failure also skips the digit
				// computation.
				String digitos = autorizador.autoriza(ultimaMensagem);
				otpValue.setText(digitos);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// The progress resets to zero and the digits are computed before the timer starts, so
			// the first tick finds a filled field.
			timer.setPorcentagem(0.0f);
			atualiza();
			dispositivoTimer.start();
		}
	}

	@Override
	public boolean deslogarAoDormir() {
		return true;
	}

	@Override
	public void atualiza() {
		// Called on each timer tick; it recomputes the digits from the stored message.
		String digitos = autorizador.autoriza(ultimaMensagem);
		otpValue.setText(digitos);
	}

	@Override
	public void progresso(int progresso) {
		// progresso runs on a 0–10000 scale: 2500 becomes 0.25, which OTPTimer draws as a 90°
		// wedge.
		timer.setPorcentagem(progresso / 10000.0f);
	}

	class QRCodePointsCallback implements ResultPointCallback {
		@Override
		public void foundPossibleResultPoint(ResultPoint point) {
			// zxing's float coordinates are truncated, not rounded: (12.7, 40.2) becomes (12, 40).
			Point p = new Point((int) point.getX(), (int) point.getY());
			overlayView.addPossibleResultPoint(p);
		}
	}

}
