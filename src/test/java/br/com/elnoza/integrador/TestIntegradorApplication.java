package br.com.elnoza.integrador;

import android.provider.Settings;

import java.lang.reflect.Field;

import br.com.elnoza.integrador.account.token.previous.TokenNavigationManager;
import br.com.elnoza.integrador.network.StorageManager;
import br.com.elnoza.integrador.ui.banners.BannerLoader;
import br.com.quatelio.android.camera.CameraManager;
import br.com.quatelio.token.GerenciadorConfig;

/**
 * A aplicação sob o Robolectric (que a usa no lugar de IntegradorApplication pelo nome "Test" +
 * classe). Cada teste é um processo novo no aparelho hospedeiro: os singletons do app começam
 * vazios, e o aparelho tem um ANDROID_ID, como todo aparelho, antes do onCreate do app.
 */
public class TestIntegradorApplication extends IntegradorApplication {

    @Override
    public void onCreate() {
        try {
            for (Field f : new Field[] {GerenciadorConfig.class.getDeclaredField("instancia"),
                    TokenNavigationManager.class.getDeclaredField("instance"),
                    CameraManager.class.getDeclaredField("cameraManager"),
                    StorageManager.class.getDeclaredField("mInstance"),
                    BannerLoader.class.getDeclaredField("bannerList"),
                    BannerLoader.class.getDeclaredField("bannerCustomList")}) {
                f.setAccessible(true);
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c2a91b7d04e68");
        super.onCreate();
    }
}
