/*
 * Shows a single walkthrough screen, closed by its OK button, and records when it is destroyed
 * that the screen was seen. The flag lives in a preference file named after the class and is read
 * by haveAccessedSaque. Saving the flag also sends an analytics event.
 */
package br.com.elnoza.integrador.walkthrough;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import br.com.elnoza.integrador.IntegradorApplication;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.utils.ActivityBase;
import br.com.elnoza.integrador.utils.Analytics;

public class WalkthroughSaqueActivity extends ActivityBase {

    public static String FL_NFC = "NFC";

    private static String ACCESSED_SAQUE = "ACCESSED_SAQUE";

    private Button btOkEntendi;

    private boolean nfc;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_walkthrough_saque_programado);
        IntegradorApplication.getInstance().setWalkthroughTrans(true);

        nfc = getIntent().getBooleanExtra(FL_NFC, false);

        btOkEntendi = (Button) findViewById(R.id.btOkEntendi);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };

        btOkEntendi.setOnClickListener(onClickListener);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs however the screen is left (OK, back, or recreation after rotation), so the flag
        // and the "Ok_Entendi" event are recorded each time.
        saveAccessedSaque(this);
    }

    /**
     * Returns false until saveAccessedSaque has run once in this class's preference file.
     */
    public static boolean haveAccessedSaque(Context context) {
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(WalkthroughSaqueActivity.class.toString(), Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(ACCESSED_SAQUE, false);
    }

    public static void saveAccessedSaque(Context context) {
        // The event is sent on every call, including repeat visits after the flag is already true.
        Analytics.trackEvent("Saque_Programado", "Ok_Entendi");
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(WalkthroughSaqueActivity.class.toString(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(ACCESSED_SAQUE, true);
        editor.apply();
    }
}
