package br.com.quatelio.seguranca.idvirtual.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

import br.com.quatelio.seguranca.idvirtual.android.GetUniqueAndroid;
import br.com.quatelio.seguranca.idvirtual.android.ParameterNonceProvider;

public class MobileIdGeneratorTest {

    /** One device: its info and its stored id. */
    private static class Aparelho implements DeviceInfo, PersistenceProvider {
        final byte marca;
        byte[] guardado;

        Aparelho(int marca) {
            this.marca = (byte) marca;
        }

        private byte[] bytes(int n) {
            byte[] b = new byte[n];
            Arrays.fill(b, marca);
            return b;
        }

        public byte[] getUniqueId() { return bytes(20); }
        public byte[] getModel() { return bytes(4); }
        public byte[] getOsVersion() { return bytes(4); }
        public byte[] getGpsOrWifi() { return bytes(49); }
        public byte getIdSistema() { return -1; }
        public byte[] getMobileId() { return guardado; }
        public void setMobileId(byte[] id) { guardado = id; }
    }

    private static class Resultado implements GeneratorCallback {
        byte[] id;
        String complemento;
        String erro;

        public void completed(byte[] otp, String urlComplement) { id = otp; complemento = urlComplement; }
        public void error(String message) { erro = message; }
    }

    private static Resultado gera(Aparelho aparelho, NonceProvider nonce) {
        Resultado r = new Resultado();
        MobileIdGenerator.build().setUniqueProvider(new GetUniqueAndroid()).setPersistenceProvider(aparelho)
                .setDeviceInfo(aparelho).setNonceProvider(nonce).generate(r);
        return r;
    }

    @Test
    public void mesmoAparelhoMesmoId() {
        Aparelho a = new Aparelho(1);
        Resultado primeiro = gera(a, new ParameterNonceProvider("n1"));
        Resultado segundo = gera(a, new ParameterNonceProvider("n1"));
        assertEquals(350, primeiro.id.length);
        assertArrayEquals(primeiro.id, segundo.id);
        assertEquals("", segundo.complemento);
        Resultado outro = gera(new Aparelho(2), new ParameterNonceProvider("n1"));
        assertFalse(Arrays.equals(primeiro.id, outro.id));
    }

    @Test
    public void falhaDoNonceChegaAoError() {
        Resultado r = gera(new Aparelho(1), () -> {
            throw new Exception("sem rede");
        });
        assertEquals("sem rede", r.erro);
        assertNull(r.id);
    }
}
