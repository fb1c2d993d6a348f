/*
 * Stand-in for the gateway's access control and "inovabra" queries (gateway.example, the kit's
 * RetrofitFactory). The client's AES key arrives RSA-encrypted under the stand-in's key pair
 * (data/rsa_private.pem); the password and the security-key code arrive AES-encrypted under it, and
 * are checked against data/accounts.json and the account's token in data/tokens.json. Queries carry
 * access-token = AES("millis-token") and id = the session id, and are answered from the account's
 * entries (lancamentos, dates in days from today), investments and cards in data/accounts.json.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

class Kit {

    /** Client id (ctsid) to its AES key. */
    private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();
    /** Session id to its session. */
    private static final Map<String, Sessao> SESSIONS = new ConcurrentHashMap<>();

    private static class Sessao {
        String ctsid, celula, token;
        JsonObject conta;
    }

    static void register(HttpServer http) {
        http.createContext("/accesscontrol/v1/keys", Services.guard(Kit::keys));
        http.createContext("/accesscontrol/v1/session", Services.guard(Kit::session));
        http.createContext("/accesscontrol/v1/validaDispositivo", Services.guard(Kit::validaDispositivo));
        http.createContext("/inovabra/v1/", Services.guard(Kit::inovabra));
    }

    /** The stand-in's RSA private key (PKCS#8 PEM), also the pair of the app's raw/rsa_public. */
    static PrivateKey privateKey() throws Exception {
        String pem = new String(Files.readAllBytes(StandIn.data("rsa_private.pem").toPath()), StandardCharsets.US_ASCII);
        byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[^-]+-----", ""));
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
    }

    private static String aes(Key key, String base64) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, key);
        return new String(c.doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
    }

    private static void erro(HttpExchange ex, int status, String message) throws Exception {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        StandIn.sendJson(ex, status, o);
    }

    /** GET: {key: X.509 of the public key, base64}; POST {id, key}: the client's wrapped AES key. */
    private static void keys(HttpExchange ex) throws Exception {
        RSAPrivateCrtKey rsa = (RSAPrivateCrtKey) privateKey();
        if ("GET".equals(ex.getRequestMethod())) {
            Key pub = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(rsa.getModulus(), rsa.getPublicExponent()));
            StandIn.sendJson(ex, 200, "{\"key\":\"" + Base64.getEncoder().encodeToString(pub.getEncoded()) + "\"}");
            return;
        }
        JsonObject b = StandIn.jsonBody(ex).getAsJsonObject();
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.DECRYPT_MODE, rsa);
        byte[] aes = c.doFinal(Base64.getMimeDecoder().decode(b.get("key").getAsString()));
        if (aes.length != 16 && aes.length != 32 || !b.has("id")) {
            erro(ex, 400, "Chave inválida.");
            return;
        }
        KEYS.put(b.get("id").getAsString(), new SecretKeySpec(aes, "AES"));
        StandIn.sendJson(ex, 200, "{}");
    }

    /** Header id = ctsid; {agencia, conta, nome, titularidade, senha (AES)} gives {celula, sessionId}. */
    private static void session(HttpExchange ex) throws Exception {
        String ctsid = ex.getRequestHeaders().getFirst("id");
        Key key = ctsid == null ? null : KEYS.get(ctsid);
        if (key == null) {
            erro(ex, 401, "Chave de sessão não enviada.");
            return;
        }
        JsonObject b = StandIn.jsonBody(ex).getAsJsonObject();
        JsonObject a = Services.account(b.get("agencia").getAsString(), b.get("conta").getAsString());
        if (a == null || !a.get("senha").getAsString().equals(aes(key, b.get("senha").getAsString()))) {
            erro(ex, 401, "Agência, conta ou senha inválidas.");
            return;
        }
        Sessao s = new Sessao();
        s.ctsid = ctsid;
        s.celula = Long.toHexString(Double.doubleToLongBits(Math.random()));
        s.conta = a;
        String sessionId = UUID.randomUUID().toString().replace("-", "");
        SESSIONS.put(sessionId, s);
        StandIn.sendJson(ex, 200, "{\"celula\":\"" + s.celula + "\",\"sessionId\":\"" + sessionId + "\"}");
    }

    /** Headers app-Token = celula, id = ctsid; {sessionId, senha (AES OTP)} gives {message: access token}. */
    private static void validaDispositivo(HttpExchange ex) throws Exception {
        JsonObject b = StandIn.jsonBody(ex).getAsJsonObject();
        Sessao s = SESSIONS.get(b.get("sessionId").getAsString());
        if (s == null || !s.ctsid.equals(ex.getRequestHeaders().getFirst("id"))
                || !s.celula.equals(ex.getRequestHeaders().getFirst("app-Token"))) {
            erro(ex, 401, "Sessão inválida.");
            return;
        }
        JsonObject token = s.conta.has("token") ? Token.token("serie", s.conta.get("token").getAsString()) : null;
        if (token == null || !Token.otpValido(token, aes(KEYS.get(s.ctsid), b.get("senha").getAsString()))) {
            erro(ex, 401, "Chave de segurança inválida.");
            return;
        }
        s.token = UUID.randomUUID().toString().replace("-", "");
        StandIn.sendJson(ex, 200, "{\"message\":\"" + s.token + "\"}");
    }

    /** The balance, statements and cards of the session's account. */
    private static void inovabra(HttpExchange ex) throws Exception {
        Sessao s = SESSIONS.get(String.valueOf(ex.getRequestHeaders().getFirst("id")));
        String[] acesso = s == null || s.token == null ? null
                : aes(KEYS.get(s.ctsid), String.valueOf(ex.getRequestHeaders().getFirst("access-token"))).split("-", 2);
        if (acesso == null || acesso.length != 2 || !acesso[1].equals(s.token)
                || Math.abs(System.currentTimeMillis() - Long.parseLong(acesso[0])) > 600000) {
            erro(ex, 401, "Sessão inválida.");
            return;
        }
        Map<String, String> q = StandIn.query(ex);
        String tipo = q.containsKey("tipoConta") ? q.get("tipoConta") : "CC";
        if (!tipo.equals("CC") && !tipo.equals("CP")) {
            erro(ex, 400, "Tipo de conta inválido.");
            return;
        }
        LocalDate hoje = LocalDate.now();
        YearMonth mes = q.containsKey("mes") ? YearMonth.parse(q.get("mes")) : YearMonth.from(hoje);
        JsonObject r = new JsonObject();
        switch (ex.getRequestURI().getPath().replaceFirst(".*/v1/", "")) {
            case "consultas/saldo":
                r = cabecalho(s.conta);
                JsonObject resumo = new JsonObject();
                JsonArray linhas = new JsonArray();
                for (String t : new String[]{"CC", "CP"}) {
                    JsonObject l = new JsonObject();
                    l.addProperty("codigo", t);
                    l.addProperty("descricao", t.equals("CC") ? "Saldo disponível em conta corrente" : "Saldo em poupança");
                    l.addProperty("valorSaldo", saldo(s.conta, t, hoje));
                    linhas.add(l);
                }
                resumo.add("linhasDisponiveis", linhas);
                JsonArray inv = s.conta.has("investimentos") ? s.conta.getAsJsonArray("investimentos") : new JsonArray();
                double total = 0;
                for (JsonElement i : inv) {
                    total += i.getAsJsonObject().get("valorSaldo").getAsDouble();
                }
                resumo.add("investimentos", inv);
                resumo.addProperty("totalInvestimentos", total);
                r.add("resumo", resumo);
                break;
            case "consultas/extratoMensal":
                r = cabecalho(s.conta);
                r.add("movimentacaoPeriodo", extrato(s.conta, tipo, mes.atDay(1), min(mes.atEndOfMonth(), hoje), 0));
                break;
            case "consultas/extratoPeriodo":
                r = cabecalho(s.conta);
                r.add("movimentacaoPeriodo", extrato(s.conta, tipo, LocalDate.parse(q.get("dataInicial")),
                        min(LocalDate.parse(q.get("dataFinal")), hoje), 0));
                break;
            case "consultas/lancamentosFuturos":
                r.add("lancamentosFuturos", extrato(s.conta, tipo, max(mes.atDay(1), hoje.plusDays(1)), mes.atEndOfMonth(), 0));
                break;
            case "consultas/ultimosLancamentos":
                r.add("ultimosLancamentos", extrato(s.conta, tipo, LocalDate.MIN, min(mes.atEndOfMonth(), hoje), 5));
                break;
            case "cartoes/disponiveis":
                StandIn.sendJson(ex, 200, s.conta.has("cartoes") ? s.conta.get("cartoes") : new JsonArray());
                return;
            default:
                erro(ex, 404, "Consulta desconhecida.");
                return;
        }
        StandIn.sendJson(ex, 200, r);
    }

    private static LocalDate min(LocalDate a, LocalDate b) {
        return a.isBefore(b) ? a : b;
    }

    private static LocalDate max(LocalDate a, LocalDate b) {
        return a.isAfter(b) ? a : b;
    }

    private static JsonObject cabecalho(JsonObject conta) {
        JsonObject r = new JsonObject();
        r.addProperty("conta", Long.parseLong(conta.get("conta").getAsString()));
        r.addProperty("statusContaCorrente", "ATIVA");
        r.addProperty("statusContaPoupanca", "ATIVA");
        JsonObject msg = new JsonObject();
        msg.addProperty("dataHoraConsulta", new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date()));
        msg.add("mensagemOuvidoria", new JsonArray());
        r.add("mensagem", msg);
        return r;
    }

    private static JsonArray lancamentos(JsonObject conta) {
        return conta.has("lancamentos") ? conta.getAsJsonArray("lancamentos") : new JsonArray();
    }

    /** Balance of the account kind at the end of the day. */
    static double saldo(JsonObject conta, String tipo, LocalDate dia) {
        double saldo = 0;
        for (JsonElement e : lancamentos(conta)) {
            JsonObject l = e.getAsJsonObject();
            if (l.get("conta").getAsString().equals(tipo) && !LocalDate.now().plusDays(l.get("dias").getAsLong()).isAfter(dia)) {
                saldo += l.get("valor").getAsDouble();
            }
        }
        return Math.round(saldo * 100) / 100.0;
    }

    /** Entries from..to (the last `ultimos` of them when > 0), with running balance and totals. */
    private static JsonObject extrato(JsonObject conta, String tipo, LocalDate de, LocalDate ate, int ultimos) {
        JsonArray itens = new JsonArray();
        double credito = 0, debito = 0;
        LocalDate hoje = LocalDate.now();
        for (JsonElement e : lancamentos(conta)) {
            JsonObject l = e.getAsJsonObject();
            LocalDate dia = hoje.plusDays(l.get("dias").getAsLong());
            if (!l.get("conta").getAsString().equals(tipo) || dia.isBefore(de) || dia.isAfter(ate)) {
                continue;
            }
            JsonObject item = new JsonObject();
            item.addProperty("dataLancamentoConta", dia.toString());
            item.addProperty("historico", l.get("historico").getAsString());
            item.addProperty("valor", l.get("valor").getAsDouble());
            item.addProperty("numeroDocumento", l.get("documento").getAsInt());
            item.addProperty("saldo", saldo(conta, tipo, dia));
            itens.add(item);
        }
        while (ultimos > 0 && itens.size() > ultimos) {
            itens.remove(0);
        }
        for (JsonElement e : itens) {
            double valor = e.getAsJsonObject().get("valor").getAsDouble();
            credito += Math.max(valor, 0);
            debito += Math.min(valor, 0);
        }
        JsonObject anterior = new JsonObject();
        if (!de.equals(LocalDate.MIN)) {
            anterior.addProperty("data", de.minusDays(1).toString());
            anterior.addProperty("valor", saldo(conta, tipo, de.minusDays(1)));
        }
        JsonObject total = new JsonObject();
        total.addProperty("data", ate.toString());
        total.addProperty("valorSaldoConta", saldo(conta, tipo, ate));
        total.addProperty("valorTotalCredito", Math.round(credito * 100) / 100.0);
        total.addProperty("valorTotalDebito", Math.round(debito * 100) / 100.0);
        JsonObject r = new JsonObject();
        r.add("lancamentos", itens);
        r.addProperty("tipoMovimentacao", true);
        r.add("saldoAnterior", anterior);
        r.add("totalMovimentacao", total);
        return r;
    }
}
