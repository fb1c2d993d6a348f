/*
 * Runs the scheduled-withdrawal flow from the navigation menu on a device with NFC enabled, then
 * checks what HceService answers to a cash machine. The test adds two withdrawals through the edit
 * fragment, edits the second, makes it the default and deletes the other. After each change it
 * compares the AID_SELECT answer with the bytes resposta builds from 22 digits. The main field
 * holds the activity so the tela, opcao and mensagem helpers can reach the current fragment, the
 * row popup and the latest dialog. idle advances the main looper 100 ms between steps.
 */
package br.com.elnoza.integrador.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.concurrent.TimeUnit;

import br.com.elnoza.integrador.MainActivity;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.utils.Constants;

/** Saque programado pelo menu num aparelho com NFC, e a resposta do HceService ao caixa. */
@RunWith(RobolectricTestRunner.class)
public class SaqueProgramadoTest {

    /**
     * Sent after the two selects; the service must answer it with null.
     */
    private static final byte[] COMANDO_DESCONHECIDO = {0x00, (byte) 0xb2, 0x01, 0x0c, 0x00};

    private MainActivity main;

    @Test
    public void cadastrarEditarPadraoExcluirEOCaixaLe() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Three settings together make NFC look present and on: the hardware flag, the
        // package-manager feature and the adapter's enabled state.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.withdrawal));
        idle();

        // sem saques, o menu abre o cadastro; agência em branco é recusada
        View form = tela(ScheduledWithDrawalEditFragment.class);
        form.findViewById(R.id.buttonSave).performClick();
        assertEquals(main.getString(R.string.agency_account_invalid), mensagem());
        preencher(form, "1234", "1234567", R.id.btOwner1);
        form.findViewById(R.id.labelAmount1).performClick();
        form.findViewById(R.id.buttonSave).performClick();
        idle();

        ListView lista = (ListView) tela(ScheduledWithDrawalListFragment.class).findViewById(R.id.list);
        assertEquals(1, lista.getAdapter().getCount());
        Intent hce = shadowOf(app).getNextStartedService();
        assertEquals(HceService.class.getName(), hce.getComponent().getClassName());
        // Builds the service from the intent the save started and runs create and startCommand, as
        // the system would after that start request.
        HceService servico = Robolectric.buildService(HceService.class, hce).create().startCommand(0, 1).get();
        assertArrayEquals(Constants.PPSE_SELECT_RESP, servico.processCommandApdu(Constants.PPSE_SELECT, null));
        // With one withdrawal saved, AID_SELECT answers with its digits.
        assertArrayEquals(resposta("0012340123456721100050"), servico.processCommandApdu(Constants.AID_SELECT, null));
        assertNull(servico.processCommandApdu(COMANDO_DESCONHECIDO, null));

        // segundo saque, não padrão; o valor digitado tem de ser múltiplo de R$ 10
        tela(ScheduledWithDrawalListFragment.class).findViewById(R.id.buttonAddWithdrawal).performClick();
        idle();
        form = tela(ScheduledWithDrawalEditFragment.class);
        preencher(form, "4321", "98765", R.id.btOwnerUnique);
        ((CheckBox) form.findViewById(R.id.checkboxDefault)).setChecked(false);
        EditText valor = (EditText) form.findViewById(R.id.textAmount);
        // Digits are formatted as currency as they are typed, so 1255 shows as 1.255,00. That
        // value fails the multiple-of-10 rule on save, while 1250 later passes.
        valor.setText("1255");
        assertEquals("1.255,00", valor.getText().toString());
        form.findViewById(R.id.buttonSave).performClick();
        assertEquals(main.getString(R.string.amount_validation), mensagem());
        // digitado com o ponto de milhar e sem vírgula
        valor.setText("1.255");
        assertEquals("1.255,00", valor.getText().toString());
        // apagar o campo e digitar de novo: volta a ser formatado
        valor.setText("");
        valor.setText("1250");
        assertEquals("1.250,00", valor.getText().toString());
        form.findViewById(R.id.buttonSave).performClick();
        idle();
        lista = (ListView) tela(ScheduledWithDrawalListFragment.class).findViewById(R.id.list);
        assertEquals(2, lista.getAdapter().getCount());
        assertEquals("1.250,00", texto(lista, 1, R.id.labelAmount));

        // editar o segundo: R$ 100
        opcao(lista, 1, "Editar");
        form = tela(ScheduledWithDrawalEditFragment.class);
        assertEquals("9876-5", ((EditText) form.findViewById(R.id.textAccount)).getText().toString());
        assertEquals("1.250,00", valor(form));
        // labelAmount2 replaces the typed amount with a preset that the list then shows as 100,00.
        form.findViewById(R.id.labelAmount2).performClick();
        form.findViewById(R.id.buttonSave).performClick();
        idle();
        lista = (ListView) tela(ScheduledWithDrawalListFragment.class).findViewById(R.id.list);
        assertEquals("100,00", texto(lista, 1, R.id.labelAmount));

        // o segundo vira o padrão, e o caixa recebe ele
        opcao(lista, 1, "Definir como padrão");
        // Once the second withdrawal is the default, AID_SELECT answers with its digits instead of
        // the first one's.
        assertArrayEquals(resposta("0043210009876511100100"), servico.processCommandApdu(Constants.AID_SELECT, null));

        // excluir o padrão (agora a primeira linha): o que resta volta a ser o padrão
        lista = (ListView) tela(ScheduledWithDrawalListFragment.class).findViewById(R.id.list);
        opcao(lista, 0, "Excluir");
        assertEquals(main.getString(R.string.delete_message_confirm),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, lista.getAdapter().getCount());
        // With the default deleted, the first withdrawal's digits come back.
        assertArrayEquals(resposta("0012340123456721100050"), servico.processCommandApdu(Constants.AID_SELECT, null));
    }

    /** DF 01 0B, os 22 dígitos do saque dois a dois (BCD) e 90 00. */
    private static byte[] resposta(String digitos) {
        // Sixteen bytes: the tag and length in indexes 0 to 2, eleven digit bytes in 3 to 13, 0x90
        // in 14, and index 15 left at its default 0.
        byte[] r = new byte[16];
        r[0] = (byte) 0xDF;
        r[1] = 0x01;
        r[2] = 0x0B;
        for (int i = 0; i < 11; i++) {
            // Each digit pair is parsed as hex so the byte's nibbles equal the digits: "12" gives
            // 0x12, not decimal 12. A string shorter than 22 digits throws.
            r[3 + i] = (byte) Integer.parseInt(digitos.substring(2 * i, 2 * i + 2), 16);
        }
        r[14] = (byte) 0x90;
        return r;
    }

    private void preencher(View form, String agencia, String conta, int titular) {
        ((EditText) form.findViewById(R.id.textAgency)).setText(agencia);
        ((EditText) form.findViewById(R.id.textAccount)).setText(conta);
        // Clicks the owner button given by id, such as btOwner1 or btOwnerUnique.
        form.findViewById(titular).performClick();
    }

    private static String valor(View form) {
        return ((EditText) form.findViewById(R.id.textAmount)).getText().toString();
    }

    /** Abre o menu da linha e toca a opção pelo título. */
    private void opcao(ListView lista, int linha, String titulo) {
        lista.getChildAt(linha).findViewById(R.id.imageOption).performClick();
        idle();
        // The popup's content view is used as a ListView. Each item is matched by toString against
        // the title and clicked with position and id both set to i.
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (titulo.equals(menu.getAdapter().getItem(i).toString())) {
                menu.performItemClick(menu.getChildAt(i), i, i);
            }
        }
        idle();
    }

    private static String texto(ListView lista, int linha, int id) {
        return ((TextView) lista.getChildAt(linha).findViewById(id)).getText().toString();
    }

    /**
     * Asserts the container holds exactly the expected fragment class, so a step that landed on
     * the wrong screen fails here rather than at a later view lookup.
     */
    private View tela(Class<? extends Fragment> tipo) {
        Fragment tela = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals(tipo, tela.getClass());
        return tela.getView();
    }

    private static String mensagem() {
        // Reads the message of the latest dialog and dismisses it, so it does not stay over the
        // screen during the next steps.
        Dialog erro = ShadowDialog.getLatestDialog();
        String texto = ((TextView) erro.findViewById(android.R.id.message)).getText().toString();
        erro.dismiss();
        return texto;
    }

    private static void idle() {
        // Advances the main looper clock 100 ms and runs the tasks that fall due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
    }
}
