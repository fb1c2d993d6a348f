package br.com.quatelio.android.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.hardware.Camera;
import android.os.Build;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * A manager da câmera.
 * Configura a câmera, e a deixa preparada pra iniciar o preview e/ou tirar uma foto.
 */
@Deprecated
public class CameraManager {

    /**
     * Same values as FocusHelper.AUTOFOCUS_*, which is what temAutofoco returns.
     */
    public static final int AUTOFOCO_DESCONHECIDO = -1;
    public static final int AUTOFOCO_NAO = 0;
    public static final int AUTOFOCO_SIM = 1;

    /**
     * Process-wide instance; get() returns null until init() has run.
     */
    private static CameraManager cameraManager;
    private Camera camera;
    private boolean previewing;
    private SurfaceHolder currentHolder;
    private final boolean useOneShotPreviewCallback;
    private Point screenResolution;
    private Point previewResolution;
    private Point photoResolution;
    private boolean disponivel;
    private Context context;
    private int previewFormat;
    private String previewFormatString;
    private boolean startPreviewError = false;

    /**
     * Inicializa o gerenciador com o Application context
     * @param context
     */
    public static void init(Context context) {
        // Only the first call creates the instance, so the context passed to any later call is
        // ignored.
        if (cameraManager == null) {
            cameraManager = new CameraManager(context);
        }
    }

    /**
     * Recupera a instancia do singleton
     * @return
     */
    public static CameraManager get() {
        return cameraManager;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Blocks cloning so a second instance can't be made.
        throw new CloneNotSupportedException("Singleton instance can't be cloned");
    }

    private CameraManager(Context context) {
        this.context = context;
        previewing = false;
        // SDK_INT must be greater than 3 to be able to set one shot callbacks to the camera
        useOneShotPreviewCallback = CameraUtils.SDK_INT > Build.VERSION_CODES.CUPCAKE;
        //TODO: Extrair para fora
        if(CameraChecker.canCheckCamera(context)){
            // Where the checker can't be used, the default camera is opened and released at once.
            // A RuntimeException from the open means unavailable, and the release frees the camera
            // for open().
            disponivel = CameraChecker.hasCamera(context);
        }else{
            Camera camera = null;
            try {
                camera = Camera.open();
                disponivel = true;
            }catch(RuntimeException e){
                disponivel = false;
            }finally{
                if(camera != null)
                    camera.release();
            }
        }
    }

    /**
     * Recupera a instancia da câmera
     * @return
     */
    public Camera getCamera() {
        return camera;
    }

    /**
     * Recupera a resolução da preview
     * @return
     */
    public Point getPreviewResolution() {
        return previewResolution;
    }

    /**
     * Recupera a resolução da tela
     * @return
     */
    public Point getScreenResolution() {
        return screenResolution;
    }

    /**
     * Recupera a resolução da foto
     * @return
     */
    public Point getPhotoResolution() {
        return photoResolution;
    }

    /**
     * Recupera o angulos de visão da câmera
     * @return
     */
    public PointF getViewAngle() {
        return new PointF(ARUtils.getHVA(camera), ARUtils.getVVA(camera));
    }

    /**
     * Recupera distância focal da lente da camera
     * @return
     */
    public float getFocalLength() {
        // Needs an open camera; camera is null before open() and after close().
        return camera.getParameters().getFocalLength();
    }

    /**
     * Retorna se o callback deve ser one shot ou não
     * One shot é usado em API maior que 3.
     * @return
     */
    public boolean isUseOneShotPreviewCallback() {
        return useOneShotPreviewCallback;
    }

    /**
     * Recupera o formato da câmera.
     * Converter em SurfaceUtil.Formato
     * @return formato da câmera
     */
    public int getPreviewFormat() {
        return previewFormat;
    }

    /**
     * Recupera o formato da câmera em string.
     * Converter com SurfaceUtil.
     * @return formato da câmera
     */
    public String getPreviewFormatString() {
        return previewFormatString;
    }

    /**
     * Recupera se a câmera está disponível
     * @return
     */
    public boolean disponivel() {
        return disponivel;
    }

    /**
     * Recupera se a câmera tem autofoco
     * @return
     */
    public int temAutofoco() {
        return FocusHelper.hasAutofocus(context);
    }

    /**
     * Abre a câmera.
     * Define o tamanho de preview, lê o formato do preview e tenta definir a resolução da foto pra maxima possivel.
     * @param holder
     * @throws IOException
     */
    public void open(SurfaceHolder holder) throws IOException {
        open(holder, null);
    }

    /**
     * Abre a câmera.
     * Define o tamanho de preview, lê o formato do preview e tenta definir a resolução da foto pra maxima possivel.
     * Deixa setar uma resolução minima pra foto.
     * @param holder
     * @param minimumSize
     * @throws IOException
     */
    public void open(SurfaceHolder holder, Point minimumSize) throws IOException {
        // Does nothing if a camera is already open, so a second call with another holder or
        // minimumSize keeps the first setup. Camera.open() returns null on a device without a
        // back-facing camera.
        if (camera == null) {
            camera = Camera.open();
            if (camera == null) throw new IOException("Camera couldn't be opened.");
            boolean configured = false;
            try {
                camera.setPreviewDisplay(holder);
                currentHolder = holder;
                screenResolution = CameraUtils.findScreenResolution(context);
                previewResolution = CameraUtils.configPreviewResolution(camera, context);
                photoResolution = CameraUtils.findPhotoResolution(camera, minimumSize);
                CameraUtils.configFlash(camera);
                String mfg = Build.MANUFACTURER;
                String model = Build.MODEL;
                // These manufacturer and model pairs skip zoom setup; every other device gets
                // configZoom.
                if ((mfg.equalsIgnoreCase("SAMSUNG") && model.contains("GT-S6810"))
                        || (mfg.equalsIgnoreCase("MOTOROLA") && model.equalsIgnoreCase("MZ604"))
                        || (mfg.equalsIgnoreCase("MOTOROLA") && model.equalsIgnoreCase("MB860"))
                        ) {
                } else {
                    CameraUtils.configZoom(camera);
                }
                // Read after the configuration above, so the format reflects the parameters as finally
                // set.
                Camera.Parameters parameters = camera.getParameters();
                previewFormat = parameters.getPreviewFormat();
                previewFormatString = parameters.get("preview-format");
                configured = true;
            } finally {
                if (!configured) {
                    close();
                }
            }
        }
    }

    /**
     * Fecha a camera, liberando o recurso para ser usada em outro lugar
     */
    public void close() {
        if (camera != null) {
            camera.release();
            camera = null;
            currentHolder = null;
            previewing = false;
        }
    }

    /**
     * Houve tentativa de abrir a câmera?
     * @return se a camera não foi usada ainda
     */
    public boolean isClosed() {
        // True both before the first open() and after close().
        return camera == null;
    }

    /**
     * Inicia o preview da câmera.
     * Sinalização se houver algum erro ao iniciar o preview.
     */
    public void startPreview() {
        if (camera != null && !previewing) {
            try {
                camera.startPreview();
                previewing = true;
            } catch (RuntimeException ex) {
                // The reopen-and-retry happens once in the manager's lifetime. startPreviewError
                // is never reset, so later failures leave previewing false without any signal. The
                // recursive startPreview() cannot loop because the flag is already set.
                if (!startPreviewError) {
                    startPreviewError = true;
                    //Reabre a câmera e tenta iniciar o preview mais uma vez
                    SurfaceHolder holder = currentHolder;
                    // The focus mode is captured before close() nulls camera, so it can be
                    // restored after the reopen. The reopen uses no minimumSize, so the photo
                    // resolution is recomputed without one.
                    String focusMode = FocusHelper.getMode(camera);
                    close();
                    try {
                        open(holder);
                        FocusHelper.setFocusMode(camera, focusMode);
                        startPreview();
                    } catch (IOException e) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Pára o preview da câmera.
     * Cancelar operações de callback e desabilita o preview.
     */
    public void stopPreview() {
        if (camera != null && previewing) {
            // Both callback kinds are detached before stopping, so none set through read() stays
            // registered.
            cleanCallbacks();
            camera.stopPreview();
            previewing = false;
        }
    }

    /**
     * Tira uma foto e chama o callback quando a foto estiver pronta.
     * @param jpgCallback
     */
    public void takePicture(Camera.PictureCallback jpgCallback) {
        if (camera != null) {
            camera.takePicture(null, null, jpgCallback);
            // The preview stops once a picture is taken, so startPreview() must be called again to
            // resume.
            previewing = false;
        }
    }

    /**
     * Forçar a câmera a se focar quando estiver no modo Continuous
     * @param callback
     */
    public void autoFocus(Camera.AutoFocusCallback callback) {
        // Cancels a pending focus only on model E10a.
        FocusHelper.cancelAutoFocusIfNeeded(camera);
        try {
            // A failing autoFocus is ignored, and then callback is never invoked.
            camera.autoFocus(callback);
        } catch (RuntimeException e) {
            //Do nothing. Example: java.lang.RuntimeException: Autofocus failed
        }
    }

    /**
     * Distancia de foco.
     * Funciona apenas em alguns aparelhos com a opção de foco continuo.
     * Captura a distância de foco das bordas das ultimas fotos.
     * @return distancia de foco.
     */
    public String getFocusDistances() {
        Camera.Parameters params = camera.getParameters();

        // Raw camera parameter string; null when the device does not report it.
        return params.get("focus-distances");
    }

    /**
     * Define qual a preview callback será usado para capturas frames da câmera.
     * Um callback one shot deve ser para API levels superiores que 3.
     * @param previewCallback
     */
    public void read(Camera.PreviewCallback previewCallback) {
        // Has no effect unless the preview is running. A one-shot callback delivers a single
        // frame, so read() must be called again for each frame.
        if (camera != null && previewing) {
            if (useOneShotPreviewCallback) {
                camera.setOneShotPreviewCallback(previewCallback);
            } else {
                camera.setPreviewCallback(previewCallback);
            }
        }
    }

    /**
     * Limpa os callbacks da preview. (Callback de frame)
     */
    public void cleanCallbacks() {
        if (camera != null) {
            // Both are cleared because read() may have set either kind.
            camera.setOneShotPreviewCallback(null);
            camera.setPreviewCallback(null);
        }
    }

    /**
     * Registra o modo de foco setado.
     * Registradas em Camera.Parameters.FOCUS_MODE_*
     * @return focus_mode
     */
    public String getFocusMode() {
        return FocusHelper.getMode(camera);
    }

    /**
     * Forçar a câmera a usar o modo Macro.
     * Se o modo ja estiver definido não há riscos em usar esse metodo.
     * @return se tem suporte a esse modo
     */
    public boolean setMacroFocus() {
        return FocusHelper.setMacro(camera);
    }

    /**
     * Forçar a câmera a usar o modo de foco Auto.
     * Se o modo ja estiver definido não há riscos em usar esse metodo.
     * @return se tem suporte a esse modo
     */
    public boolean setAutoFocus() {
        return FocusHelper.setAuto(camera);
    }

    /**
     * Forçar a câmera a usar o modo de foco Continuous
     * Se o modo ja estiver definido não há riscos em usar esse metodo.
     * @return se tem suporte a esse modo
     */
    public boolean setContinuousFocus() {
        return FocusHelper.setContinuous(camera);
    }

    /**
     * Forçar a câmera a usar um modo de foco com as String de Camera.Parameters.FOCUS_MODE_*
     * Se o modo ja estiver definido não há riscos em usar esse metodo.
     * @param mode Camera.Parameters.FOCUS_MODE_*
     * @return se tem suporte a esse modo
     */
    public boolean setFocusMode(String mode) {
        return FocusHelper.setFocusMode(camera, mode);
    }
}
