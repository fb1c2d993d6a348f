/*
 * Drives a two-pass camera capture of a cheque, front then back, and hands the finished cheque
 * back to the caller as the activity result. Preview frames go to a quad detector. A steady quad
 * starts a countdown that takes a full picture. That picture's corners are mapped from preview to
 * picture coordinates, refined on a border thread and read by the front reader, which also screens
 * back-side pictures before passing them to the back reader. Each result moves the screen through
 * EstadoCaptura via atualizaEstado, and the user confirms or retakes each side, with confirmed
 * images stored through the data source. Worker threads are started in onResume and stopped in
 * onPause, and finishing outside FINAL deletes stored images and sets CAPTURA_FALHOU.
 */
package br.com.elnoza.integrador.account.access.depositocheque.captura;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.account.access.depositocheque.Constantes;
import br.com.elnoza.integrador.account.access.depositocheque.camera.Acceleration;
import br.com.elnoza.integrador.account.access.depositocheque.camera.BasicCameraActivity;
import br.com.elnoza.integrador.account.access.depositocheque.dados.ChequeVO;
import br.com.elnoza.integrador.account.access.depositocheque.dados.DepositoChequeDataSource;
import br.com.elnoza.integrador.account.access.depositocheque.io.BitmapCache;
import br.com.elnoza.integrador.account.access.depositocheque.util.ChequeUtils;
import br.com.elnoza.integrador.account.access.depositocheque.util.PointFUtils;
import br.com.elnoza.integrador.account.access.depositocheque.util.QuadSelector;
import br.com.elnoza.integrador.ui.CustomAlertDialog;
import br.com.elnoza.integrador.utils.Analytics;
import br.com.quatelio.android.camera.CameraConfiguration;
import br.com.quatelio.android.camera.view.CameraSpace;
import br.com.quatelio.android.camera.view.SurfaceViewModo;
import br.com.quatelio.android.debug.MemDebug;
import br.com.quatelio.chequeocr2.ChequeBackHandler;
import br.com.quatelio.chequeocr2.ChequeBackReaderThread;
import br.com.quatelio.chequeocr2.ChequeBackResult;
import br.com.quatelio.chequeocr2.ChequeFrontHandler;
import br.com.quatelio.chequeocr2.ChequeFrontReaderThread;
import br.com.quatelio.chequeocr2.ChequeFrontResult;
import br.com.quatelio.chequeocr2.febraban.FebrabanImageValidation;
import br.com.quatelio.cmc7.CMC7;
import br.com.quatelio.cv.gl.BitmapFactoryGL;
import br.com.quatelio.cv.gl.filter.features.GLQuadRefinerThread;
import br.com.quatelio.cv.imgproc.poly.DetectedPoly;
import br.com.quatelio.cv.imgproc.poly.QuadDetectorThread;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Reponsável pela captura da imagem.
 */
public class CameraChequeActivity extends BasicCameraActivity {

    /**
     * Result code set when the activity finishes before the back side is saved; its value equals
     * Activity.RESULT_CANCELED.
     */
    public static final int CAPTURA_FALHOU = 0;

    private static final String LOG_TAG = CameraChequeActivity.class.getSimpleName();

    //region Componentes visuais
    private FrameLayout preview;
    private LinearLayout progressFeedback;
    private ProgressBar progressCircle;
    private TextView progressText;
    private ImageButton btFoto;
    private RelativeLayout btContinar;
    private LinearLayout btCancelar;
    private TextView tvRodate;
    private TextView tvTitleDC;
    private ContourView mContourView;
    private ImageView imageView;
    //endregion

    //region variaveis de estado da aplicação
    LadoCheque ladoCheque = LadoCheque.FRENTE;
    /**
     * Current screen state, assigned only in onCreate and atualizaEstado; onResume reads it to
     * restore the views and onPause reads it to decide whether finishing counts as a failed
     * capture.
     */
    EstadoCaptura estadoCaptura = EstadoCaptura.INICIAL;
    /**
     * Bitmap owned by setImagemBuffer, which recycles the old one on replacement; onPause also
     * recycles it when the activity is finishing.
     */
    private Bitmap imagemBuffer;
    /**
     * Built with this activity as its context; stores and deletes cheque images and looks up
     * cheques by CMC7.
     */
    private DepositoChequeDataSource dataSource = new DepositoChequeDataSource(this);
    //endregion

    //region instancias de objetos não visuais
    private ChequeVO cheque;
    /**
     * Last accepted front read, holding the rectified bitmap and binarized bytes that
     * OnClickSalvar stores; cleared after saving, retaking or cancelling.
     */
    private ChequeFrontResult chequeFrontResult;
    /**
     * Same for the back side, set only when back validation passes.
     */
    private ChequeBackResult chequeBackResult;

    /**
     * Each handler is built together with its reader thread and dropped when that thread stops.
     */
    private ChequeFrontHandler mChequeFrontReaderHandler;
    private ChequeBackHandler mChequeBackReaderHandler;
    private ChequeFrontReaderThread mChequeFrontReaderThread;
    private ChequeBackReaderThread mChequeBackReaderThread;
    private GLQuadRefinerThread mBorderRefinerThread;

    private QuadDetectorThread mDetectorThread;
    //endregion

    private float mDpi = Constantes.DPI;
    /**
     * Null until configureFocusMode first runs; afterwards the mode restored when a countdown has
     * switched the camera to auto focus.
     */
    private String mPreferredFocusMode = null;
    /**
     * Consecutive detections without a usable quad tolerated before the error dialog; because the
     * check is counter > 50, the dialog appears on the 51st miss.
     */
    private final int MaxErrorDetectQuad = 50;
    /**
     * Consecutive misses, reset to zero on any usable quad and right after the dialog is shown.
     */
    private int detectCounter = 0;
    /**
     * When false, preview frames are not sent to the detector and no countdown can start; enableUI
     * is its only writer.
     */
    private boolean mDetectorEnabled = true;
    /**
     * Copy of the quads from the latest detector callback, replaced on each callback.
     */
    private List<DetectedPoly> mDetectedQuads = new ArrayList<>();
    /**
     * Full-resolution decoded picture; the same Bitmap is posted to the border refiner and the
     * readers, and is recycled by the confirm and retake buttons.
     */
    private Bitmap mCapturedImage;
    /**
     * Cheque corners in picture coordinates, first mapped from the preview quad, then overwritten
     * with the refined corners; readers receive copies.
     */
    private PointF[] mPicturePoints = new PointF[4];

    /**
     * Smoothed best quad taken at shutter time, in preview coordinates.
     */
    private DetectedPoly mBestQuad;

    /**
     * Non-null only while a countdown runs, which keeps startPictureCountdown from starting a
     * second one.
     */
    private PictureCountdown mCountdown = null;
    /**
     * When true, onResume calls readImage after all worker threads have started and then clears
     * the flag.
     */
    private boolean mReadImageOnResume = false;


    /**
     * Screen states: live video, taking the picture, reading it, then reviewing it in
     * AGUARDANDO_PONTOS; rejected reads go back to EXIBINDO_VIDEO and saving the back ends in
     * FINAL.
     */
    public enum EstadoCaptura {
        INICIAL,
        EXIBINDO_VIDEO,
        CAPTURANDO_FOTO,
        AGUARDANDO_PONTOS,
        LENDO_CMC7,
        FINAL
    }

    /**
     * Side being captured; it becomes VERSO only after the front is saved and is never set back to
     * FRENTE.
     */
    public enum LadoCheque {
        FRENTE,
        VERSO
    }

    /***
     * Cria referência a objetos para interface.
     */
    private void getObjetosInterface() {
        progressFeedback = (LinearLayout) findViewById(R.id.progress_feedback);
        progressCircle = (ProgressBar) findViewById(R.id.progress_circle);
        progressText = (TextView) findViewById(R.id.progress_text);
        btFoto = (ImageButton) findViewById(R.id.btFoto);
        btCancelar = (LinearLayout) findViewById(R.id.btCancelar);
        btContinar = (RelativeLayout) findViewById(R.id.btContinuar);
        tvRodate = (TextView) findViewById(R.id.botton_text);
        tvTitleDC = (TextView) findViewById(R.id.tvCCTitle);
        imageView = (ImageView) findViewById(R.id.image_detected);
        preview = (FrameLayout) findViewById(R.id.camera_preview);

        // Each factory method returns a new anonymous listener, so each button gets its own
        // callback.
        btCancelar.setOnClickListener(OnClickCancelar());
        btContinar.setOnClickListener(OnClickSalvar());
        btFoto.setOnClickListener(OnClickNewFoto());

    }

    /***
     * Seta a instância do objeto "ImagemBuffer" com uma imagem.
     *
     * @param imagem - Imagem.
     */
    private void setImagemBuffer(Bitmap imagem) {
        // Passing the same Bitmap again keeps it instead of recycling it; passing null releases
        // the current buffer.
        if ((imagemBuffer != null) && (imagem != imagemBuffer))
            imagemBuffer.recycle();

        imagemBuffer = imagem;
        System.gc();
    }

    /***
     * Atualiza o estado da captura de imagem do cheque.
     *
     * @param estadoCaptura - Estado da captura.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void atualizaEstado(EstadoCaptura estadoCaptura) {
        // The field is set before the views change, so it holds the requested state even for
        // FINAL, which touches no views.
        this.estadoCaptura = estadoCaptura;
        switch (this.estadoCaptura) {
            case EXIBINDO_VIDEO:
                if (ladoCheque == LadoCheque.FRENTE) {
                    tvRodate.setText(getString(R.string.label_cheque_button_msg));
                    tvTitleDC.setText(getString(R.string.foto_frente_titulo));
                    Analytics.trackScreen("Deposito_Em_Cheque", "Fotografar_Frente");
                } else {
                    tvRodate.setText(getString(R.string.label_cheque_button_msg));
                    tvTitleDC.setText(getString(R.string.foto_verso_titulo));
                    Analytics.trackScreen("Deposito_Em_Cheque", "Fotografar_Verso");
                }

                // The title is pinned to the right edge only in live video; the other cases remove
                // this rule by passing 0 as the anchor.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)tvTitleDC.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                tvTitleDC.setLayoutParams(params);

                // Live video hides the review image, the photo button and continue, and shows
                // cancel, the preview and its contour overlay.
                progressFeedback.setVisibility(View.GONE);
                btContinar.setVisibility(View.GONE);
                btCancelar.setVisibility(View.VISIBLE);
                mContourView.setVisibility(View.VISIBLE);
                preview.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
                btFoto.setVisibility(View.GONE);
                break;
            case CAPTURANDO_FOTO:
                // During capture every button is hidden, so the user cannot confirm, retake or
                // cancel mid-picture, while the preview stays visible.
                progressFeedback.setVisibility(View.VISIBLE);
                progressText.setText(R.string.capturando_imagem);
                btFoto.setVisibility(View.GONE);
                btContinar.setVisibility(View.GONE);
                btCancelar.setVisibility(View.GONE);

                // params is declared in the EXIBINDO_VIDEO case, and its initializer runs only
                // there, so each later case must assign it before use.
                params = (RelativeLayout.LayoutParams) tvTitleDC.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                tvTitleDC.setLayoutParams(params);
                break;
            case AGUARDANDO_PONTOS:

                // Review mode: the binarized image replaces the preview, and the photo button
                // becomes a retake button beside continue and cancel.
                tvRodate.setText(getString(R.string.verificar_cheque));
                tvTitleDC.setText(getString(R.string.verificar_cheque_titulo));

                progressFeedback.setVisibility(View.GONE);
                btFoto.setVisibility(View.VISIBLE);
                btFoto.setImageResource(R.mipmap.nova_foto);
                btFoto.setContentDescription("Nova Foto");
                btFoto.setVisibility(View.VISIBLE);
                mContourView.setVisibility(View.GONE);
                preview.setVisibility(View.GONE);
                btCancelar.setVisibility(View.VISIBLE);
                btContinar.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.VISIBLE);

                params = (RelativeLayout.LayoutParams)tvTitleDC.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                tvTitleDC.setLayoutParams(params);

                break;
            case LENDO_CMC7:
                // Same locked buttons as CAPTURANDO_FOTO but with the recognition message; title
                // alignment is left as it was.
                progressFeedback.setVisibility(View.VISIBLE);
                progressText.setText(R.string.reconhecendo_cheque);
                btFoto.setVisibility(View.GONE);
                btContinar.setVisibility(View.GONE);
                btCancelar.setVisibility(View.GONE);
                break;
            // FINAL only records the state so onPause sees a completed capture.
            case FINAL:
                break;
        }
    }

    //region Sobreescrita de métodos

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deposito_cheque_camera_cheque);

        createPreview(R.id.camera_preview);
        getObjetosInterface();

        Window window = getWindow();
        // The screen stays on during capture and the window is fullscreen.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        cheque = new ChequeVO();
        // A new cheque starts unsent, with -1 marking each image id as not yet stored;
        // OnClickSalvar replaces them with ids returned by the data source.
        cheque.setStatus(ChequeVO.ChequeEstado.NAOENVIADO);
        cheque.setIdImagemFrente(-1);
        cheque.setIdImagemFrenteBin(-1);
        cheque.setIdImagemVerso(-1);
        cheque.setIdImagemVersoBin(-1);

        estadoCaptura = EstadoCaptura.INICIAL;

        // atualizaEstado and the detector callbacks use mContourView, and onCreate runs before
        // onResume first calls them.
        mContourView = (ContourView) findViewById(R.id.camera_contourview);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A pause stops every worker thread, so a picture still being taken is lost. INICIAL and
        // CAPTURANDO_FOTO therefore fall back to live video with the buffer cleared and detection
        // on. Every other state is applied again so its view visibility is restored.
        if ((estadoCaptura.equals(EstadoCaptura.INICIAL))
                || (estadoCaptura.equals(EstadoCaptura.CAPTURANDO_FOTO))) {
            atualizaEstado(EstadoCaptura.EXIBINDO_VIDEO);
            setImagemBuffer(null);
            enableUI(true);
        } else
            atualizaEstado(estadoCaptura);

        Log.d(LOG_TAG, "Logging memory onResume()");
        Log.d(LOG_TAG, "Bitmaps remaining: " + BitmapCache.count());
        MemDebug.log();

        long time = System.currentTimeMillis();

        try {
            // Both readers start before the refiner and detector. Only the front reader can throw
            // here, and then none of the other workers start.
            startChequeFrontReaderThread();
            startChequeBackReaderThread();
        } catch (IOException e) {
            Log.e(LOG_TAG, "Tesseract failed to load", e);
            showToast(R.string.camera_error_tesseract_init);

            // The stop methods return at once for any reader that was never created.
            stopChequeBackReaderThread();
            stopChequeFrontReaderThread();

            // finish leads to onPause, which marks the capture as failed; the return keeps the
            // refiner and detector from starting.
            finish();

            return;
        }

        startBorderRefinerThread();
        startQuadDetectorThread();

        if (mReadImageOnResume) {
            readImage();
            mReadImageOnResume = false;
        }

        time = System.currentTimeMillis() - time;
        Log.i(LOG_TAG, "Time spent onResume(): " + time);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Finishing outside FINAL covers cancel, back and a reader that failed to load: images
        // stored for this cheque are deleted and the result is set to CAPTURA_FALHOU.
        if (isFinishing()) {
            if (!estadoCaptura.equals(EstadoCaptura.FINAL)) {
                limpaImagens();
                setResult(CAPTURA_FALHOU);
            }

            if (imagemBuffer != null) {
                imagemBuffer.recycle();
            }
        }

        // Workers stop on every pause, not only when finishing, and onResume creates all of them
        // anew; the countdown is stopped first.
        stopPictureCountdown();
        stopQuadDetectorThread();
        stopBorderRefinerThread();
        stopChequeFrontReaderThread();
        stopChequeBackReaderThread();
    }

    @Override
    public void onBackPressed() {
        // Back goes straight to finish, so it takes the same onPause path as cancel.
        finish();
    }

    //endregion

    //region Eventos de menu

    /***
     * Executa a limpeza de imagens adicionadas para cancelamento ou rejeição do cheque.
     */
    private void limpaImagens() {
        // With no cheque there is nothing to delete.
        if (cheque != null)
            dataSource.deleteImagensCheque(cheque);
    }

    /***
     * Método invocado quando o usuário clica no botão cancelar da interface.
     *
     * @return View.OnClickListener - Callback para ser executado pela classe manipulador de eventos.
     */
    private View.OnClickListener OnClickCancelar() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After the references are dropped, finish runs onPause, which deletes stored
                // images because the state is not FINAL.
                mCapturedImage = null;
                chequeFrontResult = null;
                chequeBackResult = null;
                System.gc();

                finish();
            }
        };
    }

    /***
     * Método invocado quando o usuário clica no botão nova foto da interface.
     *
     * @return View.OnClickListener - Callback para ser executado pela classe manipulador de eventos.
     */
    private View.OnClickListener OnClickNewFoto() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((BitmapDrawable) imageView.getDrawable()).getBitmap().recycle();
                // atualizaEstado makes this button visible only in AGUARDANDO_PONTOS, where the
                // displayed binarized bitmap and mCapturedImage are both set.
                mCapturedImage.recycle();

                mCapturedImage = null;
                chequeFrontResult = null;
                chequeBackResult = null;

                System.gc();

                // Both branches return to live video for the same side, so a retake never changes
                // ladoCheque.
                if (ladoCheque == LadoCheque.FRENTE) {
                    atualizaEstado(EstadoCaptura.EXIBINDO_VIDEO);
                    enableUI(true);
                } else {
                    atualizaEstado(EstadoCaptura.EXIBINDO_VIDEO);
                    enableUI(true);
                }
            }
        };
    }

    /***
     * Método invocado quando o usuário clica no botão salvar da interface.
     *
     * @return View.OnClickListener - Callback para ser executado pela classe manipulador de eventos.
     */
    private View.OnClickListener OnClickSalvar() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The captured picture and the displayed binarized bitmap are recycled first; what
                // is stored below comes from the reader result's rectified bitmap and binarized
                // bytes.
                mCapturedImage.recycle();

                ((BitmapDrawable) imageView.getDrawable()).getBitmap().recycle();

                // Front side: store both images, build a preview thumbnail, then switch to
                // capturing the back.
                if (ladoCheque == LadoCheque.FRENTE) {
                    // The rectified image is stored as JPEG at quality 50 and the binarized bytes
                    // as they are; each createImagem call returns the id saved on the cheque.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    chequeFrontResult
                            .outputImages
                            .rectifiedBitmap
                            .compress(Bitmap.CompressFormat.JPEG, 50, baos);
                    long idImage = dataSource.createImagem(baos.toByteArray());
                    cheque.setIdImagemFrente(idImage);

                    idImage = dataSource.
                            createImagem(chequeFrontResult
                                    .outputImages.binarizedBytes);

                    cheque.setIdImagemFrenteBin(idImage);

                    // The thumbnail is 70 pixels high with the width scaled to keep the aspect
                    // ratio; for example, a 1600x700 rectified image gives scale 10 and a 160x70
                    // thumbnail.
                    float scale = chequeFrontResult.outputImages.rectifiedBitmap.getHeight() / 70f;
                    int width = Math.round(chequeFrontResult.outputImages.rectifiedBitmap.getWidth() / scale);

                    Bitmap thumbnail = Bitmap.createScaledBitmap(
                            chequeFrontResult.outputImages.rectifiedBitmap, width, 70, true);

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // The thumbnail is kept as PNG bytes on the cheque itself rather than through
                    // the data source, and the scaled Bitmap is recycled once encoded.
                    thumbnail.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] byteArray = stream.toByteArray();

                    thumbnail.recycle();

                    cheque.setBytesImagemPreview(byteArray);

                    chequeFrontResult = null;

                    mCapturedImage = null;
                    System.gc();

                    // From here on, reads go through the back-side branch of the front handler,
                    // and atualizaEstado shows the back title.
                    ladoCheque = LadoCheque.VERSO;

                    atualizaEstado(EstadoCaptura.EXIBINDO_VIDEO);
                    enableUI(true);

                } else {
                    // FINAL is set before finish so onPause keeps the stored images and does not
                    // replace RESULT_OK with CAPTURA_FALHOU.
                    atualizaEstado(EstadoCaptura.FINAL);

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    chequeBackResult
                            .outputImages
                            .rectifiedBitmap
                            .compress(Bitmap.CompressFormat.JPEG, 50, baos);
                    long idImage = dataSource.createImagem(baos.toByteArray());
                    cheque.setIdImagemVerso(idImage);

                    idImage = dataSource
                            .createImagem(chequeBackResult
                                    .outputImages.binarizedBytes);

                    cheque.setIdImagemVersoBin(idImage);

                    chequeBackResult = null;

                    mCapturedImage = null;

                    // The capture date is taken when the back side is saved.
                    Date date = new Date();
                    cheque.setDataCaptura(date);

                    // The whole cheque, with image ids, preview bytes and CMC7, goes into the
                    // result as a Serializable extra under the key Cheque.
                    Bundle b = new Bundle();
                    b.putSerializable("Cheque", cheque);
                    Intent i = new Intent();
                    i.putExtras(b);

                    setResult(RESULT_OK, i);

                    finish();
                }
            }

        };
    }
    //endregion

    /***
     * Exibe uma mensagem de erro na tela.
     *
     * @param titulo - Título da mensagem.
     * @param mensagem - Mensagem a ser exibida.
     */
    private void mostraErro(String titulo, String mensagem) {
        // The OK button calls enableUI(true), which is what resumes detection and the preview
        // after reader errors, because those callers only reset the state.
        CustomAlertDialog mAlertDialog = new CustomAlertDialog(this);

        mAlertDialog.setTitle(titulo);
        mAlertDialog.setMessage(mensagem);
        mAlertDialog.setPositiveButton(R.string.dialog_retificacao_reg_invalida_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        enableUI(true);
                    }
                });
        mAlertDialog.show();

        Analytics.trackScreen("Deposito_Em_Cheque", "Tela_Erro");
    }

    /***
     * Exibe uma mensagem de erro na tela.
     *
     * @param idTitulo - ID do texto para ser usado como título.
     * @param idMensagem - ID do texto de mensagem a ser exibida.
     */
    private void mostraErro(int idTitulo, int idMensagem) {
        mostraErro(getString(idTitulo), getString(idMensagem));
    }

    /***
     * Mostra texto em um componente "Toast".
     *
     * @param msg - Texto a ser exibido.
     */
    private void mostraInfo(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /***
     * Controla a possibilidade de leitura da câmera do celular.
     *
     * @param value - Valor (true or false).
     */
    private void enableUI(boolean value) {
        Log.d(LOG_TAG, "enableUI(" + value + ")");

        // Disabling stops frames from reaching the detector, blocks new countdowns and has the
        // contour view cover the preview in black; enabling also restarts the camera preview.
        mDetectorEnabled = value;
        mContourView.setShowBlackView(!value);

        if (value) {
            restartPreview();
        }
    }

    //region Controles de sistema
    @Override
    protected void configureFocusMode(Camera camera) {
        Log.i(LOG_TAG, "Configuring focus mode");

        // The first call picks a video focus mode and remembers it.
        if (mPreferredFocusMode == null) {
            mPreferredFocusMode = CameraConfiguration.chooseFocusModeForVideo(camera, true);
        } else {
            // Later calls, such as the one from stopPictureCountdown after the autofocus pass,
            // reapply the remembered mode only when the camera is on a different one.
            String currentFocus = camera.getParameters().getFocusMode();

            if (!mPreferredFocusMode.equals(currentFocus)) {
                CameraConfiguration.setFocusModeIfSupported(camera, mPreferredFocusMode);
            }
        }
    }

    private void startQuadDetectorThread() {
        // A new detector is built on each resume, with a listener that feeds the contour view and
        // the countdown.
        mDetectorThread = new QuadDetectorThread(buildQuadDetectorListener());
        mDetectorThread.start();
    }

    private void stopQuadDetectorThread() {
        // Threads are null when onResume stopped early because the reader failed to load.
        if (mDetectorThread == null) return;
        // release then join waits for the thread to end before the reference is dropped; every
        // worker is stopped the same way.
        mDetectorThread.release();
        joinThread(mDetectorThread);
        mDetectorThread = null;
    }

    private QuadDetectorThread.Listener buildQuadDetectorListener() {
        return new QuadDetectorThread.Listener() {
            @Override
            public void onQuadsDetected(int imageWidth, int imageHeight,
                                        List<DetectedPoly> quads) {
                mDetectedQuads.clear();
                mDetectedQuads.addAll(quads);

                mContourView.setQuads(imageWidth, imageHeight, quads);
                mContourView.invalidate();

                // The contour view's smoothed best quad alone decides whether to count down; the
                // raw list is not checked.
                DetectedPoly poly = mContourView.getBestSmoothedQuad(null, null);
                if (poly != null) {
                    // A usable quad starts or keeps the countdown and resets the miss counter, and
                    // a missing one cancels the countdown.
                    startPictureCountdown();
                    detectCounter = 0;
                } else {
                    stopPictureCountdown();

                    detectCounter++;

                    // Example: after 51 detections in a row without a quad, the counter is 51 >
                    // 50, the dialog shows and counting restarts from zero.
                    if (detectCounter > MaxErrorDetectQuad) {
                        detectCounter = 0;
                        mostraErro(R.string.dialog_tit_erro, R.string.erro_deposito_cheque_quaddetect);
                    } else {
                        Log.d(LOG_TAG, "Counter: (" + detectCounter + ")");
                    }
                }
            }
        };
    }

    private void startBorderRefinerThread() {
        // The refiner reports through BorderListener, which continues with readImage.
        mBorderRefinerThread = new GLQuadRefinerThread(new BorderListener());
        mBorderRefinerThread.start();
    }

    private void stopBorderRefinerThread() {
        if (mBorderRefinerThread == null) return;
        mBorderRefinerThread.release();
        joinThread(mBorderRefinerThread);
        mBorderRefinerThread = null;
    }

    private void startPictureCountdown() {
        // No countdown starts while detection is disabled or while one is already running.
        if (mDetectorEnabled && mCountdown == null) {
            Log.i(LOG_TAG, "Starting countdown");

            mCountdown = new PictureCountdown() {
                @Override
                protected void onCountdownEnded() {
                    // Detection is disabled before the shutter, so startPictureCountdown refuses
                    // new countdowns during capture; the field is cleared last.
                    enableUI(false);
                    takePictureNow();
                    mCountdown = null;
                }
            };
            mContourView.setCountdown(mCountdown);
            mCountdown.start();
            if (mCamera != null) {
                // Auto focus runs alongside the countdown; a failed focus is retried once and then
                // only logged, and the picture is taken either way.
                switchFocusToAuto();
                mCamera.autoFocus(new Camera.AutoFocusCallback() {
                    private int retryCount = 0;

                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        if (!success) {
                            if (retryCount < 1) {
                                retryCount++;
                                camera.autoFocus(this);
                                Log.i(LOG_TAG, "Trying again");
                            } else {
                                Log.w(LOG_TAG, "Failed to focus properly");
                            }
                        } else {
                            Log.i(LOG_TAG, "Focused!");
                        }
                    }
                });
            }
        }
    }

    private void stopPictureCountdown() {
        if (mCountdown != null) {
            Log.i(LOG_TAG, "Stopping countdown");

            // Stopping also removes the countdown from the overlay and restores the remembered
            // focus mode in place of auto.
            mCountdown.stop();
            mCountdown = null;
            mContourView.setCountdown(null);

            if (mCamera != null) {
                configureFocusMode(mCamera);
            }
        }
    }

    @Override
    protected void onCameraHasMoved(Acceleration acceleration) {
        // Movement cancels a running countdown; the next detection with a usable quad starts a new
        // one.
        stopPictureCountdown();
    }

    @Override
    protected void onAccelerationChanged(Acceleration acceleration) {
    }

    private void startChequeFrontReaderThread() throws IOException {

        // The front reader handles both sides: on the front it validates the image and CMC7, and
        // on the back it only screens the picture before passing it to the back reader.
        mChequeFrontReaderHandler = new ChequeFrontHandler() {

            private long mTimestamp;

            @Override
            protected void onStarted(ChequeFrontResult result) {
                // Start time of the read, used to log the reading time in onFinished.
                mTimestamp = System.currentTimeMillis();
            }

            @Override
            protected void onRetry(ChequeFrontResult result) {
                Log.d(LOG_TAG, "Retrying... Text: " + result.text);
            }

            @Override
            protected void onFinished(ChequeFrontResult result) {
                long time = System.currentTimeMillis() - mTimestamp;
                Log.i(LOG_TAG, "Time spent to read image: " + time + " ms");
                Log.i(LOG_TAG, "Text: " + result.text);

                if(ladoCheque == LadoCheque.FRENTE) {

                    if(result != null && result.cmc7 != null) {
                        CMC7 cmc7 = result.cmc7;

                        // Image checks come before CMC7 checks: size is reported first, then
                        // background darkness, then any other image failure.
                        FebrabanImageValidation v =
                                (FebrabanImageValidation) result.getValidation();

                        if (!v.isValid()) {

                            if (!v.isSizeValid()) {
                                mostraErro(R.string.dialog_tit_erro, R.string.erro_febraban_tamanho);
                                atualizaEstado(EstadoCaptura.EXIBINDO_VIDEO);
                                System.gc();
                            } else if(!v.isDarknessValid()) {
                                mostraErro(R.string.dialog_tit_erro, R.string.erro_febraban_fundo);
                                atualizaEstado(EstadoCaptura.EXIBINDO_VIDEO);
                                System.gc();
                            } else {
                                mostraErro(R.string.dialog_tit_erro, R.string.erro_febraban_imagem);
                                atualizaEstado(EstadoCaptura.EXIBINDO_VIDEO);
                                System.gc();
                            }
                        } else {
                            // Only a valid CMC7 that matches no stored cheque is accepted; the OCR
                            // code fills both CMC7 fields, and the result goes to review.
                            if (cmc7.valido()) {
                                // The CMC7 text is the duplicate key, so a cheque already stored
                                // with the same code is rejected.
                                ChequeVO chequeAux = dataSource.getChequeByCmc7(cmc7.toString());
                                if (chequeAux == null) {
                                    cheque.setCmc7OCR(cmc7);
                                    cheque.setCmc7Usuario(cmc7);

                                    chequeFrontResult = result;
                                    imageView.setImageBitmap(result.outputImages.binarizedBitmap);
                                    atualizaEstado(EstadoCaptura.AGUARDANDO_PONTOS);

                                } else {
                                    // CMC7-based rejections delete images already stored for this
                                    // cheque, while the image-quality rejections above keep them.
                                    limpaImagens();
                                    mostraErro(
                                            R.string.dialog_tit_erro,
                                            R.string.erro_cheque_duplicado);
                                    atualizaEstado(EstadoCaptura.EXIBINDO_VIDEO);
                                }
                            } else {
                                limpaImagens();
                                mostraErro(R.string.dialog_tit_erro, R.string.erro_leitura);
                                atualizaEstado(EstadoCaptura.EXIBINDO_VIDEO);
                            }
                        }
                    } else {
                        // A missing result or CMC7 on the front is reported as a read error.
                        mostraErro(R.string.dialog_tit_erro, R.string.erro_leitura);

                        atualizaEstado(EstadoCaptura.EXIBINDO_VIDEO);
                    }
                } else {
                    // On the back, a recognised CMC7 line rejects the picture with the back-side
                    // error; only a picture without one goes on to the back reader.
                    if(result.cmc7 != null) {
                        mostraErro(R.string.dialog_tit_erro, R.string.erro_leitura_verso);
                        atualizaEstado(EstadoCaptura.EXIBINDO_VIDEO);
                    } else {
                        // The back reader gets its own copy of the corners and the same captured
                        // Bitmap; if it refuses the post, detection is re-enabled.
                        PointF[] picPoints = new PointF[4];
                        PointFUtils.copy(mPicturePoints, picPoints);

                        boolean ok = mChequeBackReaderThread
                                .post("my_id", mCapturedImage, picPoints);
                        if(!ok)
                            enableUI(true);
                    }
                }
            }

            @Override
            protected void onOutOfMemory(ChequeFrontResult result) {
                // Running out of memory while reading is reported like an invalid image and
                // returns to live video.
                mostraErro(R.string.dialog_tit_erro, R.string.erro_febraban_imagem);
                atualizaEstado(EstadoCaptura.EXIBINDO_VIDEO);
                System.gc();
            }
        };

        mChequeFrontReaderThread = ChequeUtils.createFrontReader(
                this, mDpi, mChequeFrontReaderHandler, false
        );
        mChequeFrontReaderThread.start();
    }

    private void stopChequeFrontReaderThread() {
        if (mChequeFrontReaderThread == null) return;
        mChequeFrontReaderThread.release();
        joinThread(mChequeFrontReaderThread);
        mChequeFrontReaderThread = null;
        // The handler is dropped with its thread, so the next start builds both anew.
        mChequeFrontReaderHandler = null;
    }

    private void startChequeBackReaderThread() {
        mChequeBackReaderHandler = new ChequeBackHandler() {

            @Override
            protected void onFinished(ChequeBackResult result) {

                // Any failed back validation shows the generic image error; darkness is only
                // logged.
                if(!result.validation.isValid()) {
                    FebrabanImageValidation v = (FebrabanImageValidation)result.validation;
                    Log.d(LOG_TAG,"Darkness:" + String.valueOf(v.getDarkness()));
                    Log.d(LOG_TAG, "isDarkness:" + String.valueOf(v.isDarknessValid()));
                    mostraErro(R.string.dialog_tit_erro, R.string.erro_febraban_imagem);
                    atualizaEstado(EstadoCaptura.EXIBINDO_VIDEO);
                } else {
                    // A valid back result goes to review, and OnClickSalvar later stores its
                    // images.
                    chequeBackResult = result;
                    imageView.setImageBitmap(result.outputImages.binarizedBitmap);
                    atualizaEstado(EstadoCaptura.AGUARDANDO_PONTOS);
                }
            }

            @Override
            protected void onOutOfMemory(ChequeBackResult result) {
                mostraErro(R.string.dialog_tit_erro, R.string.erro_febraban_imagem);
                atualizaEstado(EstadoCaptura.EXIBINDO_VIDEO);
                System.gc();
            }
        };

        mChequeBackReaderThread = ChequeUtils.createBackReader(
                this, mDpi, mChequeBackReaderHandler);
        mChequeBackReaderThread.start();
    }

    private void stopChequeBackReaderThread() {
        if (mChequeBackReaderThread == null) return;
        mChequeBackReaderThread.release();
        joinThread(mChequeBackReaderThread);
        mChequeBackReaderThread = null;
        mChequeBackReaderHandler = null;
    }

    @Override
    protected void startPreviewCallback(Camera camera) {
        // Buffers are allocated before the buffered callback is installed; onPreviewFrame returns
        // each buffer to the camera after use.
        createPreviewBuffers(camera);
        camera.setPreviewCallbackWithBuffer(mCameraPreviewCallback);
    }

    @Override
    protected void stopPreviewCallback(Camera camera) {
        // Removes both the one-shot and the regular preview callback.
        camera.setOneShotPreviewCallback(null);
        camera.setPreviewCallback(null);
    }

    private void takePictureNow() {

        // The smoothed quad at shutter time is kept in mBestQuad, which transformPoints maps once
        // the picture arrives.
        mBestQuad = mContourView.getBestSmoothedQuad(null, null);

        Log.i(LOG_TAG, "Taking picture...");
        try {
            // The state changes before takePicture so the progress view is up during capture; if
            // the camera throws, detection is re-enabled.
            atualizaEstado(EstadoCaptura.CAPTURANDO_FOTO);
            mCamera.takePicture(mShutterCallback, null, mPictureCallback);
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "Failed to take picture", e);
            enableUI(true);
        }
    }

    private boolean transformPoints() {
        Point previewSize = new Point();
        PointF[] previewPoints = new PointF[4];
        PointF[] picturePoints = new PointF[4];
        boolean found;

        // Without a quad there are no corners to map, and the method returns false with
        // mPicturePoints untouched.
        if (mBestQuad != null) {
            // previewSize receives the size of the frame the quad was detected in.
            QuadSelector.convertQuadToPointF(mBestQuad, previewPoints, previewSize);

            CameraSpace space = new CameraSpace();
            // CameraSpace relates three sizes: the picture, the preview frame the quad came from
            // and the on-screen preview view, scaled FIT_XY.
            space.init(
                            mCapturedImage.getWidth(),
                            mCapturedImage.getHeight(),
                            previewSize.x,
                            previewSize.y,
                            mPreview.getWidth(),
                            mPreview.getHeight(),
                            SurfaceViewModo.FIT_XY
                    );

            for (int i = 0, c = 4; i < c; i++) {
                picturePoints[i] = space.preview2foto(previewPoints[i]);
            }

            // mPicturePoints is replaced only after all four corners are mapped.
            PointFUtils.copy(picturePoints, mPicturePoints);
            found = true;
        } else {
            found = false;
        }

        return found;
    }

    private void proccessImage() {
        Log.i(LOG_TAG, "Processing new picture...");
        // Detection stays off while the picture is processed; each failure path below turns it
        // back on.
        enableUI(false);

        if (transformPoints()) {
            refineBorders();
        } else {
            // With no quad the picture is dropped, and live detection resumes with a toast.
            mCapturedImage = null;
            enableUI(true);
            showToast("Quadrilátero não encontrado.");
        }
    }

    private void refineBorders() {
        boolean ok = false;

        // A refiner that is missing or refuses the post sends the user back to detection with a
        // busy toast.
        if (mBorderRefinerThread != null) {
            ok = mBorderRefinerThread.post(mCapturedImage, mPicturePoints);
        }
        if (!ok) {
            enableUI(true);
            showToast("Ocupado....");
        }
    }

    private void readImage() {
        // The reader gets a copy, so later writes to mPicturePoints do not change a read in
        // progress.
        PointF[] picPoints = new PointF[4];
        PointFUtils.copy(mPicturePoints, picPoints);

        // The front reader handles this read for both sides; its onFinished branches on
        // ladoCheque.
        atualizaEstado(EstadoCaptura.LENDO_CMC7);
        boolean ok = mChequeFrontReaderThread.post("my_id", mCapturedImage, picPoints);
        if (!ok)
            enableUI(true);
    }
    //endregion

    //region Classes anônimas
    private Camera.PreviewCallback mCameraPreviewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // While detection is off, frames are skipped but still returned to the camera; without
            // addCallbackBuffer the buffered preview would run out of buffers and stop delivering
            // frames.
            if (mDetectorEnabled) {
                // The preview size and format are read from the camera for each frame and posted
                // with the data.
                Camera.Size s = camera.getParameters().getPreviewSize();
                int format = camera.getParameters().getPreviewFormat();
                mDetectorThread.post(data, s.width, s.height, format);
            }

            camera.addCallbackBuffer(data);
        }
    };

    private Camera.ShutterCallback mShutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
            Log.i(LOG_TAG, "onShutter()");
        }
    };

    private Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            Log.i(LOG_TAG, "onPictureTaken()");

            Bitmap bitmap;

            try {
                // A decode failure shows a toast and goes back to live video, and mCapturedImage is
                // left unchanged.
                bitmap = BitmapFactoryGL.decodePicture(data, camera);
            } catch (OutOfMemoryError e) {
                Log.w(LOG_TAG, "Insufficient memory to allocate picture into a Bitmap", e);
                showToast(R.string.camera_reader_memory);
                atualizaEstado(EstadoCaptura.EXIBINDO_VIDEO);
                enableUI(true);

                return;
            } catch (IOException e) {
                Log.w(LOG_TAG, "Failed to decode bitmap", e);
                showToast(R.string.camera_reader_invalid_bitmap);
                atualizaEstado(EstadoCaptura.EXIBINDO_VIDEO);
                enableUI(true);

                return;
            }

            // Only a successfully decoded picture replaces mCapturedImage and starts processing.
            mCapturedImage = bitmap;
            proccessImage();
        }
    };

    private class BorderListener implements GLQuadRefinerThread.Listener {
        @Override
        public void onBordersRefined(PointF[] original, PointF[] refined) {
            // The refined corners replace the mapped ones before reading; the original corners are
            // not used.
            PointFUtils.copy(refined, mPicturePoints);
            readImage();
        }
    }
    //endregion

    private static void joinThread(Thread thread) {
        try {
            // An interrupted join is logged and not rethrown, so the caller drops the thread
            // reference without waiting further.
            thread.join();
        } catch (InterruptedException e) {
            Log.w(LOG_TAG, "Thread.join failed", e);
        }
    }
}
