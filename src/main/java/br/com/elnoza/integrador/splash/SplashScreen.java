/*
 * Decides at launch whether the app may continue on this device. It first checks permissions,
 * then, when the connection is good, asks the server whether root detection is enabled. After
 * Constants.SplashScreen_TIMEOUT it either shows a non-cancelable root alert that only closes the
 * splash, or opens MainActivity and finishes itself. When permissions must be requested, the same
 * flow resumes from onRequestPermissionsResult.
 */
package br.com.elnoza.integrador.splash;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;

import br.com.elnoza.integrador.MainActivity;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.retrofit.responses.RetrofitResponseCallback;
import br.com.elnoza.integrador.retrofit.responses.ValidaRootResponse;
import br.com.elnoza.integrador.retrofit.services.ValidaRootRetrofitService;
import br.com.elnoza.integrador.utils.ActivityBase;
import br.com.elnoza.integrador.utils.Constants;
import br.com.elnoza.integrador.utils.RootUtil;
import br.com.elnoza.integrador.utils.Util;

public class SplashScreen extends ActivityBase {

    private static String TAG = "SPLASH_SCREEN";
    /**
     * Defaults to true, so the root check runs when offline or when the server returns no body.
     */
    private boolean mCheckRootDevice = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashscreen);

        // Otherwise the flow continues only from onRequestPermissionsResult for
        // PERMISSIONS_REQUEST_RETURN.
        if (verifyPermitions()) {
            buscarParametroValidarRoot();
        }
    }

    /**
     * Busca no servidor o parametro referente a validação de ROOT
     * do aparelho.
     */
    private void buscarParametroValidarRoot() {
        // With no good connection the server is skipped and the default root-check setting is
        // used.
        if (Util.isGoodInternetConnection()) {
            ValidaRootRetrofitService svc = new ValidaRootRetrofitService();
            svc.getValidaRoot(new RetrofitResponseCallback<ValidaRootResponse>() {
                @Override
                public void onResponse(ValidaRootResponse response) {
                    // Without a body the root check keeps its default and still runs.
                    if (response != null) {
                        mCheckRootDevice = response.getRoot();
                    }
                    inicializaComponentes();
                }
            });
        } else {
            inicializaComponentes();
        }
    }

    private void inicializaComponentes() {
        // The decision is delayed by the splash timeout, so the splash layout stays visible at
        // least that long after the parameter is resolved.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (mCheckRootDevice && RootUtil.isDeviceRooted()) {
                    showMessageRootDevice();
                } else {
                    Intent mIntent = new Intent(SplashScreen.this, MainActivity.class);
                    // Launch extras are copied into the MainActivity intent. CLEAR_TOP with
                    // SINGLE_TOP makes an already running MainActivity in the task receive them
                    // through onNewIntent instead of a new instance being stacked.
                    if (getIntent().getExtras() != null) {

                        mIntent.putExtras(getIntent());
                        mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(mIntent);
                        finish();
                    } else {
                        // Finishing the splash removes it from the back stack, so back from
                        // MainActivity does not return here.
                        startActivity(mIntent);
                        finish();
                    }
                }
            }
        }, Constants.SplashScreen_TIMEOUT);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Continues for PERMISSIONS_REQUEST_RETURN whether or not the permissions were granted.
        if (requestCode == PERMISSIONS_REQUEST_RETURN) {
            buscarParametroValidarRoot();
        }
    }

    /**
     * Alerta de mensagem de root
     */
    private void showMessageRootDevice() {
        // Closing this dialog finishes only the splash, and MainActivity is never started on a
        // rooted device while the check is on. It is non-cancelable, so back or an outside tap
        // cannot dismiss it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogThemeSplashScreen);
        builder.setTitle(R.string.alerta);
        builder.setMessage(R.string.erro_root_device);
        builder.setPositiveButton(R.string.button_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SplashScreen.this.finish();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(false);
        alertDialog.show();
    }
}
