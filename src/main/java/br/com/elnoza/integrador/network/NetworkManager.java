/*
 * Lazily builds one Volley RequestQueue and an ImageLoader whose bitmap cache is an in-memory
 * LruCache keyed by URL. getInstance creates both on the first call under the class lock. Later
 * calls return the same instance and ignore their context.
 */
package br.com.elnoza.integrador.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * Fila única de requisições Volley do aplicativo e o ImageLoader (com cache em memória) que a usa.
 */
public class NetworkManager {

    private static NetworkManager instance;
    private final RequestQueue requestQueue;
    private final ImageLoader imageLoader;

    private NetworkManager(Context context) {
        // The application context keeps the queue from holding on to whichever Activity first
        // asked for the instance.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            // Without a sizeOf override, LruCache counts entries, so it holds at most 40 bitmaps
            // of any size and evicts the least recently used.
            private final LruCache<String, Bitmap> cache = new LruCache<>(40);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    public static synchronized NetworkManager getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkManager(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}
