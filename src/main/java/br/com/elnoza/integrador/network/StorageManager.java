/*
 * Keeps local copies of remote files under the app's files directory and refreshes them when the
 * server reports a newer Last-Modified date. cacheFile and cacheZIP set the target url and file,
 * then queue a HEAD request through NetworkManager. When the header date is newer, its response
 * either calls the caller's OnDownloadRequest or starts a download that is unzipped. initDownload
 * and initDownloadWithProgress read the shared url and file fields, so they need one of the cache
 * methods to have set them first.
 */
package br.com.elnoza.integrador.network;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import br.com.elnoza.integrador.network.listener.NetworkListener;
import br.com.elnoza.integrador.network.request.DownloadRequest;
import br.com.elnoza.integrador.network.request.HeaderRequest;
import br.com.elnoza.integrador.network.utils.FileUtil;
import br.com.elnoza.integrador.ui.CustomProgressDialog;

import com.android.volley.VolleyError;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * A process-wide singleton. url, file and fileName are shared fields that each call overwrites; a
 * pending header request restores its own url and file before it starts a download.
 */
public class StorageManager {

    private static final String TAG = StorageManager.class.getSimpleName();
    private static StorageManager mInstance;
    private static Context mCtx;

    private File file;
    private String url;
    private String fileName;
    private HeaderRequest headerRequest;

    private StorageManager(Context context) {
        mCtx = context;
    }

    /**
     * Only the context from the first call is stored, and later calls return the same instance
     * whatever context they pass.
     */
    public static synchronized StorageManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new StorageManager(context);
        }
        return mInstance;
    }

    public void cacheZIP(String url, String path) {
        cacheZIP(url, path, null);
    }

    /**
     * A file that existFile had to create is seeded from a bundled raw resource before the HEAD
     * check runs. A newer server copy can still replace it afterwards.
     */
    public void cacheZIP(String url, String path, OnDownloadRequest listener) {
        this.url = url;
        boolean existed = existFile(url, path);
        if (!existed) {
            // The resource name is the file name up to its first dot. For example, url
            // ".../data.zip" gives fileName "data.zip" and raw name "data", so the name must
            // contain a dot.
            String rawName = fileName.substring(0, fileName.indexOf("."));
            // getIdentifier returns 0 when no such raw resource exists, and openRawResource then
            // throws Resources.NotFoundException.
            FileUtil.unzipRaw(file, mCtx.getResources().openRawResource(mCtx.getResources().getIdentifier(rawName, "raw", mCtx.getPackageName())));
        }
        NetworkManager.getInstance(mCtx).addToRequestQueue(getHeaderRequest(listener));
    }


    public void cacheFile(String url, String path) {
        cacheFile(url, path, null);
    }

    /**
     * Sets file from path and the url's last segment without creating it; the downloads this
     * method may start use that file.
     */
    public void cacheFile(String url, String path, OnDownloadRequest listener) {
        this.url = url;
        fileName = Uri.parse(url).getLastPathSegment();
        file = new File(mCtx.getFilesDir() + "/" + path + "/" + fileName);
        file.getParentFile().mkdirs();
        NetworkManager.getInstance(mCtx).addToRequestQueue(getHeaderRequest(listener));
    }

    /**
     * The shared fileName and file fields are set here as a side effect, and cacheZIP reads them
     * next. An IOException leaves the result false.
     */
    private boolean existFile(String url, String path) {
        boolean existed = false;
        try {
            fileName = Uri.parse(url).getLastPathSegment();
            file = new File(mCtx.getFilesDir() + "/" + path + "/" + fileName);

            // Only a freshly created file counts as "not existing"
            file.getParentFile().mkdirs();
            if (!file.createNewFile())
                existed = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return existed;
    }

    private HeaderRequest getHeaderRequest(final OnDownloadRequest listener) {
        // The url and file are copied when the request is built, because a later cache call can
        // overwrite the fields before this response arrives.
        final String requestUrl = url;
        final File requestFile = file;
        return headerRequest != null ? headerRequest : new HeaderRequest(url, new NetworkListener<Map<String, String>>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "HeaderRequest error");
            }

            @Override
            public void onResponse(Map<String, String> response) {
                Log.e(TAG, "HeaderRequest response");
                try {
                    // Parses HTTP-date headers such as "Wed, 21 Oct 2015 07:28:00 GMT". The US
                    // locale keeps day and month names in English whatever the device language is.
                    SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
                    String lastModified = response.get("Last-Modified");
                    // A missing header goes down the same path as an unparsable one, so the
                    // listener's onError receives it.
                    if (lastModified == null)
                        throw new ParseException("Last-Modified missing", 0);
                    Date headerDate = sdf.parse(lastModified);
                    // File.lastModified returns 0 for a missing file, so any parsed header date
                    // counts as newer.
                    Date fileDate = new Date(requestFile.lastModified());

                    // An equal or older header date ends here without any callback.
                    if (headerDate.after(fileDate)) {
                        StorageManager.this.url = requestUrl;
                        StorageManager.this.file = requestFile;
                        // The listener receives the singleton itself, whose fields were just
                        // restored. Without a listener, the download starts with no dialog and its
                        // result is unzipped.
                        if (listener != null)
                            listener.confirmDownload(mInstance);
                        else
                            initDownloadWithProgress(null);
                    }

                } catch (ParseException e) {
                    if (listener != null) {
                        listener.onError(e);
                    } else {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * The dialog is dismissed on a network error or once the response arrives. An empty response
     * path skips the unzip.
     */
    public void initDownloadWithProgress(final CustomProgressDialog customProgressDialog) {
        // The download writes to file's path, and its response path is what gets unzipped.
        NetworkManager.getInstance(mCtx).addToRequestQueue(new DownloadRequest(url, file.getPath(), new NetworkListener<String>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "DownloadRequest error");
                if (customProgressDialog != null) {
                    customProgressDialog.dismiss();
                }
            }

            @Override
            public void onResponse(String response) {
                Log.e(TAG, "DownloadRequest response");
                // DownloadRequest reports "" when the file could not be written.
                if (!response.isEmpty()) {
                    FileUtil.unzip(new File(response));
                }
                if (customProgressDialog != null)
                    customProgressDialog.dismiss();
            }
        }));
    }

    public void initDownload(NetworkListener<String> listener) {
        // The listener receives the written file's path, or "" when writing failed.
        NetworkManager.getInstance(mCtx).addToRequestQueue(new DownloadRequest(url, file.getPath(), listener));
    }


    public Context getContext() {
        return mCtx;
    }

    /**
     * confirmDownload is called when the server copy is newer than the local file. onError is
     * called when Last-Modified is missing or cannot be parsed.
     */
    public interface OnDownloadRequest {
        void confirmDownload(StorageManager storageManager);

        void onError(Exception e);
    }
}
