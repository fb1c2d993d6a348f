/*
 * Tests the limit-query shortcut on MainActivity's home screen under Robolectric, using
 * WebFragmentTest helpers for device setup, accounts, idling and reading the WebView's loaded URL.
 * After one guardaConta call, tapping llConsultaLimite must start TransactionActivity, and its
 * WebView login URL must carry the campaign code. After two calls, the same tap must instead leave
 * AccountFragment in the fragment container.
 */
package br.com.elnoza.integrador.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import br.com.elnoza.integrador.MainActivity;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.account.TransactionActivity;
import br.com.elnoza.integrador.account.access.WebFragmentTest;
import br.com.elnoza.integrador.account.fragment.AccountFragment;

/** O atalho de consulta de limite da Home entra na sessão com a campanha code_limit. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    @Before
    public void aparelho() {
        // Runs before each test, so both tests start from the same device state.
        WebFragmentTest.preparaAparelho();
    }

    @Test
    public void consultaLimiteComUmaContaAbreASessaoComACampanha() throws Exception {
        WebFragmentTest.guardaConta("1234", "56789", "0");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebFragmentTest.idle();
        // Empties the queue of started activities, so the next getNextStartedActivity call returns
        // only what the click starts.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // o tutorial da primeira abertura
        }
        main.findViewById(R.id.llConsultaLimite).performClick();
        Intent proxima = shadowOf(main).getNextStartedActivity();
        assertEquals(TransactionActivity.class.getName(), proxima.getComponent().getClassName());

        TransactionActivity sessao = Robolectric.buildActivity(TransactionActivity.class, proxima).setup().get();
        String login = WebFragmentTest.urlCarregada((WebView) sessao.findViewById(R.id.wvMobile));
        // The pattern requires a jsessionid of word characters, an im value of word characters or
        // percent escapes, and codigoCampanha as the last parameter. Passing login as the message
        // shows the actual URL when the match fails.
        assertTrue(login, login.matches(".*/Login\\.do;jsessionid=\\w+\\?im=[\\w%]+&codigoCampanha=660101"));
    }

    @Test
    public void consultaLimiteComVariasContasMostraALista() throws Exception {
        WebFragmentTest.guardaConta("1234", "56789", "0");
        WebFragmentTest.guardaConta("0042", "1001", "7");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebFragmentTest.idle();
        while (shadowOf(main).getNextStartedActivity() != null) {
            // o tutorial da primeira abertura
        }
        main.findViewById(R.id.llConsultaLimite).performClick();
        // Idling runs queued main-looper work, such as a fragment transaction, before the
        // container is read.
        WebFragmentTest.idle();
        assertEquals(AccountFragment.class, main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getClass());
    }
}
