/*
 * Walks the "economia em dia" screens inside MainActivity. It opens the section from the drawer
 * and waits for the latest publication. It shows the error toast when the server property points
 * to an unreachable address, then switches categories. It downloads and opens the PDF, adds a
 * favorite and removes it from the favorites screen, picks April 2024 and opens the team list.
 * Each asynchronous load is followed by esperar with the condition that marks it done. The server
 * address is read from the Servidor.PROPRIEDADE system property, which the test changes and then
 * restores.
 */
package br.com.elnoza.integrador.economy;

import static br.com.elnoza.integrador.ui.banners.BannerControllerTest.esperar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import br.com.elnoza.integrador.MainActivity;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.economy.activity.EconomyFavoritesActivity;
import br.com.elnoza.integrador.economy.activity.EconomyWhoWeAreActivity;
import br.com.elnoza.integrador.economy.fragment.EconomyMonthFragment;
import br.com.elnoza.integrador.utils.Servidor;

@RunWith(RobolectricTestRunner.class)
public class EconomyInDayFragmentTest {

    /** Menu → categorias por SOAP → PDF → favorito (lista e remoção) → mês escolhido → quem somos. */
    @Test
    public void economiaEmDiaDoMenuAteOsFavoritosEOMes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Storage permissions and a mounted external storage let the PDF be written to a file
        // whose size is checked later.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling first lets the first-open walkthrough start the activities that the loop below
        // discards.
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(main).getNextStartedActivity() != null) ; // o passo a passo da primeira abertura
        // The drawer selection is invoked directly with the item from nav_view's own menu.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu()
                .findItem(R.id.economia_em_dia));
        shadowOf(Looper.getMainLooper()).idle();
        Fragment tela = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        View v = tela.getView();
        TextView titulo = (TextView) v.findViewById(R.id.tvTitlePublication);
        TextView data = (TextView) v.findViewById(R.id.tvDateLastPublication);
        // The title fills in only after the publications load, so the assertion waits for it.
        esperar(() -> titulo.getText().length() > 0);
        assertEquals("Boletim diário", titulo.getText().toString());

        // sem rede, o erro aparece
        String servidor = System.getProperty(Servidor.PROPRIEDADE);
        // Port 1 on loopback refuses connections, so the Conjuntura request fails; the finally
        // block restores the old address before the later requests.
        System.setProperty(Servidor.PROPRIEDADE, "http://127.0.0.1:1");
        try {
            v.findViewById(R.id.btConjuntura).performClick();
            esperar(() -> "Erro ao carregar dados".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.setProperty(Servidor.PROPRIEDADE, servidor);
        }

        v.findViewById(R.id.btDestaqueExpresso).performClick();
        esperar(() -> titulo.getText().toString().equals("Destaque expresso"));
        v.findViewById(R.id.btConjuntura).performClick();
        esperar(() -> titulo.getText().toString().equals("Conjuntura econômica"));
        // This screen shows the date without zero padding, while the favorites list uses
        // dd/MM/yyyy.
        assertEquals("Conjuntura - 8/5/2024", data.getText().toString());

        // o PDF baixa e abre pelo seletor de leitores
        v.findViewById(R.id.llVisualizar).performClick();
        // A lambda can only capture effectively final locals, so the started intent is stored in a
        // one-element array.
        Intent[] aberto = new Intent[1];
        esperar(() -> (aberto[0] = shadowOf(main).getNextStartedActivity()) != null);
        // The started activity is a chooser; the inner EXTRA_INTENT holds the PDF view intent and
        // its file path.
        Intent pdf = aberto[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", pdf.getType());
        assertTrue(new File(pdf.getData().getPath()).length() > 0);

        // favorito: acrescentado aqui, listado e removido na tela de favoritos
        v.findViewById(R.id.llAddFavorites).performClick();
        // After the tap, the button label turns to "Remover", which shows the item is now a
        // favorite.
        assertEquals("Remover", ((TextView) v.findViewById(R.id.tvFavorite)).getText().toString());
        // The options item is sent straight to the fragment through a RoboMenuItem.
        tela.onOptionsItemSelected(new RoboMenuItem(R.id.favorites));
        Intent favoritos = shadowOf(main).getNextStartedActivity();
        EconomyFavoritesActivity fav = Robolectric.buildActivity(EconomyFavoritesActivity.class, favoritos).setup().get();
        // The favorites list is filtered by category, and Conjuntura holds the one item just
        // added.
        fav.findViewById(R.id.btConjuntura).performClick();
        ListView lista = (ListView) fav.findViewById(R.id.lvPublicacoes);
        assertEquals(1, lista.getAdapter().getCount());
        View linha = lista.getAdapter().getView(0, null, lista);
        assertEquals("08/05/2024", ((TextView) linha.findViewById(R.id.tvDate)).getText().toString());
        linha.findViewById(R.id.llAddFavorites).performClick();
        // Removing the only favorite leaves the list with no adapter rather than an empty one.
        assertEquals(null, lista.getAdapter());

        // abril de 2024: só a conjuntura desse mês
        v.findViewById(R.id.btMonth).performClick();
        DatePickerDialog mes = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so 3 is April.
        mes.updateDate(2024, 3, 1);
        mes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the month fragment replace the current one in fragment_container.
        shadowOf(Looper.getMainLooper()).idle();
        EconomyMonthFragment doMes = (EconomyMonthFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ListView publicacoes = (ListView) doMes.getView().findViewById(R.id.lvPublicacoes);
        assertEquals(1, publicacoes.getAdapter().getCount());
        View artigo = publicacoes.getAdapter().getView(0, null, publicacoes);
        assertEquals("15/04/2024", ((TextView) artigo.findViewById(R.id.tvDate)).getText().toString());

        // quem somos: as equipes de urlQuemSomos
        doMes.onOptionsItemSelected(new RoboMenuItem(R.id.about));
        EconomyWhoWeAreActivity quem = Robolectric.buildActivity(EconomyWhoWeAreActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView equipes = (ListView) quem.findViewById(R.id.lvQuemSomos);
        // The team list loads asynchronously; the assertion runs only once an adapter is set.
        esperar(() -> equipes.getAdapter() != null);
        assertEquals(2, equipes.getAdapter().getCount());
    }
}
