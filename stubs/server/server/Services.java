/*
 * Stand-in for the bank's JSON services: tracking/remarketing (status.tracking, ws.tracking),
 * video service eligibility and device registration (wspf), registration update
 * (atualizacaocadastral), marketing broker (gateway GatewayInfoCelular) and partners with their
 * boletos (static). Answers come from data/accounts.json, tracking.json, broker.json and
 * partners.json and from what earlier requests stored; unknown accounts, codes or ids get errors.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Services {

    /** What the app sent: tracking reports, push choices, devices, sent documents, broker state. */
    static final Map<String, JsonElement> RECEIVED = new ConcurrentHashMap<>();
    private static final Set<String> SENT_PENDENCIES = ConcurrentHashMap.newKeySet();

    static void register(HttpServer http) {
        http.createContext("/wsRemarketingDigital/", guard(Services::tracking));
        http.createContext("/ApiAtendimentoDigital/api/", guard(Services::video));
        http.createContext("/AtualizacaoCadastral/api/v1/Documento/", guard(Services::registration));
        http.createContext("/GatewayInfoCelular/rest/mobile/service", guard(Services::broker));
        http.createContext("/static_files/Newsletter/integrador/parceiros/", guard(Services::partner));
        http.createContext("/parceiros/", guard(Services::boleto));
    }

    interface Handler {
        void handle(HttpExchange ex) throws Exception;
    }

    /** Runs a handler; a request it can't read gets 400. */
    static HttpHandler guard(Handler h) {
        return ex -> {
            try {
                h.handle(ex);
            } catch (Exception e) {
                StandIn.sendJson(ex, 400, "{\"message\":\"" + e.getClass().getSimpleName() + "\"}");
            }
        };
    }

    /** The account of data/accounts.json with this agency and account (number + digit), or null. */
    static JsonObject account(String agencia, String conta) throws IOException {
        for (JsonElement e : StandIn.json("accounts.json").getAsJsonArray()) {
            JsonObject a = e.getAsJsonObject();
            if (Integer.parseInt(a.get("agencia").getAsString()) == Integer.parseInt(agencia.trim())
                    && (a.get("conta").getAsString() + a.get("digito").getAsString()).equals(conta.trim())) {
                return a;
            }
        }
        return null;
    }

    private static void tracking(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Matcher check = Pattern.compile(".*/Identify/Android/(\\w+)/check\\.json").matcher(path);
        if (check.matches()) {
            JsonElement on = StandIn.json("tracking.json").getAsJsonObject().get(check.group(1));
            StandIn.sendJson(ex, on == null ? 404 : 200, on == null ? "{}" : "{\"status\":" + on + "}");
        } else if (path.endsWith("/api/MobileDadosAdd")) {
            RECEIVED.put("MobileDadosAdd", StandIn.jsonBody(ex));
            StandIn.sendJson(ex, 200, "{\"sucesso\":true}");
        } else if (path.endsWith("/api/ChangePush")) {
            JsonObject b = StandIn.jsonBody(ex).getAsJsonObject();
            boolean known = account(b.get("Agency").getAsString(), b.get("Account").getAsString()) != null;
            if (known) {
                RECEIVED.put("ChangePush/" + b.get("Agency").getAsString() + "/" + b.get("Account").getAsString(), b.get("AcceptPush"));
            }
            StandIn.sendJson(ex, known ? 200 : 404, "{\"sucesso\":" + known + "}");
        } else {
            StandIn.sendJson(ex, 404, "{}");
        }
    }

    private static void video(HttpExchange ex) throws IOException {
        JsonObject b = StandIn.jsonBody(ex).getAsJsonObject();
        JsonObject a = account(b.get("Agencia").getAsString(), b.get("Conta").getAsString());
        boolean eligible = a != null && a.has("video") && a.get("video").getAsBoolean();
        String path = ex.getRequestURI().getPath();
        if (path.endsWith("/ValidarAgenciaConta")) {
            StandIn.send(ex, eligible ? 200 : 404, null, new byte[0]);
        } else if (path.endsWith("/CadastrarDispositivo")) {
            boolean ok = eligible && b.has("HashToken") && b.get("TermoUso").getAsBoolean();
            if (ok) {
                RECEIVED.put("CadastrarDispositivo/" + b.get("Agencia").getAsString() + "/" + b.get("Conta").getAsString(), b);
            }
            StandIn.send(ex, ok ? 200 : 400, null, new byte[0]);
        } else {
            StandIn.send(ex, 404, null, new byte[0]);
        }
    }

    /** ListarPendentes: the pending documents of each known account; GravarImagens: settles them. */
    private static void registration(HttpExchange ex) throws IOException {
        JsonElement body = StandIn.jsonBody(ex);
        if (ex.getRequestURI().getPath().endsWith("/ListarPendentes")) {
            JsonArray documentos = new JsonArray();
            for (JsonElement e : body.getAsJsonArray()) {
                JsonObject c = e.getAsJsonObject();
                JsonObject a = account(c.get("Agencia").getAsString(), c.get("Conta").getAsString());
                if (a == null || !a.has("pendentes")) {
                    continue;
                }
                JsonArray pendentes = new JsonArray();
                for (JsonElement p : a.getAsJsonArray("pendentes")) {
                    JsonObject holder = p.getAsJsonObject();
                    JsonArray pendencias = new JsonArray();
                    for (JsonElement item : holder.getAsJsonArray("pendencias")) {
                        String key = c.get("Agencia").getAsString() + "/" + c.get("Conta").getAsString() + "/"
                                + holder.get("cpf").getAsString() + "/" + item.getAsJsonObject().get("cod");
                        if (!SENT_PENDENCIES.contains(key)) {
                            pendencias.add(item);
                        }
                    }
                    if (pendencias.size() > 0) {
                        JsonObject o = new JsonObject();
                        o.add("cpf", holder.get("cpf"));
                        o.add("pendencias", pendencias);
                        pendentes.add(o);
                    }
                }
                JsonObject d = new JsonObject();
                d.addProperty("agencia", a.get("agencia").getAsInt());
                d.addProperty("conta", a.get("conta").getAsInt());
                d.add("pendentes", pendentes);
                documentos.add(d);
            }
            JsonObject register = new JsonObject();
            register.add("banner", StandIn.json("register_banner.json"));
            register.add("documentos", documentos);
            StandIn.sendJson(ex, 200, register);
            return;
        }
        JsonObject doc = body.getAsJsonObject();
        JsonObject a = account(doc.get("Agencia").getAsString(), doc.get("Conta").getAsString());
        String cpf = doc.get("PendenciaCPFCNPJ").getAsString();
        boolean pending = false;
        for (JsonElement p : a == null ? new JsonArray() : a.getAsJsonArray("pendentes")) {
            pending |= p.getAsJsonObject().get("cpf").getAsString().equals(cpf);
        }
        if (!pending || doc.getAsJsonArray("Imagens").size() == 0 || !doc.get("Aceita").getAsBoolean()) {
            StandIn.sendJson(ex, 400, "{\"message\":\"documento recusado\"}");
            return;
        }
        for (JsonElement cod : doc.getAsJsonArray("Pendencias")) {
            SENT_PENDENCIES.add(doc.get("Agencia").getAsString() + "/" + doc.get("Conta").getAsString() + "/" + cpf + "/" + cod);
        }
        StandIn.sendJson(ex, 200, "{}");
    }

    /** JSON-RPC-like broker: registerMarketing, retrieveMessagesMarketing, disableMessagesMarketing. */
    private static void broker(HttpExchange ex) throws IOException {
        JsonObject request = StandIn.jsonBody(ex).getAsJsonObject().getAsJsonObject("request");
        JsonObject params = request.getAsJsonObject("params");
        JsonObject data = new JsonObject();
        String method = request.get("method").getAsString();
        switch (method) {
            case "registerMarketing":
            case "disableMessagesMarketing":
                if (!params.has("deviceId")) {
                    StandIn.sendJson(ex, 400, "{}");
                    return;
                }
                RECEIVED.put(method + "/" + params.get("deviceId").getAsString(), params);
                break;
            case "retrieveMessagesMarketing":
                JsonElement m = StandIn.json("broker.json").getAsJsonObject().get(params.get("idMensagem").getAsString());
                if (m == null || !m.getAsJsonObject().get("chave").equals(params.get("chave"))) {
                    StandIn.sendJson(ex, 200, "{\"response\":{\"status\":\"erro\"}}");
                    return;
                }
                JsonObject message = m.getAsJsonObject().deepCopy();
                message.remove("chave");
                JsonArray messages = new JsonArray();
                messages.add(message);
                data.add("messages", messages);
                break;
            default:
                StandIn.sendJson(ex, 404, "{}");
                return;
        }
        JsonObject response = new JsonObject();
        response.addProperty("status", "ok");
        response.add("data", data);
        JsonObject answer = new JsonObject();
        answer.add("response", response);
        StandIn.sendJson(ex, 200, answer);
    }

    /** The partner's settings, with urlParceiro pointing at its boleto lookup here. */
    private static void partner(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().replaceFirst(".*/parceiros/", "").replaceFirst("\\.json$", "");
        JsonElement p = StandIn.json("partners.json").getAsJsonObject().get(name);
        if (p == null) {
            StandIn.sendJson(ex, 404, "{}");
            return;
        }
        JsonObject o = p.getAsJsonObject().deepCopy();
        o.remove("boletos");
        o.addProperty("parceiro", name);
        o.addProperty("urlParceiro", StandIn.origin() + "/parceiros/" + name + "/boletos/");
        StandIn.sendJson(ex, 200, o);
    }

    /** /parceiros/NAME/boletos/CODE: {"boleto": the digitable line} or 404. */
    private static void boleto(HttpExchange ex) throws IOException {
        String[] part = ex.getRequestURI().getPath().split("/");
        JsonElement p = part.length == 5 ? StandIn.json("partners.json").getAsJsonObject().get(part[2]) : null;
        JsonElement b = p == null ? null : p.getAsJsonObject().getAsJsonObject("boletos").get(part[4]);
        StandIn.sendJson(ex, b == null ? 404 : 200, b == null ? "{}" : "{\"boleto\":" + b + "}");
    }
}
