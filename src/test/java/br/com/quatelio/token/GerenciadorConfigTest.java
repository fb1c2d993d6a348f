/*
 * Runs token activation against a local HTTP server through InicializadorHttps with
 * database-backed persistence, then uses the activated profile. setUp resets the GerenciadorConfig
 * singleton by reflection and starts a server with three kinds of answer. The helper ativa follows
 * the screens' order: create a profile, check availability, start with the first code, add blocks
 * until none are missing, finish, and set the PIN. The tests then compare OTP and authorisation
 * codes with values AtivacaoToken computes from the same seed, count down wrong PIN attempts, and
 * check that a fresh build reloads what was stored.
 */
package br.com.quatelio.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import br.com.quatelio.token.ativacao.AtivadorPadrao;
import br.com.quatelio.token.dados.util.JanelaUtils;
import br.com.quatelio.token.dispositivo.Autorizador;
import br.com.quatelio.token.dispositivo.OTP;
import br.com.quatelio.token.inicializador.InicializadorException;
import br.com.quatelio.token.inicializador.InicializadorHttps;
import br.com.quatelio.token.persistencia.PersistenciaDB;
import token.AtivacaoToken;

/** Activation over InicializadorHttps, PIN and codes, against a small activation server. */
@RunWith(RobolectricTestRunner.class)
public class GerenciadorConfigTest {
    private static final String CODIGO1 = "0123456789";
    private static final String BLOCO = "314159";
    private static final byte[] SEMENTE = "semente de 32 bytes do token ok!".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] CHAVE_DADOS = new byte[32];

    private final Context ctx = RuntimeEnvironment.getApplication();
    private HttpServer servidor;
    private String url;

    @Before
    public void setUp() throws Exception {
        // Clearing the static instancia field makes the next build start with nothing held in
        // memory; tearDown and the tests repeat it to force a reload from persistence.
        zeraInstancia();
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/", troca -> {
            ByteArrayOutputStream corpo = new ByteArrayOutputStream();
            InputStream in = troca.getRequestBody();
            for (int b; (b = in.read()) != -1;) {
                corpo.write(b);
            }
            String pedido = corpo.toString("UTF-8");
            // Checks run in order: an availability request gets codigo=0, a body carrying the
            // known first code gets a full initialisation response with serial 777, and any other
            // body gets codigo=1.
            String resposta = pedido.contains("op=disponivel") ? "codigo=0"
                    : pedido.contains("codigo=" + CODIGO1) ? AtivacaoToken.respostaInicializacao(CODIGO1, SEMENTE, BLOCO, 777L, false)
                    : "codigo=1";
            byte[] b = resposta.getBytes(StandardCharsets.UTF_8);
            troca.sendResponseHeaders(200, b.length);
            troca.getResponseBody().write(b);
            troca.close();
        });
        servidor.start();
        url = "http://127.0.0.1:" + servidor.getAddress().getPort() + "/sd/ativa";
    }

    @After
    public void tearDown() throws Exception {
        servidor.stop(0);
        zeraInstancia();
    }

    private static void zeraInstancia() throws Exception {
        Field f = GerenciadorConfig.class.getDeclaredField("instancia");
        f.setAccessible(true);
        f.set(null, null);
    }

    private GerenciadorConfig gerenciador() throws Exception {
        return GerenciadorConfig.build(new InicializadorHttps(ctx, url), new AtivadorPadrao(), new PersistenciaDB(ctx), CHAVE_DADOS);
    }

    /** Activates "Minha chave" with the two codes and sets PIN 1234, as the activation screens do. */
    private Perfil ativa(GerenciadorConfig g) throws Exception {
        Perfil p = g.criaPerfil("Minha chave");
        assertTrue(g.inicializacaoDisponivel());
        assertTrue(g.iniciaAtivacao(p, Long.parseLong(CODIGO1)));
        String segundo = AtivacaoToken.segundoCodigo(BLOCO);
        // The wrong block is BLOCO plus a two-digit suffix that differs from the real second
        // code's last two digits: if segundo ends in 00 the wrong one ends in 01, otherwise in 00,
        // so it can never equal segundo.
        assertFalse(g.addBloco(BLOCO + (segundo.endsWith("00") ? "01" : "00")));
        assertTrue(g.addBloco(segundo));
        assertEquals(0, g.blocosFaltantes());
        g.finalizaAtivacao();
        g.trocaPINcomLogin(1234, true, p);
        return p;
    }

    @Test
    public void ativaECalculaOsCodigosDoServidor() throws Exception {
        Perfil p = ativa(gerenciador());
        long agora = System.currentTimeMillis();
        // one second into a window
        long ajuste = JanelaUtils.PERIODO - agora % JanelaUtils.PERIODO + 1000;
        p.getConfiguracao().setAjusteTemporal(ajuste);
        OTP otp = new OTP(p);
        String codigo = otp.calculate();
        assertEquals(AtivacaoToken.otp(SEMENTE, agora + ajuste), codigo);
        assertEquals(codigo, otp.calculateWithDelay(20000));
        assertNotEquals(codigo, otp.calculateWithDelay(30000));

        Autorizador autorizador = new Autorizador(p);
        byte[] msg = autorizador.decodificaBase64("VHJhbnNmZXJlbmNpYQpWYWxvcjogMTAsMDA=");
        assertEquals(AtivacaoToken.autorizacao(SEMENTE, msg, agora + ajuste), autorizador.autoriza(msg));
        assertNull(autorizador.decodificaBase64("não é base64!"));
    }

    @Test
    public void pinErradoDescontaTentativas() throws Exception {
        ativa(gerenciador());
        // Building again after clearing the instance reads the profile back from PersistenciaDB,
        // so the PIN count and serial below come from storage.
        zeraInstancia();
        GerenciadorConfig g = gerenciador();
        Perfil p = g.getPerfil("Minha chave");
        assertEquals(1, g.getPerfisComPIN().length);
        LoginResultado r = g.login(1111, p);
        assertFalse(r.isSucesso());
        assertEquals(4, r.getTentativasRemanescentes());
        assertEquals(3, g.login(2222, p).getTentativasRemanescentes());
        assertTrue(g.login(1234, p).isSucesso());
        assertEquals(777L, p.getConfiguracao().getNumSerie());

        // o ressincronismo do perfil em uso fica gravado
        assertTrue(g.ressincroniza(AtivacaoToken.otp(SEMENTE, System.currentTimeMillis() + 10 * JanelaUtils.PERIODO)));
        // The OTP ten periods ahead was accepted; after this reset, the reloaded profile must
        // still show the temporal adjustment as initialised.
        zeraInstancia();
        assertTrue(gerenciador().getPerfil("Minha chave").getConfiguracao().isAjusteTemporalInicializado());
    }

    @Test
    public void codigoDesconhecidoRecusado() throws Exception {
        GerenciadorConfig g = gerenciador();
        try {
            // Code 1 is not CODIGO1, so the server answers codigo=1 and the exception carries that
            // code.
            g.iniciaAtivacao(g.criaPerfil("Outra"), 1L);
            fail();
        } catch (InicializadorException e) {
            assertEquals(1, e.getCodigo());
        }
    }
}
