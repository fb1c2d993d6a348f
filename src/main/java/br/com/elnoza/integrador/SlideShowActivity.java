/*
 * Shows a banner's images as swipeable full-screen pages. onCreate parses the "vo" JSON extra into
 * a BannerBase, wraps each content string in an Image view and hands the array to ImageAdapter.
 * The adapter calls prepare when a page is instantiated, which loads the picture either through
 * Volley's ImageLoader from a remote media URL or from the app assets. It calls dispose when the
 * page is destroyed, which drops the inner image view and shows the spinner again. The Image views
 * are created once and reused, so prepare and dispose must alternate for each of them.
 */
package br.com.elnoza.integrador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import br.com.elnoza.integrador.network.NetworkManager;
import br.com.elnoza.integrador.ui.ResizableImageView;
import br.com.elnoza.integrador.ui.banners.obj.BannerBase;
import br.com.elnoza.integrador.utils.ActivityBase;
import br.com.elnoza.integrador.utils.UrlFormat;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;

public class SlideShowActivity extends ActivityBase {
    private ViewPager pager;
    private LinearLayout indicator;
    private ImageButton btClose;

    /**
     * One entry per banner content string, in the same order; its length is also the adapter's
     * page count.
     */
    private Image[] images;
    private String title;
    private BannerBase bannerBase;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slideshow);

        String jsonBanner = getIntent().getStringExtra("vo");
        bannerBase = new Gson().fromJson(jsonBanner, BannerBase.class);

        String[] imgs = bannerBase.getContent();
        // Defaults to true, so images are fetched remotely unless the caller passes false to read
        // them from assets.
        boolean external = getIntent().getBooleanExtra("external", true);
        title = bannerBase.getTitle();

        images = new Image[imgs.length];

        for (int i = 0; i < images.length; i++) {
            images[i] = new Image(getApplicationContext(), imgs[i], external);
        }

        pager = (ViewPager) findViewById(R.id.slideshow_pager);
        indicator = (LinearLayout) findViewById(R.id.slideshow_indicador);
        btClose = (ImageButton) findViewById(R.id.slideshow_close);
        
        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // "closeable" defaults to true; passing false hides the close button, leaving back
        // navigation as the way out.
        btClose.setVisibility(getIntent().getBooleanExtra("closeable", true) ? LinearLayout.VISIBLE : LinearLayout.GONE);

        ImageAdapter adapter = new ImageAdapter();

        pager.setAdapter(adapter);
        // ViewPager raises limits below 1 to 1, so one page on each side of the current one stays
        // instantiated and prepared.
        pager.setOffscreenPageLimit(0);

    }

    class ImageAdapter extends PagerAdapter {
        /**
         * Holds the last index passed to instantiateItem, which can be a neighbour rather than the
         * visible page, because the pager instantiates off-screen pages too.
         */
        private int position;

        @Override
        public int getCount() {
            return images.length;
        }

        public int getNextPage() {
            // Clamps at the last index: with 3 images, position 2 gives 2 and position 0 gives 1.
            return position == images.length - 1 ? images.length - 1 : position + 1;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page objects are the Image views themselves, so the view can be compared
            // directly with the object.
            return view.equals(object);
        }

        /**
         * PagerAdapter's ViewGroup overload calls this View overload, so the pager reaches this
         * code through it.
         */
        @Override
        public Object instantiateItem(View container, int position) {
            this.position = position;
            ((ViewGroup) container).addView(images[position]);

            // prepare runs after the view is attached, so a remote image that loads later fills a
            // page that is already on screen.
            images[position].prepare();
            return (images[position]);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The Image view stays in the array after removal; dispose releases only its inner
            // view and bitmap so that a later instantiateItem can prepare it again.
            images[position].dispose();
            container.removeView(images[position]);
        }
    }

    /**
     * A single page: inflates slideshow_image and creates a new ResizableImageView on each
     * prepare, placing it in imageHolder.
     */
    class Image extends RelativeLayout {
        private ProgressBar progress;
        protected Bitmap bitmap;
        protected ResizableImageView imageView;
        private String url;
        private Context context;
        private Boolean external;

        private RelativeLayout imageHolder;

        public Image(Context context, String url, Boolean external) {
            super(context);
            this.context = context;
            this.url = url;
            this.external = external;

            inflate(context, R.layout.slideshow_image, this);

            imageHolder = (RelativeLayout) findViewById(R.id.slideshow_image_holder);
            progress = (ProgressBar) findViewById(R.id.slideshow_progress);
        }

        public void prepare() {
            imageView = new ResizableImageView(context);

            if (external) {
                NetworkManager.getInstance(context).getImageLoader().get(UrlFormat.getInstance(context).getRemoteMediaUrl(url), new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        // The callback can arrive after dispose has nulled imageView; returning
                        // then keeps a destroyed page from being filled.
                        if (imageView == null) {
                            return;
                        }
                        // ImageLoader first calls onResponse at once, with a null bitmap when the
                        // image is not cached, and again once it loads; the null case only logs
                        // and keeps the spinner visible.
                        if (response.getBitmap() != null) {
                            imageView.setImageBitmap(response.getBitmap());
                            progress.setVisibility(View.GONE);
                        } else {
                            Log.e("ERROR", "ERROR DOWNLOAD IMAGE BANNER: BITMAP RETURNED NULL");
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("ERROR", "ERROR DOWNLOAD IMAGE BANNER: " + error.getMessage());
                        progress.setVisibility(View.GONE);
                    }
                });
            } else {
                try {
                    // Asset bitmaps are kept in the field and recycled by dispose, so each prepare
                    // that follows a dispose decodes the file again.
                    if (bitmap == null) {
                        InputStream in = context.getAssets().open(url);
                        try {
                            bitmap = BitmapFactory.decodeStream(in);
                        } finally {
                            in.close();
                        }
                    }

                    imageView.setImageBitmap(bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The spinner is hidden even when the asset could not be opened, leaving an empty
                // page.
                progress.setVisibility(View.GONE);
            }

            // In the remote case the image view is added empty and filled when the response
            // arrives.
            imageHolder.addView(imageView);
        }

        public void dispose() {
            // The image view is cleared before recycle so it no longer draws the bitmap; remote
            // bitmaps are never stored in the field, so they are not recycled here.
            imageView.setImageBitmap(null);

            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }

            imageHolder.removeView(imageView);
            imageView = null;
            // The spinner is shown again so that the next prepare starts in the loading state.
            progress.setVisibility(View.VISIBLE);
        }
    }
}
