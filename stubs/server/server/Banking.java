/*
 * Stand-in for the mobile internet-banking site (www.m.bank.example): the nonce (LoginIdSessao),
 * the login page, password check against data/accounts.json, the menu, a transfer confirmed with the
 * account's security key (its OTP, data/tokens.json), the boleto payment page (the bill read
 * from the barcode sent), logout, the cheque deposit page and the multipart cheque upload
 * (uploadImagemCheque.do?CTRL=), whose SHA-256 over CMC7, front, back and envelope it checks.
 * Sessions travel as ;jsessionid= in the URL, as the app sends.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import br.com.quatelio.barcode.boleto.Modulo;

import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

class Banking {

    /** Session id to the signed-in account (an empty object until the password is right). */
    private static final Map<String, JsonObject> SESSIONS = new ConcurrentHashMap<>();
    /** Deposit control codes handed to a signed-in session's page. */
    private static final Map<String, String> CTRLS = new ConcurrentHashMap<>();
    static final List<String> CHEQUES = new CopyOnWriteArrayList<>();

    static void register(HttpServer http) {
        http.createContext("/mobilev2/LoginIdSessao", Services.guard(Banking::nonce));
        http.createContext("/mobile/LoginIdSessao", Services.guard(Banking::nonce));
        http.createContext("/mobilev2/android/", Services.guard(Banking::site));
        http.createContext("/mobile/android/", Services.guard(Banking::site));
        http.createContext("/mobileUploadImagemCheque/uploadImagemCheque.do", Services.guard(Banking::upload));
    }

    private static void nonce(HttpExchange ex) throws Exception {
        String id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        SESSIONS.put(id, new JsonObject());
        StandIn.send(ex, 200, "text/plain", "sessao=;jsessionid=" + id + "$nonce=" + UUID.randomUUID().toString().replace("-", ""));
    }

    private static void site(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        String base = path.substring(0, path.lastIndexOf('/') + 1);
        String page = path.substring(base.length()).replaceFirst(";.*", "");
        String id = path.contains(";jsessionid=") ? path.replaceFirst(".*;jsessionid=", "") : "";
        JsonObject session = SESSIONS.get(id);
        String sid = ";jsessionid=" + id;
        if (session == null || page.equals("Logout.do")) {
            SESSIONS.remove(id);
            html(ex, "Sessão encerrada", "<p>Sua sessão foi encerrada.</p><a href=\"" + base + "Login.do\">Entrar</a>");
            return;
        }
        JsonObject account = session.has("nome") ? session : null;
        switch (page) {
            case "Login.do":
                String im = StandIn.query(ex).get("im");
                if (im == null || im.isEmpty()) {
                    ex.getResponseHeaders().set("Location", base + "Login.do");
                    StandIn.send(ex, 302, null, new byte[0]);
                    return;
                }
                session.addProperty("im", im);
                login(ex, base, sid, "");
                return;
            case "ValidaLogin.do":
                Map<String, String> form = form(new String(StandIn.body(ex), StandardCharsets.UTF_8));
                JsonObject a = Services.account(String.valueOf(form.get("agencia")), form.get("conta") + form.get("digito"));
                if (a == null || !a.get("senha").getAsString().equals(form.get("senha"))) {
                    login(ex, base, sid, "<div class=\"formAlert erro\">SENHA INVÁLIDA</div>");
                    return;
                }
                for (String k : a.keySet()) {
                    session.add(k, a.get(k));
                }
                menu(ex, base, sid, session);
                return;
            case "Transferencia.do":
            case "ValidaToken.do":
                if (account == null) {
                    login(ex, base, sid, "");
                    return;
                }
                // a transaction confirmed with the account's security key (its OTP in "chave")
                String chave = page.equals("ValidaToken.do") ? form(new String(StandIn.body(ex), StandardCharsets.UTF_8)).get("chave") : null;
                JsonObject token = account.has("token") ? Token.token("serie", account.get("token").getAsString()) : null;
                if (chave != null && token != null && Token.otpValido(token, chave)) {
                    html(ex, "Transferência", "<p>Transferência confirmada.</p>" + back(base, sid));
                    return;
                }
                html(ex, "Transferência", (chave == null ? "" : "<div class=\"formAlert erro\">CHAVE DE SEGURANÇA INVÁLIDA</div>")
                        + "<form name=\"TokenTanCodeForm\" method=\"post\" action=\"" + base + "ValidaToken.do" + sid + "\">"
                        + "Chave de Segurança <input type=\"text\" id=\"chaveSeguranca\" name=\"chave\"> <input type=\"submit\" value=\"Confirmar\"></form>");
                return;
            case "Menu.do":
                if (account == null) {
                    login(ex, base, sid, "");
                } else {
                    menu(ex, base, sid, account);
                }
                return;
            case "Saldo.do":
                if (account == null) {
                    login(ex, base, sid, "");
                    return;
                }
                html(ex, "Saldos e Extratos", "<h2>Saldos e Extratos</h2><p>Saldo disponível: R$ "
                        + (account.has("saldo") ? account.get("saldo").getAsString() : "0,00") + "</p>" + back(base, sid));
                return;
            case "Pagamento.do":
            case "ConfirmaPagamento.do":
                if (account == null) {
                    login(ex, base, sid, "");
                    return;
                }
                String codigo = page.equals("Pagamento.do") ? null
                        : String.valueOf(form(new String(StandIn.body(ex), StandardCharsets.UTF_8)).get("codigoBarras")).replaceAll("\\D", "");
                String conta = codigo == null ? null : conta(codigo);
                if (conta != null) {
                    html(ex, "Pagamentos", "<h2>Dados da Transação</h2><p>Confira o código de barras no campo abaixo.</p>"
                            + "<input type=\"text\" id=\"codigoBarras\" name=\"codigoBarras\" readonly value=\"" + codigo + "\">" + conta + back(base, sid));
                    return;
                }
                html(ex, "Pagamentos", "<h2>Pagamentos</h2>" + (codigo == null ? "" : "<div class=\"formAlert erro\">CÓDIGO DE BARRAS INVÁLIDO</div>")
                        + "<form name=\"pagamento\" method=\"post\" action=\"" + base + "ConfirmaPagamento.do" + sid + "\">"
                        + "<input type=\"hidden\" id=\"tipoPagamento\" name=\"tipoPagamento\" value=\"\">"
                        + "Código de barras <input type=\"text\" id=\"codigoBarras\" name=\"codigoBarras\">"
                        + " <button type=\"button\" id=\"callBarcode\">Ler código de barras</button>"
                        + " <input type=\"submit\" value=\"Continuar\"></form>" + back(base, sid));
                return;
            case "DepositarCheque.do":
                if (account == null) {
                    login(ex, base, sid, "");
                    return;
                }
                String ctrl = UUID.randomUUID().toString().replace("-", "");
                CTRLS.put(ctrl, id);
                html(ex, "Depositar cheques", "<h2 id=\"pagDepositarCheque\">Depositar cheques</h2><p>Tire as fotos dos cheques no aplicativo e envie.</p>"
                        + "<div id=\"resultado\"></div>" + back(base, sid)
                        + "<script>var enviados=[],total=0;"
                        + "function checarTermodeUso(){return 1;}"
                        + "function enviaCheques(c){var cmc7s=[];for(var i=0;i<c.length;i+=3){cmc7s.push(c[i]);}enviados=[];total=cmc7s.length;"
                        + "window.DepositoChequeJsInterface.enviaImgsCheque('" + ctrl + "',cmc7s.join(','),'1');}"
                        + "function resultadoEnvioImgsCheque(cmc7,cod,msg){var d=new Date(),p=function(n){return (n<10?'0':'')+n;};"
                        + "enviados.push(':['+cmc7+']:['+(cod=='0')+']:['+msg+']:['+p(d.getDate())+'-'+p(d.getMonth()+1)+'-'+d.getFullYear()"
                        + "+' '+p(d.getHours())+'-'+p(d.getMinutes())+'-'+p(d.getSeconds())+']');"
                        + "document.getElementById('resultado').innerHTML+=msg+'<br>';"
                        + "if(enviados.length>=total){window.location='js-call:resultadoCheques'+encodeURIComponent(enviados.join(''));}}</script>");
                return;
            default:
                StandIn.send(ex, 404, "text/html", "<html><body>Página não encontrada</body></html>");
        }
    }

    private static void login(HttpExchange ex, String base, String sid, String alert) throws Exception {
        html(ex, "Login", alert + "<form name=\"form\" method=\"post\" action=\"" + base + "ValidaLogin.do" + sid + "\">"
                + "Agência <input name=\"agencia\"> Conta <input name=\"conta\"> Dígito <input name=\"digito\">"
                + " Titular <input name=\"titular\"> Senha <input type=\"password\" id=\"senha\" name=\"senha\">"
                + " <input type=\"submit\" value=\"Entrar\"></form>");
    }

    private static void menu(HttpExchange ex, String base, String sid, JsonObject account) throws Exception {
        // the app's drawer menu: WebMenu JSON in the hidden field conteudoMenu, logout last
        String origem = "http://" + ex.getRequestHeaders().getFirst("Host");
        String icones = origem + "/smartphone/app/json/android/integrador/Varejo/media/";
        String[][] servicos = {{"Saldo.do", "conta.png", "Saldos e Extratos"}, {"DepositarCheque.do", "cadastro.png", "Depositar cheques"},
                {"Transferencia.do", "investimentos.png", "Transferência"}, {"Pagamento.do", "conta.png", "Pagamentos"},
                {"Logout.do", "", "Encerrar"}};
        JsonArray itens = new JsonArray();
        StringBuilder links = new StringBuilder();
        for (String[] s : servicos) {
            JsonObject item = new JsonObject();
            item.addProperty("action", origem + base + s[0] + sid);
            item.addProperty("urlIconServico", s[1].isEmpty() ? "" : icones + s[1]);
            item.addProperty("nomeServico", s[2]);
            itens.add(item);
            links.append("<li><a href=\"").append(base).append(s[0]).append(sid).append("\">").append(s[2]).append("</a></li>");
        }
        html(ex, "Menu", "<p>Olá, " + account.get("nome").getAsString() + "</p><input type=\"hidden\" id=\"tituloEmbarcada\" value=\"Minha Conta\">"
                + "<input type=\"hidden\" id=\"conteudoMenu\" value='" + itens.toString().replace("'", "&#39;") + "'><ul>" + links + "</ul>");
    }

    /**
     * The bill a 44-digit FEBRABAN barcode holds: a bank boleto (cobrança: bank, due-date factor,
     * amount; check digit in position 5, modulo 11) or a collection bill (arrecadação, starting with 8:
     * segment, amount when position 3 is 6 or 8; check digit in position 4, modulo 10 for 6 and 7,
     * modulo 11 for 8 and 9). Null when the code or its check digit is wrong.
     */
    static String conta(String codigo) {
        boolean arrecadacao = codigo.startsWith("8");
        if (!codigo.matches("\\d{44}") || arrecadacao && codigo.charAt(2) < '6') {
            return null;
        }
        int posicao = arrecadacao ? 3 : 4;
        boolean modulo10 = arrecadacao && codigo.charAt(2) < '8';
        String semDv = codigo.substring(0, posicao) + codigo.substring(posicao + 1);
        int dv = modulo10 ? Modulo.mod10(semDv) : Modulo.mod11(semDv, arrecadacao ? 0 : 1);
        if (codigo.charAt(posicao) - '0' != dv) {
            return null;
        }
        String valor = arrecadacao ? ("68".indexOf(codigo.charAt(2)) < 0 ? null : codigo.substring(4, 15)) : codigo.substring(9, 19);
        StringBuilder conta = new StringBuilder("<p>Tipo: ").append(arrecadacao ? ("157".indexOf(codigo.charAt(1)) >= 0 ? "Tributo" : "Conta de consumo")
                : "Cobrança (banco " + codigo.substring(0, 3) + ")").append("</p>");
        if (valor != null) {
            conta.append("<p>Valor: R$ ").append(String.format(new Locale("pt", "BR"), "%,.2f", new BigDecimal(valor).movePointLeft(2))).append("</p>");
        }
        int fator = arrecadacao ? 0 : Integer.parseInt(codigo.substring(5, 9));
        if (fator > 0) {
            // days since 07/10/1997, the factor starting again at 1000 every 9000 days
            LocalDate vencimento = LocalDate.of(1997, 10, 7).plusDays(fator);
            while (vencimento.isBefore(LocalDate.now().minusDays(3000))) {
                vencimento = vencimento.plusDays(9000);
            }
            conta.append("<p>Vencimento: ").append(vencimento.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))).append("</p>");
        }
        return conta.toString();
    }

    private static String back(String base, String sid) {
        return "<p><a href=\"" + base + "Menu.do" + sid + "\">Voltar</a></p><script>function getVoltar(){return '" + base + "Menu.do" + sid + "';}</script>";
    }

    private static void html(HttpExchange ex, String title, String body) throws Exception {
        StandIn.send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body>" + body + "</body></html>");
    }

    static Map<String, String> form(String body) throws Exception {
        Map<String, String> m = new LinkedHashMap<>();
        for (String p : body.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) {
                m.put(URLDecoder.decode(p.substring(0, i), "UTF-8"), URLDecoder.decode(p.substring(i + 1), "UTF-8"));
            }
        }
        return m;
    }

    /** One cheque per POST: "0;message" when accepted, "<code>;message" otherwise. */
    private static void upload(HttpExchange ex) throws Exception {
        String ctrl = StandIn.query(ex).get("CTRL");
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Map<String, byte[]> parts = multipart(StandIn.body(ex), type.replaceFirst(".*boundary=", ""));
        String answer;
        if (ctrl == null || !CTRLS.containsKey(ctrl) || !SESSIONS.containsKey(CTRLS.get(ctrl))) {
            answer = "95;Sessão inválida";
        } else if (!parts.keySet().containsAll(Arrays.asList("CMC7", "imgFrente", "imgVerso", "NUMENVELOPE", "hash"))) {
            answer = "2;Dados incompletos";
        } else {
            MessageDigest d = MessageDigest.getInstance("SHA-256");
            for (String k : new String[]{"CMC7", "imgFrente", "imgVerso", "NUMENVELOPE"}) {
                d.update(parts.get(k));
            }
            String cmc7 = new String(parts.get("CMC7"), StandardCharsets.UTF_8);
            if (!Arrays.equals(d.digest(), parts.get("hash"))) {
                answer = "3;Imagens corrompidas no envio";
            } else if (CHEQUES.contains(cmc7)) {
                answer = "4;Cheque já enviado";
            } else {
                CHEQUES.add(cmc7);
                answer = "0;Cheque recebido";
            }
        }
        StandIn.send(ex, 200, "text/plain; charset=utf-8", answer);
    }

    private static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, sep, 0);
        while (start >= 0) {
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, sep, start + sep.length);
            if (headEnd < 0 || next < 0) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.ISO_8859_1);
            String name = head.replaceFirst("(?s).*name=\"([^\"]*)\".*", "$1");
            parts.put(name, Arrays.copyOfRange(body, headEnd + 4, next - 2));
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
