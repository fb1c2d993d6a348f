/*
 * Checks that Fone Fácil dials the bank with a code derived from the key's OTP, and that the
 * abroad prefix and pause settings are saved and used. The helper liga taps a region button,
 * enters PIN 1234 in the dialog and returns the number from the ACTION_CALL intent. codigo
 * rebuilds the expected code from an OTP, the day and a fixed serial suffix, with a mod-11 check
 * digit. The test activates the key before opening the main screen, and the settings screen is
 * torn down and rebuilt to confirm the prefix persists.
 */
package br.com.elnoza.integrador.easyphone;

import static br.com.elnoza.integrador.account.token.ChaveDeSegurancaTest.ativa;
import static br.com.elnoza.integrador.account.token.ChaveDeSegurancaTest.idle;
import static br.com.elnoza.integrador.account.token.ChaveDeSegurancaTest.main;
import static br.com.elnoza.integrador.account.token.ChaveDeSegurancaTest.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import br.com.elnoza.integrador.MainActivity;
import br.com.elnoza.integrador.R;
import token.AtivacaoToken;

/** Fone Fácil calls the bank with the key's code, through the prefixes of its settings. */
@RunWith(RobolectricTestRunner.class)
public class FoneFacilTest {

    /** Seed of the stand-in's token 1732050807, serial 2105470019 (data/tokens.json). */
    private static final byte[] SEMENTE = new BigInteger(
            "f8283948660614dca3a925f07e7eb10461eb480324223a038d96e7fff60c003c", 16).toByteArray();

    /** Taps the region's button, types the PIN and returns the number called. */
    private static String liga(MainActivity main, int botao) {
        // Tapping the button shows the PIN dialog after idle; the positive button then starts the
        // call. The schemeSpecificPart of the tel URI is the dialed string, including its commas.
        main.findViewById(botao).performClick();
        idle();
        AlertDialog pin = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) pin.findViewById(R.id.etPIN)).setText("1234");
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent chamada = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, chamada.getAction());
        return chamada.getData().getSchemeSpecificPart();
    }

    /** Day (UTC) in two digits around the code, the serial's last five digits, then mod 11. */
    private static String codigo(String otp) {
        // The day of the month in UTC, zero-padded; day 7 gives "07".
        String dia = String.format("%02d", Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.DAY_OF_MONTH));
        // The first day digit goes before the OTP and the second after the serial digits; with OTP
        // "123456" on day 07 this gives "0123456700197".
        String cheio = dia.charAt(0) + otp + "70019" + dia.charAt(1);
        int soma = 0;
        // Weights run 2 through 9 from the rightmost digit and wrap back to 2. For "0123456700197"
        // the weighted sum is 217.
        for (int i = cheio.length() - 1, peso = 2; i >= 0; i--, peso = peso == 9 ? 2 : peso + 1) {
            soma += (cheio.charAt(i) - '0') * peso;
        }
        // 217*10 % 11 is 3, so the code is "*01234567001973*"; a remainder of 10 becomes the digit
        // 0.
        int resto = soma * 10 % 11;
        return "*" + cheio + (resto == 10 ? 0 : resto) + "*";
    }

    @Test
    public void ligaComOCodigoDaChaveEUsaOsPrefixosConfigurados() throws Exception {
        ativa("1732050807", "693147");
        MainActivity main = main();
        menu(main, R.id.fone_facil);
        // This drops the sign byte that BigInteger adds, leaving the 32-byte seed.
        byte[] semente = Arrays.copyOfRange(SEMENTE, SEMENTE.length - 32, SEMENTE.length);

        String numero = liga(main, R.id.btCapitais);
        // The OTP is computed after the call was placed, so the previous 30-second window is
        // accepted as well.
        String otp = AtivacaoToken.otp(semente, System.currentTimeMillis());
        // Capitals dial the fixed number 40045555, then five commas, then the code.
        assertTrue(numero, numero.equals("40045555,,,,," + codigo(otp))
                || numero.equals("40045555,,,,," + codigo(AtivacaoToken.otp(semente, System.currentTimeMillis() - 30000))));

        shadowOf(main).clickMenuItem(R.id.config);
        Intent config = shadowOf(main).getNextStartedActivity();
        ActivityController<EasyPhoneConfigActivity> c = Robolectric.buildActivity(EasyPhoneConfigActivity.class, config)
                .setup();
        ((EditText) c.get().findViewById(R.id.etPrefixoExterior)).setText("0021");
        ((EditText) c.get().findViewById(R.id.etPausasExterior)).setText("2");
        // The activity is taken down completely; rebuilding it from the same intent must show the
        // typed prefix, which proves it was stored.
        c.pause().stop().destroy();
        c = Robolectric.buildActivity(EasyPhoneConfigActivity.class, config).setup();
        assertEquals("0021", ((EditText) c.get().findViewById(R.id.etPrefixoExterior)).getText().toString());

        numero = liga(main, R.id.btAcessoExterior);
        // The abroad number starts with the configured 0021 and has two commas, matching the
        // pauses field set to 2, before a 14-digit code.
        assertTrue(numero, numero.matches("0021551140045555,,\\*\\d{14}\\*"));
    }
}
