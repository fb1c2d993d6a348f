/*
 * Drives MobileIdGenerator end to end with a fake device that is also its own persistence, and
 * each test reads the recording callback right after generate returns. It checks that a device
 * keeps the same 350-byte id across runs while another device gets a different one. It also checks
 * that a refusal from an HTTP unique-id server arrives as the error text, and that a failing nonce
 * provider reports its exception message with no id.
 */
package br.com.quatelio.seguranca.idvirtual.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import br.com.quatelio.seguranca.idvirtual.android.GetUniqueAndroid;
import br.com.quatelio.seguranca.idvirtual.android.GetUniqueHttp;
import br.com.quatelio.seguranca.idvirtual.android.ParameterNonceProvider;

public class MobileIdGeneratorTest {

    /** One device: its info and its stored id. */
    private static class Aparelho implements DeviceInfo, PersistenceProvider {
        final byte marca;
        byte[] guardado;

        Aparelho(int marca) {
            this.marca = (byte) marca;
        }

        /**
         * Every byte equals marca, so devices built with different marks differ in every field.
         */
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
        /**
         * guardado is null until the generator calls setMobileId, and keeps that array for later
         * runs on the same Aparelho.
         */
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

    /** The IDV server refuses the device with code 1, and that code reaches error. */
    @Test
    public void recusaDoServidorDeIdvChegaAoError() throws Exception {
        // Port 0 lets the system pick a free loopback port, which is read back with getAddress to
        // build the URL.
        HttpServer idv = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        idv.createContext("/", t -> {
            // Any request path gets this body; the test expects the CODE value, 1, as the error
            // message.
            byte[] resposta = "CODE=1;ID=0".getBytes("UTF-8");
            t.sendResponseHeaders(200, resposta.length);
            t.getResponseBody().write(resposta);
            t.close();
        });
        idv.start();
        try {
            Aparelho a = new Aparelho(1);
            Resultado r = new Resultado();
            MobileIdGenerator.build().setUniqueProvider(new GetUniqueHttp("http://127.0.0.1:" + idv.getAddress().getPort() + "/"))
                    .setPersistenceProvider(a).setDeviceInfo(a).setNonceProvider(new ParameterNonceProvider("n1")).generate(r);
            assertEquals("1", r.erro);
        } finally {
            idv.stop(0);
        }
    }

    @Test
    public void falhaDoNonceChegaAoError() {
        // The nonce provider is a lambda that always throws, so generate must report through error
        // and leave id null.
        Resultado r = gera(new Aparelho(1), () -> {
            throw new Exception("sem rede");
        });
        assertEquals("sem rede", r.erro);
        assertNull(r.id);
    }
}
