/*
 * Tests a card-app deep link: an ACTION_VIEW intent with the elnozavarejo scheme must resolve to
 * Home, and Home must start MainActivity. The account tap from WebFragmentTest.tocaConta then
 * opens TransactionActivity. After the login page is loaded, the injected scripts must include a
 * PagamentoCartoes call built from the link's query values.
 */
package br.com.elnoza.integrador.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import br.com.elnoza.integrador.MainActivity;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.account.TransactionActivity;
import br.com.elnoza.integrador.account.access.WebFragmentTest;

/** O link do aplicativo de cartões leva o pagamento de fatura para a sessão da conta. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void linkDeCartoesInjetaOPagamentoDepoisDoLogin() throws Exception {
        WebFragmentTest.preparaAparelho();
        WebFragmentTest.guardaConta("1234", "56789", "0");
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("elnozavarejo://BDNAndroidCartoes?sessao=81723&usuario=4410&bin=411111&cartao=1111"));
        // Restricting the intent to the app's own package makes resolveActivity consult only this
        // app's manifest filters.
        link.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(Home.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, 0).activityInfo.name);

        Home home = Robolectric.buildActivity(Home.class, link).setup().get();
        Intent proxima = shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), proxima.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, proxima).setup().get();
        WebFragmentTest.idle();
        TransactionActivity sessao = Robolectric.buildActivity(TransactionActivity.class,
                WebFragmentTest.tocaConta(main)).setup().get();
        WebView web = (WebView) sessao.findViewById(R.id.wvMobile);
        String login = WebFragmentTest.urlCarregada(web);
        // This path ends with campaign 660102, while the limit shortcut in HomeFragmentTest
        // expects 660101.
        assertTrue(login, login.endsWith("&codigoCampanha=660102"));
        List<String> scripts = WebFragmentTest.carrega(web, login);
        // Traced from the link, sessao=81723, usuario=4410, bin=411111 and cartao=1111 give
        // "PagamentoCartoes(81723, 4410,411111,1111)". contains needs an exactly equal element, so
        // the space after only the first comma must match too.
        assertTrue(scripts.toString(), scripts.contains("PagamentoCartoes(81723, 4410,411111,1111)"));
    }
}
