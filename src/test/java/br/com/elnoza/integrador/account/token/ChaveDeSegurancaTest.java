/*
 * These tests cover the security key reached from the drawer. They activate a key by name and two
 * codes, set the PIN, show the one-time code with its countdown, unlock by PIN with an attempt
 * count, report the 2D code even across a screen rotation, and use the menu to change the PIN,
 * rename and delete. Several steps finish off the main thread, so the helpers poll in bounded
 * rounds, each a real sleep followed by advancing the main looper 100 ms. ativa activates a key
 * through GerenciadorConfig with PIN 1234 and logs out, so later tests start past activation.
 * GerenciadorConfig.current() holds the shared state the assertions read back: profiles, PIN
 * checks and the 2D code flag.
 */
package br.com.elnoza.integrador.account.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.InputType;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import br.com.elnoza.integrador.MainActivity;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.account.token.fragment.ConfigurePinFragment;
import br.com.elnoza.integrador.account.token.fragment.RenameFragment;
import br.com.elnoza.integrador.account.token.fragment.TokenFragment;
import br.com.elnoza.integrador.account.token.previous.dispositivos.OTPTimer;
import br.com.quatelio.token.GerenciadorConfig;
import br.com.quatelio.token.Perfil;
import br.com.quatelio.token.dispositivo.OTP;
import token.AtivacaoToken;

/** The security key, from the drawer, against the activation stand-in (data/tokens.json). */
@RunWith(RobolectricTestRunner.class)
public class ChaveDeSegurancaTest {

    /**
     * Advances the main looper clock 100 ms, so delayed tasks such as timer ticks run too.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
    }

    /**
     * Fails unless the latest dialog is still showing.
     */
    static AlertDialog dialogo() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return (AlertDialog) d;
    }

    static String mensagem() {
        // Reads the standard message view of the current dialog.
        return ((TextView) dialogo().findViewById(android.R.id.message)).getText().toString();
    }

    static void ok() {
        // Presses the positive button, then lets its click handler run.
        dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void digita(View raiz, int id, String texto) {
        ((EditText) raiz.findViewById(id)).setText(texto);
    }

    public static MainActivity main() {
        Application app = RuntimeEnvironment.getApplication();
        // The permissions are granted before MainActivity is built, so its checks pass.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    public static void menu(MainActivity main, int item) {
        // The drawer item is picked directly, without opening the drawer.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(item));
        idle();
    }

    /** The next activity the app starts, waiting for the network answers (at most 10 s). */
    public static Intent proxima(android.app.Activity a) throws InterruptedException {
        // Polls for up to 100 rounds of 100 ms. Returns null if nothing was started by then.
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(100);
            idle();
            next = shadowOf(a).getNextStartedActivity();
        }
        return next;
    }

    /** Activates a key with the codes of the stand-in's token and PIN 1234, as the screens do. */
    public static Perfil ativa(String codigo, String bloco) throws Exception {
        // The order matters: create the profile, start with the first code as a number, add the
        // derived second code, finish, set PIN 1234 with login, then log out so the menu asks for
        // the PIN.
        GerenciadorConfig g = GerenciadorConfig.current();
        Perfil p = g.criaPerfil("Minha chave");
        assertTrue(g.iniciaAtivacao(p, Long.parseLong(codigo)));
        assertTrue(g.addBloco(AtivacaoToken.segundoCodigo(bloco)));
        g.finalizaAtivacao();
        g.trocaPINcomLogin(1234, true, p);
        g.logout();
        return p;
    }

    /**
     * Returns whichever fragment TokenActivity shows now.
     */
    static Fragment atual(TokenActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Types the first code and waits for the stand-in's answer. */
    static void primeiroCodigo(TokenActivity token, String codigo) throws InterruptedException {
        // The first five digits go in one field and the rest in the other, so "2718281828" is
        // entered as "27182" and "81828".
        digita(token.getWindow().getDecorView(), R.id.etToken1Pt1, codigo.substring(0, 5));
        digita(token.getWindow().getDecorView(), R.id.etToken1Pt2, codigo.substring(5));
        // Counts the dialogs shown so far. The loop stops when the first field is disabled (code
        // accepted), when at least two new dialogs have appeared, or after 100 rounds of 50 ms.
        int antes = ShadowDialog.getShownDialogs().size();
        token.findViewById(R.id.btOkToken1).performClick();
        for (int i = 0; i < 100 && token.findViewById(R.id.etToken1Pt1).isEnabled()
                && ShadowDialog.getShownDialogs().size() <= antes + 1; i++) {
            Thread.sleep(50);
            idle();
        }
    }

    @Test
    public void ativaPeloMenuCadastraOPinEMostraOCodigoComAContagem() throws Exception {
        MainActivity main = main();
        menu(main, R.id.chave_de_seguranca);
        // With no key yet, the menu first shows a dialog whose OK starts TokenActivity.
        ok();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(TokenActivity.class.getName(), next.getComponent().getClassName());

        TokenActivity token = Robolectric.buildActivity(TokenActivity.class, next).setup().get();
        idle();
        // the first key takes the default name and goes straight to the codes
        assertEquals(View.GONE, token.findViewById(R.id.llName).getVisibility());
        assertEquals(View.VISIBLE, token.findViewById(R.id.llCodes).getVisibility());
        primeiroCodigo(token, "2718281828");
        // A disabled first field shows that the first code was accepted.
        assertFalse(token.findViewById(R.id.etToken1Pt1).isEnabled());
        // The second code is derived from the block and split into four characters and the rest.
        String segundo = AtivacaoToken.segundoCodigo("161803");
        digita(token.getWindow().getDecorView(), R.id.etToken2Pt1, segundo.substring(0, 4));
        digita(token.getWindow().getDecorView(), R.id.etToken2Pt2, segundo.substring(4));
        token.findViewById(R.id.btOkToken2).performClick();
        idle();
        ok();
        assertTrue(atual(token) instanceof ConfigurePinFragment);

        digita(token.getWindow().getDecorView(), R.id.etPin1, "1234");
        digita(token.getWindow().getDecorView(), R.id.etPin2, "4321");
        token.findViewById(R.id.btPin).performClick();
        idle();
        // Mismatched PIN and confirmation keep the PIN screen.
        assertEquals("Senha e confirmação de senha não conferem!", mensagem());
        dialogo().dismiss();
        assertTrue(atual(token) instanceof ConfigurePinFragment);

        digita(token.getWindow().getDecorView(), R.id.etPin2, "1234");
        token.findViewById(R.id.btPin).performClick();
        idle();
        ok();
        assertTrue(atual(token) instanceof TokenFragment);
        // The reference number shown for the activated key.
        assertEquals("2105470027", ((TextView) token.findViewById(R.id.otp_ref_value)).getText().toString());
        // The one-time code is six digits.
        assertTrue(((TextView) token.findViewById(R.id.otp_field)).getText().toString().matches("\\d{6}"));

        // the countdown follows the 30 s window of the clock
        Thread.sleep(300);
        idle();
        // porcentagem is private in OTPTimer, so it is read by reflection. The expected value is
        // the elapsed share of the 30 s window; at 15000 ms past a multiple of 30000 it is 0.5,
        // with 0.02 (600 ms) of slack.
        Field porcentagem = OTPTimer.class.getDeclaredField("porcentagem");
        porcentagem.setAccessible(true);
        float esperado = System.currentTimeMillis() % 30000 / 30000f;
        assertEquals(esperado, (Float) porcentagem.get(token.findViewById(R.id.otp_progressbar)), 0.02f);

        // the clock enters the next window: the code changes
        TextView otp = (TextView) token.findViewById(R.id.otp_field);
        String antes = otp.getText().toString();
        Perfil p = GerenciadorConfig.current().getPerfis()[0];
        // The offset places the key's clock 200 ms before a window boundary. For example, at 10000
        // ms into the window the offset is 30000 - 10000 - 200 = 19800, so a 400 ms sleep crosses
        // into the next window.
        p.getConfiguracao().setAjusteTemporal(30000 - System.currentTimeMillis() % 30000 - 200);
        Thread.sleep(400);
        idle();
        assertNotEquals(antes, otp.getText().toString());
        // The displayed code equals a code freshly computed for the profile.
        assertEquals(new OTP(p).calculate(), otp.getText().toString());
    }

    @Test
    public void oPinGuardaATelaContandoAsTentativasERelataOCodigo2D() throws Exception {
        ativa("2718281828", "161803");
        // the camera with autofocus that reads 2D codes, which the activation didn't report
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
        MainActivity main = main();
        menu(main, R.id.chave_de_seguranca);
        // With a key already active, the menu shows a PIN dialog that includes the key's
        // reference.
        AlertDialog pin = dialogo();
        assertEquals("2105470027", ((TextView) pin.findViewById(R.id.tvReferencia)).getText().toString());

        digita(pin.getWindow().getDecorView(), R.id.etPIN, "9999");
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // One wrong PIN leaves four attempts.
        assertEquals("Senha incorreta. Restam 4 tentativas.", mensagem());
        ok();

        digita(pin.getWindow().getDecorView(), R.id.etPIN, "1234");
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The correct PIN starts TokenActivity only after off-thread work, so proxima polls for
        // it.
        Intent next = proxima(main);
        assertEquals(TokenActivity.class.getName(), next.getComponent().getClassName());
        // the stand-in took the report with the key's code
        assertTrue(GerenciadorConfig.current().getPerfis()[0].getConfiguracao().hasCodigo2D());

        TokenActivity token = Robolectric.buildActivity(TokenActivity.class, next).setup().get();
        idle();
        assertTrue(atual(token) instanceof TokenFragment);
        // After unlocking, llValidacaoDigitalParent is visible.
        assertEquals(View.VISIBLE, token.findViewById(R.id.llValidacaoDigitalParent).getVisibility());
    }

    @Test
    public void girarATelaDuranteORelatoDoCodigo2DNaoDerrubaOApp() throws Exception {
        ativa("2718281828", "161803");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<MainActivity> tela = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        menu(tela.get(), R.id.chave_de_seguranca);
        AlertDialog pin = dialogo();
        digita(pin.getWindow().getDecorView(), R.id.etPIN, "1234");
        // the report waits behind this task until the screen has turned
        CountDownLatch girou = new CountDownLatch(1);
        // The report waits because this task blocks AsyncTask.SERIAL_EXECUTOR until the latch
        // opens, and tasks queued behind it on that executor wait too.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                girou.await();
            } catch (InterruptedException e) {
                // Interruption is rethrown unchecked, because Runnable cannot throw a checked
                // exception.
                throw new IllegalStateException(e);
            }
        });
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Recreating the activity while the report is held simulates the rotation.
        tela.recreate();
        girou.countDown();
        // Polls for up to 100 rounds of 100 ms until the profile records the 2D code.
        for (int i = 0; i < 100 && !GerenciadorConfig.current().getPerfis()[0].getConfiguracao().hasCodigo2D(); i++) {
            Thread.sleep(100);
            idle();
        }
        idle();
        assertTrue(GerenciadorConfig.current().getPerfis()[0].getConfiguracao().hasCodigo2D());
    }

    @Test
    public void oMenuTrocaOPinRenomeiaEExcluiAChave() throws Exception {
        Perfil p = ativa("2718281828", "161803");
        GerenciadorConfig g = GerenciadorConfig.current();
        // Logging in first lets TokenActivity open straight on the code screen for the profile
        // whose id is in the extra keyed by Perfil.class.toString().
        assertTrue(g.login(1234, p).isSucesso());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TokenActivity.class)
                .putExtra(Perfil.class.toString(), String.valueOf(p.getIdPersistencia()));
        TokenActivity token = Robolectric.buildActivity(TokenActivity.class, intent).setup().get();
        idle();

        shadowOf(token).clickMenuItem(R.id.action_configurar_pin);
        idle();
        assertTrue(atual(token) instanceof ConfigurePinFragment);
        digita(token.getWindow().getDecorView(), R.id.etPin1, "5678");
        digita(token.getWindow().getDecorView(), R.id.etPin2, "5678");
        token.findViewById(R.id.btPin).performClick();
        idle();
        assertEquals("PIN alterado", mensagem());
        ok();
        assertTrue(atual(token) instanceof TokenFragment);
        // After the change, the old PIN is refused and the new one accepted.
        assertFalse(g.login(1234, p).isSucesso());
        assertTrue(g.login(5678, p).isSucesso());

        shadowOf(token).clickMenuItem(R.id.action_renomear_chave);
        idle();
        assertTrue(atual(token) instanceof RenameFragment);
        EditText nome = (EditText) token.findViewById(R.id.etNomeChave);
        // Masking keeps only the input class bits, which must be plain text.
        assertEquals(InputType.TYPE_CLASS_TEXT, nome.getInputType() & InputType.TYPE_MASK_CLASS);
        digita(token.getWindow().getDecorView(), R.id.etNomeChave, "Chave do celular");
        token.findViewById(R.id.btOk).performClick();
        idle();
        assertEquals("Nome da chave alterado", mensagem());
        ok();
        assertEquals("Chave do celular", g.getPerfis()[0].getNome());

        shadowOf(token).clickMenuItem(R.id.action_excluir);
        idle();
        // The first OK confirms the deletion and the second closes the result dialog. Afterwards
        // no profiles remain and the activity finishes.
        ok();
        assertEquals("Chave excluída", mensagem());
        ok();
        assertEquals(0, g.getPerfis().length);
        assertTrue(token.isFinishing());
    }

    @Test
    public void outraChavePedeUmNomeNovoECodigosExpiradoDesconhecidoOuErradoTemSuasMensagens() throws Exception {
        ativa("2718281828", "161803");
        // Built without extras while a key exists, the screen asks for a name before showing the
        // codes.
        TokenActivity token = Robolectric.buildActivity(TokenActivity.class).setup().get();
        idle();
        assertEquals(View.GONE, token.findViewById(R.id.llCodes).getVisibility());
        // "minha chave" is refused even though the existing key is named "Minha chave", differing
        // only in case.
        digita(token.getWindow().getDecorView(), R.id.etNameToken, "minha chave");
        token.findViewById(R.id.btOkName).performClick();
        idle();
        assertEquals("Este nome já está em uso.", mensagem());
        dialogo().dismiss();
        digita(token.getWindow().getDecorView(), R.id.etNameToken, "Chave do tablet");
        token.findViewById(R.id.btOkName).performClick();
        idle();
        assertEquals(View.VISIBLE, token.findViewById(R.id.llCodes).getVisibility());
        assertEquals("Chave do tablet", ((TextView) token.findViewById(R.id.tvNameToken)).getText().toString());

        primeiroCodigo(token, "1414213562");
        assertEquals("O código de ativação expirou.", mensagem());
        dialogo().dismiss();

        primeiroCodigo(token, "1234567890");
        assertEquals("Código de ativação inválido.", mensagem());
        dialogo().dismiss();

        primeiroCodigo(token, "1732050807");
        String segundo = AtivacaoToken.segundoCodigo("693147");
        digita(token.getWindow().getDecorView(), R.id.etToken2Pt1, segundo.substring(0, 4));
        digita(token.getWindow().getDecorView(), R.id.etToken2Pt2, segundo.substring(4, 6)
                + (segundo.endsWith("00") ? "01" : "00"));
        token.findViewById(R.id.btOkToken2).performClick();
        idle();
        assertEquals("O segundo código é inválido.", mensagem());
        // The second field stays enabled, so the code can be entered again.
        assertTrue(token.findViewById(R.id.etToken2Pt1).isEnabled());
    }
}
