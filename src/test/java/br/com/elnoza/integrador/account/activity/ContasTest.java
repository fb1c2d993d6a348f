/*
 * These tests drive the account screens under Robolectric. One test follows stored accounts from
 * the drawer through create, list, rename with a cropped camera photo, select, delete with
 * confirmation, and a text query from another app. The other test checks form validation and
 * refusal of a repeated account. Child screens are opened "for result", so the helpers read the
 * intent the parent started, build that activity by hand, and pass its result code back with
 * receiveResult. Around each child screen the parent is paused and stopped, then restarted and
 * resumed, and the main looper is drained. Results are checked both in the views and directly in
 * the database through AccountDAO.
 */
package br.com.elnoza.integrador.account.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import br.com.elnoza.integrador.MainActivity;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.account.fragment.AccountFragment;
import br.com.elnoza.integrador.account.obj.Account;
import br.com.elnoza.integrador.account.obj.dao.AccountDAO;
import br.com.elnoza.integrador.utils.DatabaseHelper;

/** Contas guardadas (cadastrar, listar, editar nome e foto, excluir) e as checagens do formulário. */
@RunWith(RobolectricTestRunner.class)
public class ContasTest {

    @Test
    public void cadastraListaEditaEExcluiContas() throws Exception {
        // Midia is registered under the MediaStore authority before any activity exists, so calls
        // made to that authority during the camera step reach it.
        Robolectric.buildContentProvider(Midia.class).create(MediaStore.AUTHORITY);
        // Granting these before setup lets the screens' permission checks pass without a runtime
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The controller is kept, not just the activity, so MainActivity can later be paused,
        // stopped, restarted and resumed around each child screen.
        ActivityController<MainActivity> controle = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controle.get();
        // Drains work posted to the main looper during setup, such as fragment transactions,
        // before the drawer is used.
        idle();
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);

        // sem conta, o item do menu abre o cadastro
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.acesso_a_conta));
        // cadastra requires that the last action started AccountNewActivity for result. The owner1
        // button id chooses the holder.
        cadastra(controle, "Conta salário", "1234", "567890", R.id.account_new_btn_owner1);
        // The same AccountFragment instance is asserted on for the rest of the test. linhas
        // re-measures its list each time so newly bound rows exist as children.
        AccountFragment lista = (AccountFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals(1, linhas(lista).getAdapter().getItemCount());

        // o botão da lista cadastra a segunda, de 2º titular
        lista.getView().findViewById(R.id.floating_new_account).performClick();
        cadastra(controle, "Poupança", "4321", "11112", R.id.account_new_btn_owner2);
        RecyclerView rv = linhas(lista);
        assertEquals(2, rv.getAdapter().getItemCount());
        // Rows follow insertion order here, so child 0 is the first account saved.
        assertEquals("Conta salário", texto(rv.getChildAt(0), R.id.tvNomeConta));
        // The row shows the agency, two spaces, a bar, two spaces, then the number with its last
        // digit split off by a dash, so 11112 is shown as 1111-2.
        assertEquals("4321  |  1111-2", texto(rv.getChildAt(1), R.id.tvAccount));

        // editar: novo nome e foto da câmera, recortada
        menuDaLinha(rv.getChildAt(0), 0);
        // Item 0 of the row popup started the edit screen for result, and this reads that request.
        IntentForResult edicao = shadowOf(main).getNextStartedActivityForResult();
        // The parent is paused and stopped as if covered by the child. It is restarted and resumed
        // once the result is delivered.
        controle.pause().stop();
        AccountEditActivity edita = Robolectric.buildActivity(AccountEditActivity.class, edicao.intent).setup().get();
        ((EditText) edita.findViewById(R.id.et_name)).setText("Conta principal");
        edita.findViewById(R.id.ivImage).performClick();
        // Item 0 of the image-source dialog leads to a camera capture, as the next assertion
        // checks.
        escolhe(0);
        IntentForResult camera = shadowOf(edita).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The capture intent names a file URI for its output. Its path is where the test writes
        // the photo.
        File foto = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        try (FileOutputStream out = new FileOutputStream(foto)) {
            // A 64×48 PNG is written so the file exists when the capture result arrives.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The capture result carries no data; the screen then starts the crop intent checked
        // below.
        shadowOf(edita).receiveResult(camera.intent, Activity.RESULT_OK, null);
        IntentForResult recorte = shadowOf(edita).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", recorte.intent.getAction());
        // The crop result returns its bitmap under the "data" extra.
        shadowOf(edita).receiveResult(recorte.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888)));
        edita.findViewById(R.id.btn_save).performClick();
        // The edit screen's own result code is handed to MainActivity against the original request
        // intent.
        shadowOf(main).receiveResult(edicao.intent, shadowOf(edita).getResultCode(), null);
        controle.restart().resume();
        idle();
        Account editada = contas(main).get(0);
        assertEquals("Conta principal", editada.getName());
        // The stored image is the camera file's path, not the cropped bitmap.
        assertEquals(foto.getPath(), editada.getImage());
        rv = linhas(lista);
        assertEquals("Conta principal", texto(rv.getChildAt(0), R.id.tvNomeConta));

        // a conta tocada na lista fica no cabeçalho do menu
        rv.getChildAt(1).performClick();
        idle();
        assertEquals("Poupança", ((TextView) nav.getHeaderView(0).findViewById(R.id.tvName)).getText().toString());

        // excluir pede confirmação; "não" mantém, "sim" remove
        menuDaLinha(rv.getChildAt(1), 1);
        responde(Dialog.BUTTON_NEGATIVE);
        assertEquals(2, contas(main).size());
        // Same row and item again, this time answering yes.
        menuDaLinha(rv.getChildAt(1), 1);
        responde(Dialog.BUTTON_POSITIVE);
        List<Account> restantes = contas(main);
        assertEquals(1, restantes.size());
        assertEquals("Conta principal", restantes.get(0).getName());
        // The list drops the row without restarting the screen.
        assertEquals(1, linhas(lista).getAdapter().getItemCount());

        // outro app pergunta pelas contas e recebe a lista no resultado
        Intent pergunta = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Which are my accounts?");
        AccountNewActivity resposta = Robolectric.buildActivity(AccountNewActivity.class, pergunta).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(resposta).getResultCode());
        assertTrue(shadowOf(resposta).getResultIntent().getStringExtra("result").contains("Conta principal"));
    }

    @Test
    public void formularioIncompletoOuContaRepetidaNaoGrava() throws Exception {
        // main only supplies the Context for contas. AccountNewActivity below is built with no
        // start intent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        AccountNewActivity tela = Robolectric.buildActivity(AccountNewActivity.class).setup().get();
        EditText nome = (EditText) tela.findViewById(R.id.account_new_name);
        EditText agencia = (EditText) tela.findViewById(R.id.account_new_agency);
        EditText conta = (EditText) tela.findViewById(R.id.account_new_number);

        // With every field empty, one save sets all three error messages at once.
        tela.findViewById(R.id.btn_save).performClick();
        assertEquals(tela.getString(R.string.account_error_name), nome.getError().toString());
        assertEquals(tela.getString(R.string.account_error_agency), agencia.getError().toString());
        assertEquals(tela.getString(R.string.account_error_number), conta.getError().toString());

        // conta de um só dígito não tem o traço do dígito verificador
        nome.setText("Conta");
        agencia.setText("1234");
        conta.setText("5");
        // Clearing the old error lets the next assertion prove that the name now passes, rather
        // than still showing the earlier error.
        nome.setError(null);
        tela.findViewById(R.id.btn_save).performClick();
        assertNull(nome.getError());
        assertNotNull(conta.getError());
        // The rejected save writes nothing and leaves the screen open.
        assertTrue(contas(main).isEmpty());
        assertTrue(!tela.isFinishing());

        // Two digits are enough. The save stores one account and finishes, with no owner button
        // clicked.
        conta.setText("56");
        tela.findViewById(R.id.btn_save).performClick();
        assertTrue(tela.isFinishing());
        assertEquals(1, contas(main).size());

        // a mesma agência, conta e titularidade outra vez: avisa e não grava
        AccountNewActivity outra = Robolectric.buildActivity(AccountNewActivity.class).setup().get();
        ((EditText) outra.findViewById(R.id.account_new_name)).setText("Outro nome");
        ((EditText) outra.findViewById(R.id.account_new_agency)).setText("1234");
        ((EditText) outra.findViewById(R.id.account_new_number)).setText("56");
        outra.findViewById(R.id.btn_save).performClick();
        // The repeated agency and number with the same ownership only raises a dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(!outra.isFinishing());
        assertEquals(1, contas(main).size());
        // outra titularidade é outra conta
        outra.findViewById(R.id.account_new_btn_owner3).performClick();
        outra.findViewById(R.id.btn_save).performClick();
        assertEquals(2, contas(main).size());
        // Both rows share agency and number, so ownership is what tells them apart.
        assertNotEquals(contas(main).get(0).getOwnership(), contas(main).get(1).getOwnership());
    }

    /** Preenche o cadastro aberto por startActivityForResult e devolve o resultado à MainActivity. */
    private static void cadastra(ActivityController<MainActivity> controle, String nome, String agencia, String conta, int titular) {
        // The parent's next started-for-result intent must target AccountNewActivity, or the
        // assertion fails.
        MainActivity main = controle.get();
        IntentForResult aberta = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AccountNewActivity.class.getName(), aberta.intent.getComponent().getClassName());
        // Pausing and stopping mirrors the child covering the parent. It is undone by restart and
        // resume after the result.
        controle.pause().stop();
        AccountNewActivity tela = Robolectric.buildActivity(AccountNewActivity.class, aberta.intent).setup().get();
        ((EditText) tela.findViewById(R.id.account_new_name)).setText(nome);
        ((EditText) tela.findViewById(R.id.account_new_agency)).setText(agencia);
        ((EditText) tela.findViewById(R.id.account_new_number)).setText(conta);
        // titular is the id of the ownership button to press.
        tela.findViewById(titular).performClick();
        tela.findViewById(R.id.btn_save).performClick();
        // isFinishing being true shows that validation passed and the save went through.
        assertTrue(tela.isFinishing());
        shadowOf(main).receiveResult(aberta.intent, shadowOf(tela).getResultCode(), null);
        controle.restart().resume();
        idle();
        // After the result, the fragment container must hold the account list.
        Fragment mostrado = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals(AccountFragment.class, mostrado.getClass());
    }

    /**
     * The list is measured at exactly 480×800 and laid out so it binds visible rows. With two
     * short rows nothing scrolls, so child index matches adapter position.
     */
    private static RecyclerView linhas(Fragment lista) {
        RecyclerView rv = (RecyclerView) lista.getView().findViewById(R.id.rvAccount);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        return rv;
    }

    private static String texto(View linha, int id) {
        return ((TextView) linha.findViewById(id)).getText().toString();
    }

    /** Abre o menu da linha (popup do support) e toca o item da posição dada. */
    private static void menuDaLinha(View linha, int item) {
        // The popup opens in its own window, which the activity's views cannot reach. The private
        // mViews list of WindowManagerGlobal is read, the window added last is taken, and its
        // ListView is found.
        linha.findViewById(R.id.llPopup).performClick();
        idle();
        List<View> janelas = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        ListView menu = lista(janelas.get(janelas.size() - 1));
        // A null view is allowed here. item serves as both position and id.
        menu.performItemClick(null, item, item);
        idle();
    }

    /** Toca um item da lista do último diálogo. */
    private static void escolhe(int item) {
        // The latest dialog must be an AlertDialog with a list, or the cast and lookup fail.
        ListView itens = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        itens.performItemClick(null, item, item);
        idle();
    }

    /**
     * Depth-first search of the tree. It returns the first ListView met, or null when there is
     * none.
     */
    private static ListView lista(View v) {
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = lista(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }

    private static List<Account> contas(Activity a) throws Exception {
        // A fresh DatabaseHelper on each call reads the rows as they are now.
        return new AccountDAO(new DatabaseHelper(a).getConnectionSource()).queryForAll();
    }

    /**
     * O scanner de mídia do aparelho, que o Android chama ao abrir a câmera com um arquivo de saída
     * (o hospedeiro não o tem); aqui a URI do arquivo segue como está.
     */
    public static class Midia extends ContentProvider {
        /**
         * Returning true marks the provider as loaded.
         */
        @Override public boolean onCreate() { return true; }
        /**
         * arg is taken as a file path and returned as a file URI under EXTRA_STREAM.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle b = new Bundle();
            b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return b;
        }
        /**
         * The remaining operations do nothing and return null or 0.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Toca um botão do último diálogo (o clique chega pelo looper). */
    private static void responde(int botao) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(botao).performClick();
        idle();
    }

    /**
     * Runs the tasks now due on the main looper.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
