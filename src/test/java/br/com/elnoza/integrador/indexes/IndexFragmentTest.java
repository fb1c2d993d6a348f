/*
 * Drives the financial indexes screen end to end: it opens the screen from the navigation menu,
 * switches card lists and periods, checks the data script the chart page receives, then opens the
 * terms of use. Because the chart page never really runs, the grafico helper plays its part. It
 * waits for a fresh WebViewClient on the chart URL, fires onPageFinished itself and returns the
 * last evaluated JavaScript. The ultimo field carries the client from the previous call, so each
 * grafico call must follow exactly one chart reload.
 */
package br.com.elnoza.integrador.indexes;

import static br.com.elnoza.integrador.ui.banners.BannerControllerTest.esperar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Adapter;
import android.widget.AdapterView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.concurrent.TimeUnit;

import br.com.elnoza.integrador.MainActivity;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.indexes.activity.TermsOfUseActivity;
import br.com.elnoza.integrador.indexes.fragment.IndexFragment;

@RunWith(RobolectricTestRunner.class)
public class IndexFragmentTest {

    /**
     * The chart page the fragment loads; grafico only proceeds once the WebView's last loaded URL
     * equals this.
     */
    private static final String GRAFICO = "file:///android_asset/graph/area-basic.htm";

    /** Menu → autenticação do aparelho → cotações; toque num cartão e no período 1m → gráfico; termos de uso. */
    @Test
    public void indicesDoMenuAteOGraficoEOsTermos() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions are granted before MainActivity is built, so they are already held when
        // it starts.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu()
                .findItem(R.id.indices_financeiros));
        shadowOf(Looper.getMainLooper()).idle();
        IndexFragment tela = (IndexFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        View v = tela.getView();
        AdapterView<?> cartoes = (AdapterView<?>) v.findViewById(R.id.cfIndices);
        WebView grafico = (WebView) v.findViewById(R.id.wvGraphics);

        String dados = grafico(grafico);
        assertEquals(3, cartoes.getAdapter().getCount());
        // The first load holds a single point (a Date.UTC date and a value starting with 13.2),
        // followed by the renderChart call.
        assertTrue(dados, dados.matches("setData\\(\\[\\[Date.UTC\\(2024,04,03,17,00\\),13.2\\d*\\]\\]\\);renderChart\\(\\);"));

        // o segundo cartão (BBDC4) e o período de um mês: 30 pregões do histórico
        Adapter adapter = cartoes.getAdapter();
        // The adapter builds a fresh view for position 1 (no convert view), which receives only
        // ACTION_DOWN. Idling three seconds of looper time lets any delayed work from the touch
        // run before the next chart is read.
        adapter.getView(1, null, cartoes).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        dados = grafico(grafico);
        assertTrue(dados, dados.contains(",13.640000]]"));
        v.findViewById(R.id.bt1m).performClick();
        dados = grafico(grafico);
        // Counting by split: 30 points split the text into 31 pieces, so length minus one gives
        // 30.
        assertEquals(30, dados.split("Date.UTC").length - 1);
        assertTrue(dados, dados.endsWith(",13.640000]]);renderChart();"));

        // índices (DJI, NIK) e indicadores (IBOV, CDI: três meses), cada um com o gráfico do primeiro
        v.findViewById(R.id.btIndices).performClick();
        dados = grafico(grafico);
        assertEquals(2, cartoes.getAdapter().getCount());
        assertTrue(dados, dados.startsWith("setData([[Date.UTC(2024,04,03,17,00),39406.200]]"));
        v.findViewById(R.id.btIndicadores).performClick();
        dados = grafico(grafico);
        assertEquals(2, cartoes.getAdapter().getCount());
        assertEquals(30, dados.split("Date.UTC").length - 1);

        // moedas: sem gráfico
        Adapter indicadores = cartoes.getAdapter();
        v.findViewById(R.id.btMoedas).performClick();
        // Waits until the adapter object differs from the indicators one, so the count check reads
        // the currency list and not the previous one.
        esperar(() -> cartoes.getAdapter() != indicadores);
        assertEquals(2, cartoes.getAdapter().getCount());
        assertEquals(View.INVISIBLE, v.findViewById(R.id.llGraphics).getVisibility());

        // A RoboMenuItem carrying only the id is enough to drive the fragment's options handler.
        tela.onOptionsItemSelected(new RoboMenuItem(R.id.terms_of_use));
        Intent termos = shadowOf(main).getNextStartedActivity();
        assertEquals(TermsOfUseActivity.class.getName(), termos.getComponent().getClassName());
        TermsOfUseActivity t = Robolectric.buildActivity(TermsOfUseActivity.class, termos).setup().get();
        // Only checks that some HTML was passed to loadDataWithBaseURL, not what it says.
        assertTrue(shadowOf((WebView) t.findViewById(R.id.wvWeb)).getLastLoadDataWithBaseURL().data.length() > 0);
    }

    /**
     * The client seen by the last grafico call; requiring a different one means a client left over
     * from an earlier load does not count as a new chart.
     */
    private WebViewClient ultimo;

    /** Espera a próxima página do gráfico e faz o papel dela: fim do carregamento → o script injetado. */
    private String grafico(WebView grafico) throws InterruptedException {
        esperar(() -> GRAFICO.equals(shadowOf(grafico).getLastLoadedUrl())
                && shadowOf(grafico).getWebViewClient() != null && shadowOf(grafico).getWebViewClient() != ultimo);
        ultimo = shadowOf(grafico).getWebViewClient();
        // Calling onPageFinished by hand triggers the fragment's script injection, since the
        // shadow WebView does not load the page itself.
        ultimo.onPageFinished(grafico, GRAFICO);
        // Idling runs any posted work before getLastEvaluatedJavascript is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(grafico).getLastEvaluatedJavascript();
    }
}
