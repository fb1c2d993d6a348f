/*
 * Walks the registration update end to end on Robolectric. It seeds two accounts and an activated
 * security key, then starts MainActivity and waits for the Home check to open the update
 * invitation. From there it goes through the account list, the password, the security key, the
 * document photos taken in CropActivity and the final submission, checking each screen and dialog
 * message on the way. The static helpers all work on the main looper: idle advances it, espera
 * polls with sleeps, and botao and mensagem act on the latest dialog. Each click is followed by
 * idle so the next assertion sees its effect. A second test checks the invitation's show-again
 * counter on its own.
 */
package br.com.elnoza.integrador.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import br.com.elnoza.integrador.MainActivity;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.account.obj.Account;
import br.com.elnoza.integrador.account.obj.dao.AccountDAO;
import br.com.elnoza.integrador.account.token.ChaveDeSegurancaTest;
import br.com.elnoza.integrador.utils.DatabaseHelper;

/** Atualização cadastral, da checagem da Home ao envio das fotos, contra o stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AtualizacaoCadastralTest {

    /**
     * Advances the main looper clock by 100 ms and runs every task due by then, so posted and
     * delayed UI work has run before the caller asserts anything.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
    }

    /** Espera (no máximo 10 s) as respostas da rede até a condição valer. */
    static void espera(Callable<Boolean> condicao) throws Exception {
        // Runs up to 100 rounds of a 100 ms sleep plus idle. The sleep lets responses from other
        // threads arrive, and idle hands them to the main thread. The loop exits as soon as the
        // condition holds, and the final assert fails the test if it still does not hold after the
        // last round.
        for (int i = 0; i < 100 && !condicao.call(); i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(condicao.call());
    }

    /**
     * Returns whichever fragment currently fills the main container; the test checks its class to
     * know which screen the flow reached.
     */
    static Fragment atual(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Writes the account straight through the DAO into the app database before any activity
     * starts, so the Home check already finds it. Maria's account, 56789, is the one the flow
     * later ends on.
     */
    static void conta(String nome, String agencia, String conta, String digito) throws Exception {
        Account a = new Account();
        a.setName(nome);
        a.setAgency(agencia);
        a.setAccount(conta);
        a.setAccountDigit(digito);
        a.setOwnership(1);
        new AccountDAO(new DatabaseHelper(RuntimeEnvironment.getApplication()).getConnectionSource()).create(a);
    }

    @Test
    public void daChecagemDaHomeAoEnvioDasFotos() throws Exception {
        // Granting camera, storage and phone-state permissions up front makes the app's permission
        // checks pass, so no request interrupts the flow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        conta("Maria", "1234", "56789", "0");
        conta("João", "0042", "1001", "7");
        // Activates the security key through ChaveDeSegurancaTest's helper with these two values;
        // both token steps later depend on it being active.
        ChaveDeSegurancaTest.ativa("1732050807", "693147");
        // setup() drives the activity through create, start and resume, so the Home check begins
        // here.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // a checagem da Home acha documentos pendentes: o item do menu aparece e o convite abre
        espera(() -> main.getSupportFragmentManager().findFragmentByTag("") instanceof DialogUpdateRegister);
        // The menu entry for the registration update is expected to become visible once the check
        // finds pending documents.
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().findItem(R.id.atualizacao_cadastral).isVisible());
        ((DialogUpdateRegister) main.getSupportFragmentManager().findFragmentByTag("")).btnUpdate.performClick();
        idle();
        // The update list shows the first account with refused documents and the second as not
        // updatable in the app.
        RecyclerView lista = (RecyclerView) atual(main).getView().findViewById(R.id.list);
        assertEquals("Documentos recusados: reenvie", texto(lista.getChildAt(0), R.id.status));
        assertEquals("Cadastro não atualizado", texto(lista.getChildAt(1), R.id.status));
        // For the second account, the only outcome is a message sending the user to a branch, and
        // confirming it leaves ListAccountFragment in place.
        lista.getChildAt(1).performClick();
        idle();
        assertEquals("Não é possível atualizar seu cadastro pelo aplicativo. Vá até uma agência.", mensagem());
        botao(DialogInterface.BUTTON_POSITIVE);
        assertTrue(atual(main) instanceof ListAccountFragment);
        // For the first account, confirming the resend question moves on to AuthenticateFragment.
        lista.getChildAt(0).performClick();
        idle();
        assertEquals("Um ou mais documentos enviados não foram aceitos. Deseja reenviar os documentos?", mensagem());
        botao(DialogInterface.BUTTON_POSITIVE);
        assertTrue(atual(main) instanceof AuthenticateFragment);

        // senha errada, depois a certa
        View tela = atual(main).getView();
        ((EditText) tela.findViewById(R.id.password)).setText("0000");
        // With password 0000 the login fails, and the error arrives as a framework AlertDialog,
        // which is the class the wait checks for here.
        tela.findViewById(R.id.btn_login).performClick();
        espera(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        assertEquals("Agência, conta ou senha inválidas.", mensagem());
        ShadowDialog.getLatestDialog().dismiss();
        ((EditText) tela.findViewById(R.id.password)).setText("1357");
        tela.findViewById(R.id.btn_login).performClick();
        // Password 1357 is accepted, and the flow moves on to the token screen.
        espera(() -> atual(main) instanceof TokenFragment);

        // chave errada, depois o código da chave
        tela = chave(main);
        // Reads the code that chave filled in and types a six-digit value that differs from it: if
        // the code is 000000 it types 000001, otherwise 000000.
        String otp = texto(tela, R.id.key_security);
        ((EditText) tela.findViewById(R.id.key_security)).setText(otp.equals("000000") ? "000001" : "000000");
        tela.findViewById(R.id.btn_login).performClick();
        espera(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        assertEquals("Chave de segurança inválida.", mensagem());
        ShadowDialog.getLatestDialog().dismiss();
        // The autofill button puts the correct code back into the field before the second attempt.
        tela.findViewById(R.id.acessoconta_autopreencher_main_token).performClick();
        tela.findViewById(R.id.btn_login).performClick();
        espera(() -> atual(main) instanceof ListDocumentsFragment);

        // documento com foto, frente e verso; ele também vale como CPF
        tela = atual(main).getView();
        // The documents screen shows the CPF formatted with dots and a dash.
        assertEquals("123.456.789-09", texto(tela, R.id.document));
        tela.findViewById(R.id.btn_photo_rg).performClick();
        // The photo button starts an activity for result. Robolectric does not launch it, so the
        // test builds CropActivity itself from the captured intent.
        IntentForResult pedido = shadowOf(main).getNextStartedActivityForResult();
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, pedido.intent).setup().get();
        SurfaceView camera = (SurfaceView) crop.findViewById(R.id.camera_frame);
        // Calls surfaceCreated on every callback registered on the camera view's fake holder, the
        // way the system would when the preview surface appears.
        for (SurfaceHolder.Callback c : shadowOf(camera).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(camera.getHolder());
        }
        // The front photo is blue. The crop screen then asks whether the document has a back, and
        // confirming leads to a second, green capture, after which the activity finishes.
        fotografa(crop, Color.BLUE);
        DialogConfirmRegister verso = (DialogConfirmRegister) crop.getSupportFragmentManager().findFragmentByTag("");
        assertEquals("Seu documento tem verso?", verso.message.getText().toString());
        verso.btnConfirm.performClick();
        idle();
        fotografa(crop, Color.GREEN);
        assertTrue(crop.isFinishing());
        // Hands CropActivity's result code and data back to MainActivity by hand, matched to the
        // original request intent.
        shadowOf(main).receiveResult(pedido.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        idle();
        assertEquals(View.VISIBLE, tela.findViewById(R.id.panel_rg_photo).getVisibility());
        // Ticking this box makes the photographed document also count as the CPF before saving.
        tela.findViewById(R.id.checkbox_cpf).performClick();
        tela.findViewById(R.id.btn_save).performClick();
        idle();
        // Confirms the dialog shown after saving, which leads to the token screen again.
        botao(DialogInterface.BUTTON_POSITIVE);

        // a chave de novo, e as fotos vão
        assertTrue(atual(main) instanceof TokenFragment);
        // No typing is needed here because chave has already autofilled a valid code.
        chave(main).findViewById(R.id.btn_login).performClick();
        espera(() -> atual(main) instanceof ResultFragment);
        tela = atual(main).getView();
        // The result screen echoes the updated account number and the CPF.
        assertEquals("56789", texto(tela, R.id.account));
        assertEquals("123.456.789-09", texto(tela, R.id.cpf));

        // o servidor recebeu tudo: a conta não tem mais pendências
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.atualizacao_cadastral));
        espera(() -> atual(main) instanceof ListAccountFragment);
        lista = (RecyclerView) atual(main).getView().findViewById(R.id.list);
        assertEquals("Sem pendências", texto(lista.getChildAt(0), R.id.status));
    }

    /**
     * Each call to save records a declined invitation. After six of them, showAgain returns false
     * for 15 checks and true on the sixteenth. The next call is true again, which shows the count
     * starts over after that.
     */
    @Test
    public void depoisDeSeisRecusasOConviteSoVoltaNaDecimaSextaChecagem() {
        for (int i = 0; i < 6; i++) {
            assertTrue(DialogUpdateRegister.showAgain());
            DialogUpdateRegister.save();
        }
        for (int i = 0; i < 15; i++) {
            assertFalse(DialogUpdateRegister.showAgain());
        }
        assertTrue(DialogUpdateRegister.showAgain());
        // a contagem recomeça
        assertTrue(DialogUpdateRegister.showAgain());
    }

    /** A câmera do aparelho entrega a foto; o usuário avança com o recorte. */
    static void fotografa(CropActivity crop, int cor) throws Exception {
        // Taps capture, then calls onPictureTaken directly with an 800×600 solid-colour JPEG at
        // quality 90 and a null camera. It then taps next, idling after each step.
        crop.findViewById(R.id.btn_photo).performClick();
        Bitmap foto = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        foto.eraseColor(cor);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        foto.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        crop.onPictureTaken(jpeg.toByteArray(), null);
        idle();
        crop.findViewById(R.id.btn_next).performClick();
        idle();
    }

    /**
     * Reads the text in the standard message view of the most recent dialog.
     */
    static String mensagem() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Casts to the support AlertDialog, so it works only when the latest dialog is of that class.
     */
    static void botao(int qual) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(qual).performClick();
        idle();
    }

    /** O PIN da chave; o código aparece e vai para o campo. */
    static View chave(MainActivity main) throws Exception {
        // Idles first so the PIN dialog opened by the token screen is the latest one. It then
        // enters PIN 1234, confirms, and autofills the code, which must be exactly six digits.
        idle();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etPIN)).setText("1234");
        botao(DialogInterface.BUTTON_POSITIVE);
        View tela = atual(main).getView();
        tela.findViewById(R.id.acessoconta_autopreencher_main_token).performClick();
        assertTrue(texto(tela, R.id.key_security).matches("\\d{6}"));
        return tela;
    }
}
