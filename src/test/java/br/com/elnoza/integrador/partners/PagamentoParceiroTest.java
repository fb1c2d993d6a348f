/*
 * Tests partner payment links opened through Home. abreLink builds a browsable link on the app's
 * own scheme, checks that the manifest routes it to Home, and starts Home with it; Home then
 * checks the partner and the boleto on the server. On success, IntegradorApplication holds the
 * boleto and partner data, and the next intent opens MainActivity at AccountFragment. For an
 * unknown partner, an unknown order or a path without an order, alerta reads the error dialog and
 * no activity is started.
 */
package br.com.elnoza.integrador.partners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

import br.com.elnoza.integrador.IntegradorApplication;
import br.com.elnoza.integrador.MainActivity;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.account.access.WebFragmentTest;
import br.com.elnoza.integrador.account.fragment.AccountFragment;
import br.com.elnoza.integrador.account.token.ChaveDeSegurancaTest;
import br.com.elnoza.integrador.home.Home;

/** J5b: o link de pagamento de um parceiro (home.Home) valida o parceiro e o boleto no servidor. */
@RunWith(RobolectricTestRunner.class)
public class PagamentoParceiroTest {

    private static Home abreLink(String caminho) {
        Application app = RuntimeEnvironment.getApplication();
        // The scheme comes from the app_name_scheme string, so the link follows whatever scheme
        // the resources declare.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.app_name_scheme) + "://" + caminho))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(Home.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // After the manifest check, the intent is made explicit so buildActivity starts Home
        // directly.
        link.setClassName(app, Home.class.getName());
        return Robolectric.buildActivity(Home.class, link).setup().get();
    }

    @Test
    public void linkDoParceiroAbreAsContasComOBoleto() throws Exception {
        WebFragmentTest.guardaConta("1234", "56789", "0");

        Home home = abreLink("pagamento/interapps/lojaexemplo/PED1001");
        // Gets the intent that follows Home through ChaveDeSegurancaTest.proxima. The boleto and
        // campaign id are checked only after it, once the server answers have been stored.
        Intent proxima = ChaveDeSegurancaTest.proxima(home);
        assertNotNull(proxima);
        assertEquals("23790123016000000005325000456704179850000012345",
                IntegradorApplication.getInstance().getInfosBoleto().getBoleto());
        assertEquals(321, IntegradorApplication.getInstance().getInfosPartner().getIdCampanha());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, proxima).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment tela = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals(AccountFragment.class, tela.getClass());
    }

    private static String alerta() throws Exception {
        Dialog alerta = null;
        // Polls up to 100 times, sleeping 50 ms and advancing the looper 100 ms each round, until
        // the latest dialog is a showing AlertDialog. This gives the server request real time to
        // answer.
        for (int i = 0; i < 100 && !(alerta instanceof AlertDialog && alerta.isShowing()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            alerta = ShadowDialog.getLatestDialog();
        }
        String msg = ((TextView) alerta.findViewById(android.R.id.message)).getText().toString();
        // Dismissing matters because the wait requires isShowing: the next call must find a new
        // dialog, not this one.
        alerta.dismiss();
        return msg;
    }

    @Test
    public void parceiroOuBoletoDesconhecidoMostraOErro() throws Exception {
        Home home = abreLink("pagamento/interapps/lojadesconhecida/PED1001");
        assertEquals("Parceiro inexistente.", alerta());
        // A rejected partner leaves no partner info stored in the application.
        assertNull(IntegradorApplication.getInstance().getInfosPartner());
        assertNull(shadowOf(home).getNextStartedActivity());

        home = abreLink("pagamento/interapps/lojaexemplo/PED9999");
        assertEquals("Erro ao consultar boleto.", alerta());
        assertNull(IntegradorApplication.getInstance().getInfosBoleto());
        assertNull(shadowOf(home).getNextStartedActivity());

        // Without the order segment, the link must be rejected as invalid before any activity
        // starts.
        home = abreLink("pagamento/interapps/lojaexemplo");
        assertEquals("Link de pagamento inválido.", alerta());
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
