/*
 * Opens a local PDF through a system chooser that lists installed activities able to view PDFs,
 * leaving out those whose package is in BLACK_LIST. Callers take the shared instance from
 * getInstance, which stores the activity and path on it, and then call open(). open() checks the
 * path, wraps it in a File and hands it to open(File, String[]). That method resolves the
 * handlers, builds one explicit intent per kept handler and starts the chooser, or shows a Toast
 * when nothing is left or an error is caught.
 */
package br.com.elnoza.integrador.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Toast;

import br.com.elnoza.integrador.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PDFOpen {

    /**
     * Single shared instance; getInstance overwrites its activity and path on each call, so open()
     * acts on whatever was set last.
     */
    private static PDFOpen pdfOpen;

    /**
     * Compared by exact string equality with each handler's package name, so a package whose name
     * only starts with one of these entries is still offered.
     */
    private static final String[] BLACK_LIST = new String[]{

            //Itau
            "com.itau",

            //Banco do Brasil
            "br.com.bb.android",

            //Caixa
            "br.com.gabba.Caixa",

            //Santander
            "com.santander.app"

    };

    private Activity activity;
    private String path;

    public static PDFOpen getInstance(Activity activity, String path) {

        if (pdfOpen == null) {
            pdfOpen = new PDFOpen();
        }

        pdfOpen.activity = activity;
        pdfOpen.path = path;

        return pdfOpen;
    }

    public void open() {

        // A null, empty or whitespace-only path does nothing and shows no message.
        if ((path != null) && (path.trim().length() != 0)) {
            try {
                File file = new File(path);
                open(file);
            } catch (Exception e) {
                Toast.makeText(activity, "Erro ao exibir PDF", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void open(File file) {
        open(file, BLACK_LIST);
    }

    private void open(File file, String[] blackList) {
        try {
            Uri uriFile = Uri.fromFile(file);
            Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
            pdfIntent.setDataAndType(uriFile, "application/pdf");

            PackageManager pm = activity.getPackageManager();
            List<Intent> intentList = new ArrayList<>();
            List<ResolveInfo> resInfo = pm.queryIntentActivities(pdfIntent, 0);

            for (ResolveInfo resolveInfo : resInfo) {
                String packageName = resolveInfo.activityInfo.packageName;

                if (!Arrays.asList(blackList).contains(packageName)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setPackage(packageName);
                    intent.setDataAndType(uriFile, "application/pdf");
                    intent.setComponent(new ComponentName(packageName, resolveInfo.activityInfo.name));
                    intentList.add(intent);
                }
            }

            if (!intentList.isEmpty()) {
                // The last kept intent becomes the chooser's main target and is removed from the
                // list so it is not offered twice; with handlers A, B and C, C is the target and A
                // and B go in as initial intents.
                Intent chooserIntent = Intent.createChooser(intentList.remove(intentList.size() - 1), "Visualizador de PDF");

                chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                if (!intentList.isEmpty()) {
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Intent[intentList.size()]));
                }

                activity.startActivity(chooserIntent);
            } else {
                Toast.makeText(activity, activity.getString(R.string.pdf_reader_error), Toast.LENGTH_LONG).show();
            }
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(activity, activity.getString(R.string.pdf_reader_error), Toast.LENGTH_LONG).show();
            ex.printStackTrace();
        } catch (Exception e) {
            Toast.makeText(activity, activity.getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }

    }

}
