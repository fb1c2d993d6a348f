/*
 * Background task that builds the full address and streams the response into a file in the public
 * Downloads directory, named after the URL's last path segment. It returns that file's path, or
 * null on any exception. onPostExecute runs on the UI thread, stores the result and then sends
 * message 0. Success and failure send the same message, so the handler must check getFilePath.
 */
package br.com.elnoza.integrador.utils;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;

import br.com.elnoza.integrador.IntegradorApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Baixa o PDF de uma publicação do Economia em Dia para a pasta Downloads do cartão e avisa o
 * handler ao terminar. Um endereço relativo é resolvido sobre Settings.urlEconomiaEmDia.
 * Em caso de falha getFilePath() devolve null.
 */
public class DownloadPDF extends AsyncTask<Object, Void, String> {

    private final String arquivo;
    private final Handler handler;
    /**
     * Written on the UI thread in onPostExecute; null before the task finishes.
     */
    private String filePath;

    public DownloadPDF(String arquivo, Handler handler, Activity activity) {
        this.arquivo = arquivo;
        this.handler = handler;
    }

    @Override
    protected String doInBackground(Object... params) {
        HttpURLConnection connection = null;
        try {
            // The trailing slash makes URL resolution append the relative name instead of
            // replacing the last segment: base ".../pub" plus "a.pdf" gives ".../pub/a.pdf" rather
            // than ".../a.pdf".
            String url = Uri.parse(arquivo).isAbsolute() ? arquivo
                    : new URL(new URL(IntegradorApplication.getSettings().getUrlEconomiaEmDia() + "/"), arquivo).toString();
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // The result is ignored; if the folder cannot be created, FileOutputStream fails and
            // the catch returns null.
            dir.mkdirs();
            // A file of the same name from an earlier download is overwritten.
            File file = new File(dir, Uri.parse(url).getLastPathSegment());
            connection = (HttpURLConnection) new URL(url).openConnection();
            // HttpURLConnection throws an IOException here for HTTP error statuses of 400 and
            // above, which ends in the null result.
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(file);
                boolean ok = false;
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                    ok = true;
                } finally {
                    out.close();
                    // Deletes a partly written file, so a failed download does not leave a
                    // truncated PDF.
                    if (!ok) {
                        file.delete();
                    }
                }
            } finally {
                in.close();
            }
            return file.getPath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                // Runs on success and on failure, releasing the connection either way.
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String path) {
        filePath = path;
        handler.sendEmptyMessage(0);
    }

    public String getFilePath() {
        return filePath;
    }
}
