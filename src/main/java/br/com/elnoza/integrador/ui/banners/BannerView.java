/*
 * Displays one banner as a Fragment, either as a looping video or as an image. The constructor
 * supplies the context, the banner data and the click callback; without data, onCreateView returns
 * no view. The video layout is used when the banner has a video path and the video is either
 * forced or the device is on Wi-Fi, and that banner's timer then replaces the app-wide slide time
 * that BannerViewPager reads on each tick. Otherwise the image layout is filled from a
 * CustomBanner (greeting label and direct image URL) or from a Banner (remote media URL or
 * drawable id). Clicks are forwarded to OnLoadBanner.onClickBanner.
 */
package br.com.elnoza.integrador.ui.banners;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.elnoza.integrador.IntegradorApplication;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.network.NetworkManager;
import br.com.elnoza.integrador.ui.AutoFitTextView;
import br.com.elnoza.integrador.ui.FontUtil;
import br.com.elnoza.integrador.ui.OnLoadBanner;
import br.com.elnoza.integrador.ui.ResizableImageView;
import br.com.elnoza.integrador.ui.banners.obj.Banner;
import br.com.elnoza.integrador.ui.banners.obj.BannerBase;
import br.com.elnoza.integrador.ui.banners.obj.CustomBanner;
import br.com.elnoza.integrador.utils.Connectivity;
import br.com.elnoza.integrador.utils.Strings;
import br.com.elnoza.integrador.utils.UrlFormat;
import br.com.elnoza.integrador.utils.Util;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

/**
 * Classe responsável pela criação do banner
 * 
 */
public class BannerView<T extends BannerBase> extends Fragment implements View.OnClickListener {
    public T data;
    public OnLoadBanner onLoadBanner;
    public Context context;

    private View view;
    private ResizableImageView image;
    private ProgressBar loading;
    private BannerVideoView video;
    private TextView lblContent;

    public BannerView() {
    }

    @SuppressLint("ValidFragment")
    public BannerView(Context context, T banner, OnLoadBanner onLoadBanner) {
        this.context = context;
        this.data = banner;
        this.onLoadBanner = onLoadBanner;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (data == null) {
            return null;
        }
        inflateLayout(inflater, container);

        // This listener is set after inflateLayout has set this fragment as the listener, so it
        // replaces that one and checks onLoadBanner for null before calling it.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onLoadBanner != null) {
                    onLoadBanner.onClickBanner(data);
                }
            }
        });
        return view;
    }

    /**
     * Carrega a view de acordo com o tipo de conteúdo.
     * 
     * @param inflater
     * @param container
     */
    private void inflateLayout(LayoutInflater inflater, ViewGroup container) {
        // Resets the slide time to the default first, so image banners never keep a timer left by
        // an earlier video banner; only the video branch overrides it.
        IntegradorApplication.getInstance().setTimeBannerCurrent(IntegradorApplication.getInstance().getTimeDefaultBanners());
        // For example, with a video path set, no forced preview and a mobile connection, the
        // condition is false and the image layout is used.
        if (data.getVideo().getVideoPreviewPath() != null
                && (data.getVideo().isForceVideoPreview() || Connectivity.isConnectedWifi(context))) {
            view = inflater.inflate(R.layout.banner_video, container, false);
            video = (BannerVideoView) view.findViewById(R.id.banner_video_view);
            video.init(getData().getVideo());
            // The banner's timer is converted with Util.convertTimeToLong and becomes the interval
            // that the pager's next tick will pick up.
            IntegradorApplication.getInstance().setTimeBannerCurrent(Util.convertTimeToLong(data.getTimer()));
            view.setOnClickListener(this);
        } else {
            view = inflater.inflate(R.layout.banner, container, false);
            loading = (ProgressBar) view.findViewById(R.id.banner_loading);
            image = (ResizableImageView) view.findViewById(R.id.banner_image);
            lblContent = (TextView) view.findViewById(R.id.banner_label);
            initComponents();
        }
    }

    /**
     * Efetua o download da imagem e realiza a configuração dos componentes visuais
     */
    private void initComponents() {
        if (data != null) {
            // Any data that is not a CustomBanner is cast to Banner, so data must be one of these
            // two types.
            if (data instanceof CustomBanner) {
                CustomBanner customBanner = (CustomBanner) data;
                // The font, the greeting text and the auto-fit sizing are all applied before the
                // image request starts.
                formatFont();
                setLabel(customBanner.getUser());
                resize();
                // The CustomBanner src is passed to the loader as it is, while a Banner src goes
                // through getRemoteMediaUrl first.
                NetworkManager.getInstance(context).getImageLoader().get(customBanner.getSrc(), new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        // Volley can call onResponse at once with a null bitmap when the image is
                        // not cached, and again when the download finishes; the spinner is hidden
                        // only once a bitmap arrives.
                        if (response.getBitmap() != null) {
                            image.setImageBitmap(response.getBitmap());
                            loading.setVisibility(View.GONE);
                        } else {
                            Log.e("ERROR", "ERROR DOWNLOAD IMAGE BANNER: BITMAP RETURNED NULL");
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("ERROR", "ERROR DOWNLOAD IMAGE BANNER: " + error.getMessage());
                    }
                });
            } else {
                Banner banner = (Banner) data;
                if (!Strings.isNullOrWhite(banner.getSrc())) {
                    NetworkManager.getInstance(context).getImageLoader()
                            .get(UrlFormat.getInstance(context).getRemoteMediaUrl(banner.getSrc()), new ImageLoader.ImageListener() {
                                @Override
                                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                                    if (response.getBitmap() != null) {
                                        image.setImageBitmap(response.getBitmap());
                                        loading.setVisibility(View.GONE);
                                    }
                                }

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Log.e("ERROR", "ERROR DOWNLOAD IMAGE BANNER: " + error.getMessage());
                                }
                            });
                } else if (banner.getBannerId() != 0) {
                    image.setImageResource(banner.getBannerId());
                    loading.setVisibility(View.GONE);
                }
            }
            view.setOnClickListener(this);
        }
    }

    /**
     * Responsável por realizar o resize da fonte
     */
    private void resize() {
        // The width limit is the screen width minus 50 pixels; for example, a 1080-pixel-wide
        // screen gives 1030.
        new AutoFitTextView.Builder<>(lblContent, true).limit(getDisplayMetrics().widthPixels - 50).percent(0.005f).build()
                .start();

    }

    /**
     * Configura a formatação da fonte
     */
    private void formatFont() {
        FontUtil newJuneBold = new FontUtil(context.getResources(), "fonts/NewJuneBold.otf");
        lblContent.setTypeface(newJuneBold.getTypeface()); // Fonte
        lblContent.setTextColor(Color.parseColor("#4D4E53")); // Cor
        // Only exact density buckets match. A device reporting another densityDpi, such as 420,
        // falls to the default case and keeps the text size from the layout.
        switch (getDisplayMetrics().densityDpi) {
        case DisplayMetrics.DENSITY_LOW:
            lblContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            break;
        case DisplayMetrics.DENSITY_MEDIUM:
            lblContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            break;
        case DisplayMetrics.DENSITY_HIGH:
            lblContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            break;
        case DisplayMetrics.DENSITY_XHIGH:
            lblContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            break;
        case DisplayMetrics.DENSITY_XXHIGH:
        case DisplayMetrics.DENSITY_XXXHIGH:
            lblContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            break;
        default:
            break;
        }
    }

    /**
     * @return As métricas do dispositivo atual
     */
    private DisplayMetrics getDisplayMetrics() {
        return context.getResources().getDisplayMetrics();
    }

    /**
     * Configura a mensagem que será adicionada na tela
     * 
     * @param user - Nome do usuário logado
     */
    private void setLabel(String user) {
        // A null or whitespace-only name leaves the label as it is in the layout, with no
        // visibility or text change.
        if (user == null || user.trim().length() == 0) {
            return;
        }

        lblContent.setVisibility(View.VISIBLE);
        // The text is the banner_hello string followed by a space and the user name.
        StringBuilder content = new StringBuilder(context.getResources().getString(R.string.banner_hello));
        content.append(" " + user);
        lblContent.setText(content.toString());
    }

    public T getData() {
        return data;
    }

    @Override
    public void onClick(View v) {
        onLoadBanner.onClickBanner(data);
    }
}
