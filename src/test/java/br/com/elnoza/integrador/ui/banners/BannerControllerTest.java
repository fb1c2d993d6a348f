/*
 * Opens the main activity with a saved account, waits for its network data, and then exercises the
 * two home carousels. In the apps pager, an installed package opens through its launcher activity
 * and a package that is not installed goes to a market: link. In the banner pager, each of the ten
 * banners is touched in turn. The banner's type, parsed from its data, picks the expected result:
 * a view intent, an app, the slide show, the video activity, or a fragment in the main container.
 * After each touch the test returns to the home item. esperar is public and other test classes use
 * it as their polling helper.
 */
package br.com.elnoza.integrador.ui.banners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import br.com.elnoza.integrador.MainActivity;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.SlideShowActivity;
import br.com.elnoza.integrador.VideoActivity;
import br.com.elnoza.integrador.account.access.WebFragmentTest;
import br.com.elnoza.integrador.account.token.fragment.MySecurityKeyFragment;
import br.com.elnoza.integrador.home.HomeFragment;
import br.com.elnoza.integrador.indexes.fragment.IndexFragment;
import br.com.elnoza.integrador.register.ListAccountFragment;
import br.com.elnoza.integrador.ui.apps.AppsAdapter;
import br.com.elnoza.integrador.ui.banners.obj.BannerBase;

@RunWith(RobolectricTestRunner.class)
public class BannerControllerTest {

    /** Um processo novo: sem os banners registrados por um teste anterior. */
    @Before
    public void processoNovo() {
        BannerController.appendBanner = null;
    }

    @Test
    public void bannersDaHomeCadaTipoDeToque() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WebFragmentTest.guardaConta("1234", "56789", "0"); // a conta guardada dá a campanha dos banners personalizados
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(main).getNextStartedActivity() != null) ; // o passo a passo da primeira abertura

        // os outros apps (urlApps): o instalado abre, o outro vai para a loja
        ComponentName cartoes = new ComponentName("com.elnoza.cartoes", "com.elnoza.cartoes.Inicio");
        // Registering an activity with a MAIN/LAUNCHER filter makes the package manager report
        // this package as installed with a launchable activity.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(cartoes);
        IntentFilter inicio = new IntentFilter(Intent.ACTION_MAIN);
        inicio.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(cartoes, inicio);
        ViewPager apps = (ViewPager) main.findViewById(R.id.vpApps);
        // The adapter is set only after the apps data has arrived; the extra 100 ms of looper time
        // then lets the grid fill its children.
        esperar(() -> apps.getAdapter() instanceof AppsAdapter);
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        GridView grade = (GridView) apps.getChildAt(0);
        // Two entries are expected: index 0 is the package registered above, and index 1 is a
        // package that is not installed.
        assertEquals(2, grade.getChildCount());
        grade.getChildAt(0).performClick();
        Intent abre = shadowOf(app).getNextStartedActivity();
        assertEquals(cartoes, abre.getComponent());
        grade.getChildAt(1).performClick();
        assertEquals("market://details?id=com.elnoza.investimentos", shadowOf(app).getNextStartedActivity().getDataString());

        // os banners de urlBanners e urlCustomBanners, tocados um a um
        ViewPager banners = (ViewPager) main.findViewById(R.id.home_page_banner);
        // Polls until the banner adapter holds exactly ten items, so that every index used by the
        // loop below exists.
        esperar(() -> banners.getAdapter() != null && banners.getAdapter().getCount() == 10);
        // Counts banners by type number: the parsed type is the array index, so a type above 7
        // would throw ArrayIndexOutOfBoundsException.
        int[] porTipo = new int[8];
        for (int i = 0; i < 10; i++) {
            // The pager is looked up again on every pass because the navigation back to home at
            // the end of a pass can put a new view in the container.
            BannerViewPager pager = (BannerViewPager) main.findViewById(R.id.home_page_banner);
            pager.stopAnimation(); // o dedo do usuário no carrossel
            // Passing false moves to page i without a smooth scroll, so no animation is left
            // pending when the click runs.
            pager.setCurrentItem(i, false);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            BannerView<?> banner = (BannerView<?>) ((FragmentPagerAdapter) pager.getAdapter()).getItem(i);
            BannerBase dados = banner.getData();
            banner.getView().performClick();
            shadowOf(Looper.getMainLooper()).idle();
            int tipo = Integer.parseInt(dados.getType());
            porTipo[tipo]++;
            // For the fragment types the intent is not read, so it may be null there.
            Intent aberta = shadowOf(app).getNextStartedActivity();
            switch (tipo) {
                case BannerController.BANNERS_TYPE_URL:
                    assertEquals(Intent.ACTION_VIEW, aberta.getAction());
                    assertEquals(dados.getLink(), aberta.getDataString());
                    break;
                case BannerController.BANNERS_TYPE_APPS: // instalado: abre o app
                    assertEquals(cartoes, aberta.getComponent());
                    break;
                case BannerController.BANNERS_TYPE_INTERNO:
                    SlideShowActivity slides = Robolectric.buildActivity(SlideShowActivity.class, aberta).setup().get();
                    // The slide show is built from the banner's intent, and its pager must have
                    // one page per content entry.
                    assertEquals(dados.getContent().length, ((ViewPager) slides.findViewById(R.id.slideshow_pager)).getAdapter().getCount());
                    break;
                case BannerController.BANNERS_TYPE_VIDEO:
                    assertEquals(VideoActivity.class.getName(), aberta.getComponent().getClassName());
                    assertEquals(dados.getContent()[0], aberta.getStringExtra("url"));
                    break;
                case BannerController.BANNERS_TYPE_HOME:
                    assertEquals(IndexFragment.class, atual(main).getClass());
                    break;
                case BannerController.BANNERS_TYPE_REGISTER: // as contas com documentos pendentes
                    // This case polls instead of asserting at once, because the list fragment may
                    // appear only after later looper work.
                    esperar(() -> atual(main) instanceof ListAccountFragment);
                    break;
                case BannerController.BANNERS_TYPE_MTOKEN:
                    assertEquals(MySecurityKeyFragment.class, atual(main).getClass());
                    break;
                default:
                    break;
            }
            // Navigating to the home item brings back the fragment that holds the banner pager, so
            // the next pass starts from home.
            if (!(atual(main) instanceof HomeFragment)) {
                main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.inicio));
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        // Index is the type and value is the count. For example, 3 banners have type 1 and 2 have
        // type 4, and the counts add up to the ten banners.
        assertEquals("[0, 3, 1, 1, 2, 1, 1, 1]", Arrays.toString(porTipo));
    }

    private static Fragment atual(MainActivity main) {
        // Returns whatever fragment currently occupies fragment_container, or null when it is
        // empty.
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Espera (no máximo 10 s) as respostas da rede até a condição valer. */
    public static void esperar(BooleanSupplier pronto) throws InterruptedException {
        // The condition is checked before the first sleep, so one that already holds costs no
        // wait.
        boolean pronta = pronto.getAsBoolean();
        // Up to 200 rounds of 50 ms, about 10 seconds. Each round idles the main looper so that
        // callbacks posted from network threads run.
        for (int i = 0; i < 200 && !pronta; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            pronta = pronto.getAsBoolean();
        }
        // Fails the test when the time runs out with the condition still false.
        assertTrue(pronta);
    }
}
