/*
 * Stand-in for the quotes web service (ws.indices.example, ASMX style: XML whose <string> holds
 * JSON) and for the Economia em Dia SOAP service (www.economy.example). Quotes come from
 * data/indices.json, bulletins from data/economia.json. DeviceAuth hands each device a private key;
 * the other calls need key = MD5(privateKey + "<WS_KEY_SALT>" + ddMMyyyy), as the app computes it.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Quotes {

    private static final Map<String, String> PRIVATE_KEYS = new ConcurrentHashMap<>();

    static void register(HttpServer http) {
        http.createContext("/BDNAutorun/ServiceCaller/", Services.guard(Quotes::indices));
        http.createContext("/extratorvignette/webservice/extratorvignette.asmx", Services.guard(Quotes::economia));
    }

    private static void indices(HttpExchange ex) throws Exception {
        String call = ex.getRequestURI().getPath().replaceFirst(".*/", "");
        Map<String, String> q = StandIn.query(ex);
        String device = q.get("device");
        JsonElement answer;
        if (call.equals("DeviceAuth")) {
            if (!"WS_KEY_PLACEHOLDER".equals(q.get("key")) || device == null || device.isEmpty()) {
                StandIn.send(ex, 403, "text/plain", "chave invalida");
                return;
            }
            String key = PRIVATE_KEYS.computeIfAbsent(device, d -> UUID.randomUUID().toString().replace("-", ""));
            JsonObject user = new JsonObject();
            user.addProperty("PRIVATEKEY", key);
            answer = new JsonObject();
            answer.getAsJsonObject().add("USERID", user);
        } else {
            String privateKey = PRIVATE_KEYS.get(String.valueOf(device));
            if (privateKey == null || !key(privateKey).equals(q.get("key"))) {
                StandIn.send(ex, 403, "text/plain", "chave invalida");
                return;
            }
            answer = answer(call, q);
            if (answer == null) {
                StandIn.send(ex, 404, "text/plain", "desconhecido: " + call);
                return;
            }
        }
        String text = answer.toString().replace("&", "&amp;").replace("<", "&lt;");
        StandIn.send(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<string xmlns=\"http://tempuri.org/\">" + text + "</string>");
    }

    static String key(String privateKey) throws Exception {
        String s = privateKey + "<WS_KEY_SALT>" + new SimpleDateFormat("ddMMyyyy").format(new Date());
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
    }

    /** Symbols, quotes of the codes asked for, or the last days/months of a code's history. */
    private static JsonElement answer(String call, Map<String, String> q) throws Exception {
        JsonObject data = StandIn.json("indices.json").getAsJsonObject();
        String group = call.contains("Currency") ? "CURRENCIES" : call.contains("StockMarket") ? "STOCK_MARKETS"
                : call.contains("Index") ? "INDEXES" : "Shares";
        JsonArray all = data.getAsJsonArray(group);
        JsonArray out = new JsonArray();
        if (call.endsWith("Symbols")) {
            for (JsonElement e : all) {
                JsonObject s = new JsonObject();
                s.add("SYMBOL", e.getAsJsonObject().get("SYMBOL"));
                s.add("NAME", e.getAsJsonObject().get("NAME"));
                out.add(s);
            }
        } else if (call.endsWith("GraphData")) {
            JsonArray history = data.getAsJsonObject("history").getAsJsonArray(q.get("stockCode"));
            if (history == null) {
                return null;
            }
            int n = Integer.parseInt(q.containsKey("quantityDays") ? q.get("quantityDays") : q.get("quantityMonths"));
            int unit = q.containsKey("quantityDays") ? 1 : 21;
            JsonArray days = new JsonArray();
            for (int i = Math.max(0, history.size() - n * unit); i < history.size(); i++) {
                days.add(history.get(i));
            }
            if (group.equals("Shares")) {
                for (JsonElement d : days) {
                    JsonObject w = new JsonObject();
                    w.add("DAY", d);
                    out.add(w);
                }
                return out;
            }
            JsonObject index = new JsonObject();
            index.addProperty("SYMBOL", q.get("stockCode"));
            index.add("DAY", days);
            out.add(index);
        } else {
            String codes = q.get("currencyCodes") != null ? q.get("currencyCodes") : q.get("martketCodes") != null
                    ? q.get("martketCodes") : q.get("indexCodes") != null ? q.get("indexCodes") : q.get("stockCodes");
            if (codes == null) {
                return null;
            }
            List<String> asked = Arrays.asList(codes.replace(" ", "").split(","));
            for (JsonElement e : all) {
                if (asked.contains(e.getAsJsonObject().get("SYMBOL").getAsString())) {
                    out.add(e);
                }
            }
        }
        JsonObject o = new JsonObject();
        o.add(group, out);
        return o;
    }

    private static final Pattern METHOD = Pattern.compile("<(?:\\w+:)?(obter\\w+)[\\s/>]");

    /** SOAP 1.1: the method of the body gives the category; its articles as the result string. */
    private static void economia(HttpExchange ex) throws Exception {
        Matcher m = METHOD.matcher(new String(StandIn.body(ex), StandardCharsets.UTF_8));
        JsonElement artigos = m.find() ? StandIn.json("economia.json").getAsJsonObject().get(m.group(1)) : null;
        String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>";
        if (artigos == null) {
            StandIn.send(ex, 500, "text/xml; charset=utf-8", envelope
                    + "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>metodo desconhecido</faultstring></soap:Fault></soap:Body></soap:Envelope>");
            return;
        }
        JsonObject arquivo = new JsonObject();
        arquivo.add("Artigos", artigos);
        JsonArray arquivos = new JsonArray();
        arquivos.add(arquivo);
        JsonObject notice = new JsonObject();
        notice.add("Arquivos", arquivos);
        String method = m.group(1);
        StandIn.send(ex, 200, "text/xml; charset=utf-8", envelope + "<" + method + "Response xmlns=\"https://www.bank.example/\"><"
                + method + "Result>" + notice.toString().replace("&", "&amp;").replace("<", "&lt;") + "</" + method + "Result></"
                + method + "Response></soap:Body></soap:Envelope>");
    }
}
