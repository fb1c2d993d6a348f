package br.com.elnoza.integrador.account.obj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import br.com.elnoza.keystorebrad.keystore.KeyStoreBrad;
import br.com.elnoza.keystorebrad.keystore.KeyStoreBradFactory;

/** A senha do login por digital, cifrada pelo par de chaves do keystorebrad guardado no aparelho. */
@RunWith(RobolectricTestRunner.class)
public class SenhaGuardadaTest {

    @Test
    public void senhaGuardadaAbreNoProximoInicioEChaveNovaDesligaADigital() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        KeyStoreBrad chaves = KeyStoreBradFactory.getInstance(Build.VERSION.SDK_INT);
        Account conta = new Account();
        conta.setLoginDigital(Account.LOGIN_DIGITAL_ENABLED);
        conta.setPassword("4321");
        assertNotEquals("4321", conta.getPassword());

        // o próximo início do app lê o par guardado em arquivo
        chaves.createKeys(app, KeyStoreBrad.KEY_BRAD_KEY_STORE);
        assertEquals("4321", conta.getPasswordDecripter());

        // sem o arquivo, o início cria outro par: a senha não abre e a digital se desliga
        app.deleteFile(KeyStoreBrad.KEY_BRAD_KEY_STORE);
        chaves.createKeys(app, KeyStoreBrad.KEY_BRAD_KEY_STORE);
        assertEquals("", conta.getPasswordDecripter());
        assertNull(conta.getPassword());
        assertEquals(Account.FINGER_NO, conta.getFingerprintUniqueID());
        assertEquals(Account.LOGIN_DIGITAL_DISABLED, conta.getLoginDigital());
    }
}
