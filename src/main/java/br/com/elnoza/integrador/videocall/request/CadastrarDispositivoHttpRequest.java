/*
 * Posts device data to server endpoints as JSON and reports what happened. Each static method
 * fills a CadastrarDispositivoVO, serializes it with Gson and sends it through a new
 * DefaultHttpClient. It then copies the response status, or the caught exception's message, into a
 * CadastroDispositivoRetornoVO and shuts the client's connection manager down. hc.execute blocks
 * until the server answers or fails.
 */
package br.com.elnoza.integrador.videocall.request;

import br.com.elnoza.integrador.utils.Settings;
import br.com.elnoza.integrador.videocall.obj.CadastrarDispositivoVO;
import br.com.elnoza.integrador.videocall.obj.CadastroDispositivoRetornoVO;

import com.google.gson.Gson;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class CadastrarDispositivoHttpRequest {

    /**
     * Each URL is read once, when the class initializes, from a new Settings instance, and is
     * never reread afterwards.
     */
    public static final String URL_CADASTRAR_DISPOSITIVO = new Settings().getUrlCadastrarDispositivo();
    public static final String URL_VALIDAR_CONTRATO = new Settings().getUrlValidarContrato();
    public static final String URL_VALIDAR_TERMO = new Settings().getUrlValidarTermo();

    /**
     * Only the agency and the account are set. By default Gson leaves out the null Integer and
     * Boolean fields, so the body is {"Agencia":…,"Conta":…,"NomeDispositivo":"","HashToken":""}.
     */
    public static CadastroDispositivoRetornoVO verificarAgenciaConta(String Agencia, String Conta, String Digito) {

        CadastrarDispositivoVO dados = new CadastrarDispositivoVO();
        dados.Agencia = Agencia;
        // The account and its check digit are joined with no separator, e.g. "12345" + "6" gives
        // "123456".
        dados.Conta = Conta + Digito;

        CadastroDispositivoRetornoVO retorno = new CadastroDispositivoRetornoVO();
        HttpClient hc = new DefaultHttpClient();
        HttpPost post = new HttpPost(URL_VALIDAR_TERMO);

        try {
            String message = new Gson().toJson(dados);
            post.setEntity(new StringEntity(message, "UTF8"));
            post.setHeader("Content-type", "application/json");
            HttpResponse resp = hc.execute(post);
            // Any status is stored as it came, and no error text is set for a non-200 status here,
            // so callers must check StatusCode themselves.
            if (resp != null) {
                retorno.StatusCode = resp.getStatusLine().getStatusCode();
            }

        } catch (Exception e) {
            // A network or encoding failure leaves StatusCode null and puts the exception's
            // message, which may itself be null, into ExceptionMessage.
            e.printStackTrace();
            retorno.ExceptionMessage = e.getMessage();
        } finally {
            // Runs on success and on failure alike, releasing the connections of the client
            // created for this single call.
            hc.getConnectionManager().shutdown();
        }

        return retorno;
    }

    public static CadastroDispositivoRetornoVO cadastrarDispositivo(String Agencia, String Conta, String Digito, String NomeDispositivo, Integer Segmento, String HashToken) {

        //dados que serao enviados para o servidor
        CadastrarDispositivoVO dados = new CadastrarDispositivoVO();
        dados.Agencia = Agencia;
        dados.Conta = Conta + Digito;
        dados.NomeDispositivo = NomeDispositivo;
        dados.HashToken = HashToken;
        // The device type is always sent as 1 and the terms flag as true, whatever the caller
        // passes.
        dados.TipoDispositivo = 1;
        dados.Segmentos = Segmento;
        dados.TermoUso = true;

        //resposta que vem do servidor
        CadastroDispositivoRetornoVO retorno = new CadastroDispositivoRetornoVO();
        HttpClient hc = new DefaultHttpClient();
        HttpPost post = new HttpPost(URL_CADASTRAR_DISPOSITIVO);

        try {
            String message = new Gson().toJson(dados);
            post.setEntity(new StringEntity(message, "UTF8"));
            post.setHeader("Content-type", "application/json");
            HttpResponse resp = hc.execute(post);
            if (resp != null) {
                retorno.StatusCode = resp.getStatusLine().getStatusCode();
                // StatusCode is unboxed for the comparison. Any other code, 201 included, gets the
                // same generic failure text.
                if (retorno.StatusCode != 200) {
                    retorno.ExceptionMessage = "Falha ao cadastrar dispositivo";
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            retorno.ExceptionMessage = e.getMessage();
        } finally {
            hc.getConnectionManager().shutdown();
        }

        return retorno;
    }

}
