package br.com.elnoza.integrador;

import android.provider.Settings;

/**
 * A aplicação sob o Robolectric (que a usa no lugar de IntegradorApplication pelo nome "Test" +
 * classe): o aparelho hospedeiro tem um ANDROID_ID, como todo aparelho, antes do onCreate do app.
 */
public class TestIntegradorApplication extends IntegradorApplication {

    @Override
    public void onCreate() {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c2a91b7d04e68");
        super.onCreate();
    }
}
