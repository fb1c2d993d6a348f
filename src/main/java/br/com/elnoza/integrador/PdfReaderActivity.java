/*
 * When opened with a VIEW intent, this activity starts DetectBarcodeBackgroundTask on the intent's
 * data URI and waits for a "DETECT_BARCODE_PDF" broadcast carrying the result. The receiver passes
 * either the barcode or the error extra to SplashScreen in a fresh task, stops the service and
 * finishes this activity. The receiver is registered in onResume and unregistered in onStop. A
 * null receiver field means nothing is listening, so an onResume after onStop registers again and
 * restarts the service.
 */
package br.com.elnoza.integrador;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import br.com.elnoza.integrador.account.fragment.AccountFragment;
import br.com.elnoza.integrador.splash.SplashScreen;
import br.com.elnoza.integrador.utils.ActivityBase;

import com.elnoza.ciandt.gms.samples.vision.face.task.DetectBarcodeBackgroundTask;

public class PdfReaderActivity extends ActivityBase {
    private BroadcastReceiver mBroadcastReceiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The null check stops a repeated onResume from registering a second receiver and starting
        // the service twice while a result is pending; launches other than VIEW do nothing here.
        if (mBroadcastReceiver == null && Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A non-null BARCODE_KEY means detection succeeded; any broadcast without it
                    // goes to the failure branch below.
                    if (intent.getStringExtra("BARCODE_KEY") != null) {
                        String barcode = intent.getStringExtra("BARCODE_KEY");
                        Log.v("PF", "Leitor de PDF : " + barcode);
                        Intent i = new Intent(context, SplashScreen.class);
                        i.putExtra("BARCODE_KEY", intent.getStringExtra("BARCODE_KEY"));
                        i.putExtra(AccountFragment.FILTER_SELECTION, AccountFragment.OLD_VIEW);
                        i.putExtra("BARCODE_ACTION", "BARCODE_ACTION_ACCOUNT");
                        // CLEAR_TASK only takes effect together with NEW_TASK; the pair leaves
                        // SplashScreen as the sole activity of a new task.
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);
                        // The service is stopped once a result has arrived, because this activity
                        // finishes right after and nothing else listens for the broadcast.
                        Intent serviceIntent = new Intent(PdfReaderActivity.this.getApplicationContext(), DetectBarcodeBackgroundTask.class);
                        PdfReaderActivity.this.stopService(serviceIntent);
                        PdfReaderActivity.this.finish();
                    } else {
                        Intent i = new Intent(context, SplashScreen.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Only ERROR_KEY is forwarded on failure; it is null if the broadcast
                        // carried neither key.
                        i.putExtra("ERROR_KEY", intent.getStringExtra("ERROR_KEY"));
                        context.startActivity(i);
                        Intent serviceIntent = new Intent(PdfReaderActivity.this.getApplicationContext(), DetectBarcodeBackgroundTask.class);
                        PdfReaderActivity.this.stopService(serviceIntent);
                        PdfReaderActivity.this.finish();
                    }
                }
            };
            // The receiver is registered before the service starts, so a result sent quickly is
            // not lost.
            registerReceiver(mBroadcastReceiver, new IntentFilter("DETECT_BARCODE_PDF"));
            Intent serviceIntent = new Intent(getApplicationContext(), DetectBarcodeBackgroundTask.class);
            serviceIntent.setData(this.getIntent().getData());
            startService(serviceIntent);
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        if (mBroadcastReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; the exception is logged rather than crashing onStop.
                unregisterReceiver(mBroadcastReceiver);
            } catch (IllegalArgumentException e) {
                Log.e("REGISTER", e.getMessage());
            }
            // Clearing the field lets the next onResume register again and restart detection.
            mBroadcastReceiver = null;
        }
    }

}
