package br.com.elnoza.integrador.ui.banners;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.ui.ResizableImageView;
import br.com.elnoza.integrador.ui.banners.obj.BannerVideoBase;
import br.com.elnoza.integrador.utils.Connectivity;
import br.com.elnoza.integrador.utils.Strings;
import br.com.elnoza.integrador.utils.UrlFormat;

/**
 * Classe que monta a view de banners em formato de vídeo. Caso o dispositivo não tenha conexão
 * (Ex:3G/4G, Wifi)
 * a imagem será visualizada por padrão.
 * 
 */
public class BannerVideoView extends RelativeLayout {
    /**
     * Used as the log tag for playback errors.
     */
    public static final String TAG = BannerVideoView.class.getSimpleName();

    private VideoView video;
    private Context context;
    private ResizableImageView image;
    private ProgressBar loading;

    public BannerVideoView(Context context) {
        super(context);
        this.context = context;
        inflateView();
    }

    public BannerVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflateView();
    }

    /**
     * Efetua a inflação visual do layout
     */
    private void inflateView() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.banner_video_view, this);
    }
    
    /**
     * Realiza as configurações básicas para execução do video
     */
    private void initMediaPlayerForVideo() {
        // Listeners are set before any path is given, so the prepare and error callbacks are in
        // place when playback starts.
        video.setOnPreparedListener(preparedListener);
        video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e(TAG, "BANNER VIDEO: It isn't possible to reproduce video. Try checking the path");
                return true;
            }
        });
    }

    MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            try {
                mp.setLooping(true);
                mp.setVolume(0, 0);
                image.setVisibility(View.GONE);
                loading.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Efetua a instancia dos componentes visuais da tela
     */
    private void instanceViewComponents() {
        video = (VideoView) findViewById(R.id.banner_video_view_element);
        image = (ResizableImageView) findViewById(R.id.banner_video_image);
        loading = (ProgressBar) findViewById(R.id.banner_video_loading);
    }

    /**
     * Verifica os tipos de conexão nos moldes
     * 
     * @return int (sendo 1 - MOBILE, 0 - WIFI, 2 - SEM CONEXÃO, -1 DESCONHECIDO).
     */
    private int checkConnectivity() {
        int result = -1;
        if (Connectivity.isConnectedMobile(context)) {
            result = 1;
        } else if (Connectivity.isConnectedWifi(context)) {
            result = 0;
        } else if (!Connectivity.isConnected(context)) {
            result = 2;
        }
        return result;
    }

    /**
     * Carrega e inicia o vídeo a partir da url remota.
     * 
     * @param path - url do vídeo
     */
    private void initVideoForWifi(String path) {
        // A null or blank path loads nothing, so the preview image and progress bar stay on
        // screen.
        try {
            if (!Strings.isNullOrWhite(path)) {
                video.setVideoPath(UrlFormat.getInstance(context).getRemoteVideoUrl(path));
                video.start();
            }
        } catch (Exception error) {
            Log.e("ERROR", "ERROR CARREGAR VIDEO BANNER: " + error.getMessage());
        }
    }

    /**
     * Conexão 3G/4G sem vídeo forçado: nada é carregado.
     * 
     * @param image - caminho da imagem de pré-visualização
     */
    private void initVideoForMobile(String image) {
    
    }

    /**
     * Efetua o controle de como o vídeo deve ser tratado para cada tipo de rede
     * 
     * @param connectivityType - tipo de conexão (Wifi, Mobile)
     * @param video - banner completo
     */
    private void initVideoByConnection(int connectivityType, BannerVideoBase video) {
        // Every type except mobile-without-forced-preview loads the remote video, including 2 and
        // -1.
        switch (connectivityType) {
        case 0:
            initVideoForWifi(video.getVideoPreviewPath());
            break;
        case 1:
            if (video.isForceVideoPreview()) {
                initVideoForWifi(video.getVideoPreviewPath());
            } else {
                initVideoForMobile(video.getImagePreviewPath());
            }
            break;
        case 2:
            initVideoForWifi(video.getVideoPreviewPath());
            break;
        default:
            initVideoForWifi(video.getVideoPreviewPath());
            break;
        }
    }

    /**
     * Inicia o carregamento do vídeo da view
     * 
     * @param video - dados do vídeo do banner
     */
    public void init(BannerVideoBase video) {
        // Must run first: the listeners and the prepared callback use video, image and loading.
        instanceViewComponents();
        initMediaPlayerForVideo();
        initVideoByConnection(checkConnectivity(), video);
    }
}
