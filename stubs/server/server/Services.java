/*
 * Stand-in for the bank's JSON services: tracking/remarketing (status.tracking, ws.tracking),
 * video service eligibility, device registration and custom banners (wspf), registration update
 * (atualizacaocadastral), marketing broker (gateway GatewayInfoCelular), partners with their
 * boletos (static) and route durations (the maps directions API). Answers come from
 * data/accounts.json, tracking.json, broker.json, partners.json and banners.json, from the request
 * and from what earlier requests stored; unknown accounts, codes or ids get errors.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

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
        http.createContext("/wsgcm/api/mobile/banners", guard(Services::banners));
        http.createContext("/maps/api/directions/json", guard(Services::directions));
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

    /** ListarPendentes: the accounts that still have pending documents, with them; GravarImagens: settles them. */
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
                if (pendentes.size() == 0) {
                    continue;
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

    /**
     * Custom banners for the campaign {ag, cc, seg} of the sbrd header (RSA/ECB/PKCS1 with the app's
     * raw/rsa_public): data/banners.json's banners of that segment, with the client's first name.
     */
    private static void banners(HttpExchange ex) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, Kit.privateKey());
        byte[] sbrd = Base64.getMimeDecoder().decode(ex.getRequestHeaders().getFirst("sbrd"));
        JsonObject c = JsonParser.parseString(new String(rsa.doFinal(sbrd), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject a = c.has("cc") ? account(c.get("ag").getAsString(), c.get("cc").getAsString()) : null;
        if (a == null || !c.has("seg")) {
            StandIn.sendJson(ex, 404, "{\"message\":\"cliente desconhecido\"}");
            return;
        }
        JsonObject data = StandIn.json("banners.json").getAsJsonObject();
        JsonArray banners = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("banners")) {
            JsonObject b = e.getAsJsonObject().deepCopy();
            if (b.remove("segmentos").getAsJsonArray().contains(c.get("seg"))) {
                b.addProperty("user", a.get("nome").getAsString().split(" ")[0]);
                banners.add(b);
            }
        }
        data.add("banners", banners);
        StandIn.sendJson(ex, 200, data);
    }

    /** Duration of the way from origin to destination ("lat,lng"), walking or driving. */
    private static void directions(HttpExchange ex) throws IOException {
        // Unlike the Google Maps Directions API, which routes over the road network, accepts
        // addresses or place ids and needs an API key, this stub reads origin and destination only
        // as "lat,lng", ignores any key, and returns one route with one leg holding just distance
        // and duration. A missing mode gives INVALID_REQUEST here, where the real API assumes
        // driving, and bicycling or transit, which the real API serves, get INVALID_REQUEST too.
        Map<String, String> q = StandIn.query(ex);
        String[] o = String.valueOf(q.get("origin")).split(",");
        String[] d = String.valueOf(q.get("destination")).split(",");
        double kmh = "walking".equals(q.get("mode")) ? 5 : "driving".equals(q.get("mode")) ? 30 : 0;
        if (o.length != 2 || d.length != 2 || kmh == 0) {
            StandIn.sendJson(ex, 200, "{\"status\":\"INVALID_REQUEST\",\"routes\":[]}");
            return;
        }
        double la1 = Math.toRadians(Double.parseDouble(o[0])), la2 = Math.toRadians(Double.parseDouble(d[0]));
        double dla = la2 - la1, dlo = Math.toRadians(Double.parseDouble(d[1]) - Double.parseDouble(o[1]));
        double h = Math.pow(Math.sin(dla / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dlo / 2), 2);
        // The distance is not a measured route but the great-circle (haversine, Earth radius 6371
        // km) distance stretched by 1.3, and the duration then assumes a flat 5 km/h on foot or 30
        // km/h by car. So 1.0 km in a straight line reads as 1.3 km, which is 16 mins walking (1.3
        // / 5 * 60 = 15.6, rounded) or 3 mins driving (2.6, rounded).
        double km = 6371 * 2 * Math.asin(Math.sqrt(h)) * 1.3; // streets are longer than the straight line
        long min = Math.max(1, Math.round(km / kmh * 60));
        String text = (min >= 60 ? min / 60 + (min < 120 ? " hour" : " hours") + (min % 60 > 0 ? " " : "") : "")
                + (min % 60 > 0 ? min % 60 + (min % 60 == 1 ? " min" : " mins") : "");
        JsonObject duration = new JsonObject();
        duration.addProperty("text", text);
        duration.addProperty("value", min * 60);
        JsonObject distance = new JsonObject();
        distance.addProperty("text", String.format(Locale.US, "%.1f km", km));
        distance.addProperty("value", Math.round(km * 1000));
        JsonObject leg = new JsonObject();
        leg.add("distance", distance);
        leg.add("duration", duration);
        JsonArray legs = new JsonArray();
        legs.add(leg);
        JsonObject route = new JsonObject();
        route.add("legs", legs);
        JsonArray routes = new JsonArray();
        routes.add(route);
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "OK");
        answer.add("routes", routes);
        StandIn.sendJson(ex, 200, answer);
    }
}
