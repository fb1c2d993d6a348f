/*
 * Walks three menu screens of MainActivity in the pt-rBR locale. It reads the mobile-services page
 * the WebView loaded, resolves every href and feeds each one to the WebView's client as a user
 * tap. appgo links must open the matching fragment, the single .mp4 link must start VideoActivity,
 * and the single .pdf must be downloaded byte for byte. It then checks how the useful-phones page
 * dials numbers with the carrier code typed in the settings, and the USSD call from the recharge
 * screen. The menu and atual helpers select a drawer item and read the fragment container.
 */
package br.com.elnoza.integrador.mobileservices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import br.com.elnoza.integrador.MainActivity;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.VideoActivity;
import br.com.elnoza.integrador.account.fragment.AccountFragment;
import br.com.elnoza.integrador.economy.fragment.EconomyInDayFragment;
import br.com.elnoza.integrador.service.fragment.ServiceNetworkFragment;
import br.com.elnoza.integrador.settings.fragment.SettingsFragment;
import br.com.elnoza.integrador.indexes.fragment.IndexFragment;
import br.com.elnoza.integrador.phone.UsefulPhonesFragment;
import server.StandIn;

/**
 * The pt-rBR qualifier makes resources resolve as for Brazilian Portuguese.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pt-rBR")
public class MobileServicesFragmentTest {

    /** Serviços pelo celular (appgo e vídeo), telefones úteis (zip do raw, tel: com a operadora) e recarga (USSD). */
    @Test
    public void servicosTelefonesERecargaDoMenu() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(main).getNextStartedActivity() != null) ; // o passo a passo da primeira abertura

        // a página do servidor: cada link passa pelo cliente como um toque do usuário
        WebView web = (WebView) menu(main, R.id.servicos_para_celular).getView().findViewById(R.id.wvWeb);
        List<String> links = links(shadowOf(web).getLastLoadedUrl());
        // Maps each appgo name to the fragment it must open. remove returns null for a repeated or
        // unknown name, which fails the assertion, and an empty map at the end proves every name
        // was seen.
        Map<String, Class<?>> telas = new HashMap<>();
        telas.put("suaconta", AccountFragment.class);
        telas.put("agencias", ServiceNetworkFragment.class);
        telas.put("indices", IndexFragment.class);
        telas.put("telefones", UsefulPhonesFragment.class);
        telas.put("economia", EconomyInDayFragment.class);
        telas.put("configuracoes", SettingsFragment.class);
        int video = 0;
        int pdfs = 0;
        for (String link : links) {
            Matcher appgo = Pattern.compile("appgo=(\\w+)").matcher(link);
            if (appgo.find()) {
                // For appgo links the client returns false yet still switches the fragment, which
                // the following idle lets complete.
                assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals(link, telas.remove(appgo.group(1)), atual(main).getClass());
            } else if (link.endsWith(".mp4")) {
                // Video links return true and must start VideoActivity with the full resolved link
                // in the url extra.
                assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
                Intent intent = shadowOf(main).getNextStartedActivity();
                assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
                assertEquals(link, intent.getStringExtra("url"));
                video++;
            } else if (link.endsWith(".pdf")) {
                // o PDF (depois do zip dos telefones) é baixado para o seu próprio arquivo
                shadowOf(web).getDownloadListener().onDownloadStart(link, "", "", "application/pdf", 0);
                // For example, a link ending in /doc/guia.pdf is expected at files/guia.pdf under
                // getFilesDir().
                File pdf = new File(main.getFilesDir(), "files/" + link.substring(link.lastIndexOf('/') + 1));
                byte[] servidor = Files.readAllBytes(StandIn.data("www" + new URL(link).getPath()).toPath());
                // Polls up to 100 times, sleeping 50 ms and advancing the looper 100 ms each
                // round, until the file reaches the length of the file StandIn.data returns. The
                // byte comparison below then checks the content.
                for (int i = 0; i < 100 && pdf.length() != servidor.length; i++) {
                    Thread.sleep(50);
                    shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
                }
                assertArrayEquals(link, servidor, Files.readAllBytes(pdf.toPath()));
                pdfs++;
            }
        }
        assertEquals(0, telas.size());
        assertEquals(1, video);
        assertEquals(1, pdfs);

        // telefones úteis: a página do zip (raw/telefones ou o do servidor, mais novo); um número de 8
        // dígitos leva o código da operadora dos ajustes
        ((EditText) menu(main, R.id.ajustes).getView().findViewById(R.id.etCarrier)).setText("21");
        WebView fones = (WebView) menu(main, R.id.telefones_uteis).getView().findViewById(R.id.wvWeb);
        // The phones WebView's URL path is opened directly as a File, so the page text can be
        // searched for tel: links.
        File html = new File(new URL(shadowOf(fones).getLastLoadedUrl()).getPath());
        String texto = new String(Files.readAllBytes(html.toPath()), StandardCharsets.UTF_8);
        Matcher tel = Pattern.compile("href=\"(tel:\\d{8})\"").matcher(texto);
        assertTrue(tel.find());
        assertTrue(shadowOf(fones).getWebViewClient().shouldOverrideUrlLoading(fones, tel.group(1)));
        Intent ligacao = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, ligacao.getAction());
        // Traced: for tel:12345678, substring(4) gives 12345678, so the expected call is
        // tel:2112345678, with the carrier code 21 in front.
        assertEquals("tel:21" + tel.group(1).substring(4), ligacao.getData().toString());
        Matcher gratuito = Pattern.compile("href=\"(tel:0800\\d{7})\"").matcher(texto); // 0800: sem o código
        assertTrue(gratuito.find());
        shadowOf(fones).getWebViewClient().shouldOverrideUrlLoading(fones, gratuito.group(1));
        // The 0800 number must be dialed exactly as written in the page.
        assertEquals(gratuito.group(1), shadowOf(main).getNextStartedActivity().getDataString());

        // recarga: o USSD da operadora
        Fragment recarga = menu(main, R.id.recarga_no_celular);
        recarga.getView().findViewById(R.id.btVivo).performClick();
        Intent ussd = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, ussd.getAction());
        // Tapping btVivo must place an ACTION_CALL to this exact USSD string.
        assertEquals("tel:*7000", ussd.getData().toString());
    }

    /**
     * Selects a drawer item through the activity's listener, idles so the fragment change runs,
     * and returns whatever fragment is then in the container.
     */
    private static Fragment menu(MainActivity main, int item) {
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(item));
        shadowOf(Looper.getMainLooper()).idle();
        return atual(main);
    }

    private static Fragment atual(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Os links da página, como o WebView os resolve. */
    private static List<String> links(String pagina) throws Exception {
        String html;
        // The \A delimiter matches only at the start of input, so next() returns the whole page.
        // An empty page would throw NoSuchElementException.
        try (InputStream in = new URL(pagina).openStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            html = s.next();
        }
        List<String> links = new ArrayList<>();
        Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
        while (m.find()) {
            // Relative hrefs are resolved against the page URL, as the WebView would resolve them,
            // so they match what the client receives on a tap.
            links.add(java.net.URI.create(pagina).resolve(m.group(1)).toString());
        }
        return links;
    }
}
