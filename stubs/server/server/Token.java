/*
 * Stand-in for the token activation service (cel.shortlink.example/sd/XXX.iphone, Settings.urlToken)
 * and its 2D-code report (cel.token.example/sd/bt2c, MySecurityKeyFragment.addr), speaking the
 * protocol written at the top of InicializadorHttps: form POSTs answered "chave=valor;...". The
 * tokens (first activation code, expiry, serial number, second-code block, seed) are those of
 * data/tokens.json; the 2D flag a token reports is kept in Services.RECEIVED.
 */
package server;

import br.com.quatelio.token.dados.util.JanelaUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Map;

import token.AtivacaoToken;

class Token {

    static void register(HttpServer http) {
        http.createContext("/sd/XXX.iphone", Services.guard(Token::ativacao));
        http.createContext("/sd/bt2c", Services.guard(Token::codigo2D));
    }

    /** The token of data/tokens.json whose field has this value, or null. */
    static JsonObject token(String campo, String valor) throws IOException {
        for (JsonElement e : StandIn.json("tokens.json").getAsJsonArray()) {
            if (e.getAsJsonObject().get(campo).getAsString().equals(valor)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static byte[] semente(JsonObject token) {
        String hex = token.get("semente").getAsString();
        byte[] b = new BigInteger("1" + hex, 16).toByteArray();
        byte[] semente = new byte[hex.length() / 2];
        System.arraycopy(b, b.length - semente.length, semente, 0, semente.length);
        return semente;
    }

    /** Whether the code is the token's in the current 30 s window or a neighbouring one. */
    static boolean otpValido(JsonObject token, String otp) {
        long agora = System.currentTimeMillis();
        for (int i = -1; i <= 1; i++) {
            if (AtivacaoToken.otp(semente(token), agora + i * JanelaUtils.PERIODO).equals(otp)) {
                return true;
            }
        }
        return false;
    }

    /** op=disponivel; op=inicializa&codigo=10 digits&codigo2d: unknown 1, expired 5, malformed 8. */
    private static void ativacao(HttpExchange ex) throws Exception {
        Map<String, String> f = Banking.form(new String(StandIn.body(ex), StandardCharsets.UTF_8));
        String codigo = String.valueOf(f.get("codigo"));
        String resposta;
        if ("disponivel".equals(f.get("op"))) {
            resposta = "codigo=0";
        } else if (!"inicializa".equals(f.get("op")) || !codigo.matches("\\d{10}")) {
            resposta = "codigo=8";
        } else {
            JsonObject t = token("codigo", codigo);
            if (t == null) {
                resposta = "codigo=1";
            } else if (LocalDate.parse(t.get("validade").getAsString()).isBefore(LocalDate.now())) {
                resposta = "codigo=5";
            } else {
                resposta = AtivacaoToken.respostaInicializacao(codigo, semente(t), t.get("bloco").getAsString(),
                        t.get("serie").getAsLong(), "1".equals(f.get("codigo2d")));
            }
        }
        StandIn.send(ex, 200, "text/plain; charset=utf-8", resposta);
    }

    /** serie, codigo2d, otp: accepted (codigo=0) when the code is the token's. */
    private static void codigo2D(HttpExchange ex) throws Exception {
        Map<String, String> f = Banking.form(new String(StandIn.body(ex), StandardCharsets.UTF_8));
        JsonObject t = token("serie", String.valueOf(f.get("serie")));
        boolean ok = t != null && otpValido(t, String.valueOf(f.get("otp")));
        if (ok) {
            Services.RECEIVED.put("codigo2d/" + f.get("serie"), new JsonPrimitive("1".equals(f.get("codigo2d"))));
        }
        StandIn.send(ex, 200, "text/plain; charset=utf-8", ok ? "codigo=0" : "codigo=1");
    }
}
