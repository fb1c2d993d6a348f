/*
 * Connects a WebView cheque-deposit page to the local cheque store. The constructor registers an
 * object the page calls back by name to set the send-page flag, record acceptance of the terms and
 * start an EnvioChequeTask for the cheque images. Injected scripts probe the page and call its
 * enviaCheques function with the cheque data. processaResultado reads the result URL and moves
 * each cheque the page reports as sent into history through the data source. The send-page flag
 * and the last started task are the only state shared between the page callbacks and the public
 * methods.
 */
package br.com.elnoza.integrador.account.access.depositocheque.envio;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import br.com.elnoza.integrador.IntegradorApplication;
import br.com.elnoza.integrador.account.access.depositocheque.DepositoChequeGerenciadorTermos;
import br.com.elnoza.integrador.account.access.depositocheque.dados.ChequeVO;
import br.com.elnoza.integrador.account.access.depositocheque.dados.DepositoChequeDataSource;
import br.com.elnoza.integrador.utils.JavaScriptInjector;
import br.com.quatelio.cmc7.CMC7;

import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DepositoChequeHelper {

	/**
	 * Handed to each EnvioChequeTask through setTimeout.
	 */
	public static final int TIMEOUT_ENVIO_CHEQUE = 20000;
	/**
	 * Parses the send date in each result block: day-month-year, then hours-minutes-seconds, all
	 * separated by hyphens.
	 */
	DateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH-mm-ss");

	/**
	 * Lazily captures the text between ":[" and the next "]", so each ":[...]" block in the result
	 * is one match.
	 */
	public static final String kJS_RESULTADOS_REGEX = "\\:\\[(.*?)\\]";
	public static final String kJS_RESULTADOS_PREFIXO = "js-call:resultadoCheques";

	/**
	 * The %s receives the flat, comma-separated argument list built by enviaCheques.
	 */
	public static final String kJS_ENVIAR_CHEQUES = "javascript:enviaCheques([%s]);";
	/**
	 * Reports "1" or "0" back through the registered interface, depending on whether the page
	 * defines enviaCheques.
	 */
	public static final String kJS_VERIFICAR_PAGINA_ENVIO = "javascript:(function() {if (typeof window.enviaCheques == 'function') {window.DepositoChequeJsInterface.informarIsPaginaEnvio(\"1\");} else {window.DepositoChequeJsInterface.informarIsPaginaEnvio(\"0\");}}) ()";
	/**
	 * Unlike the page check, this only ever reports "1": for terms when checarTermodeUso returns
	 * 1, and for the page flag when enviaCheques exists; otherwise it reports nothing.
	 */
	public static final String kJS_VERIFICAR_TERMOS = "javascript:(function() {if (typeof window.checarTermodeUso == 'function') {if (checarTermodeUso() == 1) {window.DepositoChequeJsInterface.informarTermosAceitos(\"1\");}if (typeof window.enviaCheques == 'function') {window.DepositoChequeJsInterface.informarIsPaginaEnvio(\"1\");}}}) ()";

	/**
	 * Written by the page callbacks and by setPaginaEnvioCheques, and read by isPaginaEnvioCheque.
	 */
	private boolean isPaginaEnvioDeCheques = false;

	private Context ctx;
	private WebView webView;
	private String userAgent;

	/**
	 * Only the most recent task is kept, because each enviaImgsCheque call replaces this
	 * reference, so cancelling and the running check apply only to that task.
	 */
	private EnvioChequeTask envioChequeTask = null;

	private DepositoChequeDataSource dataSource;

	public DepositoChequeHelper(WebView webView, Context ctx) {
		this.webView = webView;
		this.ctx = ctx;
		// The user agent is read once and passed to each send task.
		userAgent = this.webView.getSettings().getUserAgentString();

		webView.getSettings().setJavaScriptEnabled(true);

		dataSource = new DepositoChequeDataSource(ctx);

		// This name must match the window.DepositoChequeJsInterface used by the injected scripts.
		webView.addJavascriptInterface(new DepositoChequeJsInterface(),
				"DepositoChequeJsInterface");
	}

	protected class DepositoChequeJsInterface {

		@JavascriptInterface
		public void informarIsPaginaEnvio(String jsResult) {
			// Any value other than "1" or "0" leaves the flag unchanged.
			if ("1".equals(jsResult)) {
				isPaginaEnvioDeCheques = true;
			} else if ("0".equals(jsResult)) {
				isPaginaEnvioDeCheques = false;
			}
		}

		@JavascriptInterface
		public void informarTermosAceitos(String jsResult) {
			// Acceptance only moves from false to true; the page can never revoke it here.
			if (DepositoChequeGerenciadorTermos.isTermosAceitos() == false) {
				if ("1".equals(jsResult) || "true".equals(jsResult)) {
					DepositoChequeGerenciadorTermos.setTermosAceitos(true);
				}
			}
		}

		@JavascriptInterface
		public void enviaImgsCheque(String ctrl, String cmc7s,
				String numEnvelope) {

			Log.d("MobilePJ",
					"enviaImgsCheque:ctrl=" + ctrl + ", cmc7s=" + cmc7s
							+ ", numEnvelope=" + numEnvelope);
			Log.d("MobilePJ", "enviaImgsCheque:dataSource="
					+ dataSource.toString());

			String valor = "";
			valor += cmc7s;
			// Builds a new task for each call from the configured send URL, the ctrl and envelope
			// number supplied by the page, and the cmc7s text.
			envioChequeTask = new EnvioChequeTask(IntegradorApplication
					.getSettings().getUrlEnvioCheque(), 
					ctrl, numEnvelope, valor, webView,
					userAgent, ctx, dataSource
			);
			envioChequeTask.setTimeout(TIMEOUT_ENVIO_CHEQUE);
			envioChequeTask.execute((Void) null);
		}
	}

	public void verificaTermosAceitos() {
		JavaScriptInjector.injectJavascript(
				DepositoChequeHelper.kJS_VERIFICAR_TERMOS, webView);
	}

	public void verificaPaginaEnvio() {
		JavaScriptInjector.injectJavascript(
				DepositoChequeHelper.kJS_VERIFICAR_PAGINA_ENVIO, webView);
	}

	public void enviaCheques(List<ChequeVO> cheques) {
		StringBuilder sb = new StringBuilder();
		String jsSeparador = ", ";
		// Each cheque adds three quoted arguments to one flat list, so two cheques give
		// enviaCheques(['c1', 'v1', 'd1', 'c2', 'v2', 'd2']).
		for (ChequeVO cheque : cheques) {
			if (sb.length() > 0) {
				sb.append(jsSeparador);
			}
			sb.append('\'').append(cheque.getCmc7Usuario().toString()).append('\'');
			sb.append(jsSeparador);
			sb.append('\'').append(cheque.getValor().valorJs()).append('\'');
			sb.append(jsSeparador);
			// Only the description is escaped; the cmc7 and the value are inserted as produced.
			sb.append('\'').append(escapaJs(cheque.getDescricao())).append('\'');
		}
		String chamadaCompleta = String.format(kJS_ENVIAR_CHEQUES,
				sb.toString());
		JavaScriptInjector.injectJavascript(chamadaCompleta, webView);
		Log.d("MobilePJ",
				"DepositoChequeHelper:enviaCheques:chamadaCompleta="
						+ chamadaCompleta);
	}

	// Escapa o texto para uso dentro de uma string JavaScript entre aspas simples
	private static String escapaJs(String valor) {
		if (valor == null)
			return null;
		// Backslashes are doubled before quotes are escaped, so the backslash added before each
		// quote is not doubled again: a'b becomes a\'b, not a\\'b.
		return valor.replace("\\", "\\\\").replace("'", "\\'");
	}

	public boolean temResultado(String url) {
		// The prefix may appear anywhere in the URL; a null URL gives false.
		return url != null ? (url.contains(kJS_RESULTADOS_PREFIXO)) : false;
	}

	public boolean isPaginaEnvioCheque() {
		return isPaginaEnvioDeCheques;
	}

	public void setPaginaEnvioCheques(boolean valor) {
		isPaginaEnvioDeCheques = valor;
	}

	public boolean isPaginaDepositoCheque(String url) {
		boolean result = false;
		String[] paginasCheques = { "op=21", "DepositarChequeTipoConta.do",
				"DepositarChequeConfirma.do", "DepositarCheque.do",
				"DepositarChequeInformativo.do" };

		// This is a plain substring match, and the loop stops at the first page that matches.
		if (url != null)
			for (int i = 0; i < paginasCheques.length && !result; i++) {
				if (url.contains(paginasCheques[i])) {
					result = true;
				}
			}

		return result;
	}

	public boolean isPaginaVerificavelTermosDepositoCheque(String url) {
		// Checks a smaller set of pages than isPaginaDepositoCheque.
		return url != null ? (url.contains("op=21") || url
				.contains("DepositarChequeInformativo.do")) : false;
	}

	/**
	 *	Move os cheques enviados com sucesso para o histórico.
	 *
	 *	@param	url
	 *	@return	true quando todos os cheques foram movidos para o histórico.
	 */
	public boolean processaResultado(String url) {
		boolean processoConcluido = false;
		if (temResultado(url)) {
			List<String> chequesNaoMovidos = new ArrayList<String>();

			String decodedResponseData = null;
			try {
				// Drops the first prefix-length characters, then URL-decodes the rest as UTF-8;
				// any exception returns false with nothing moved.
				decodedResponseData = URLDecoder.decode(
						url.substring(kJS_RESULTADOS_PREFIXO.length()),
						"UTF-8");
			} catch (Exception ignore) {
				return processoConcluido;
			}

			Pattern pattern = Pattern.compile(kJS_RESULTADOS_REGEX);
			Matcher colchetes = pattern.matcher(decodedResponseData);
			int nColchetes = 0;
			// The first pass only counts the blocks.
			while (colchetes.find()) {
				nColchetes++;
			}
			// Blocks must come in whole groups of four: 8 blocks mean two cheques, while 0 or 6
			// blocks return false without touching the data source.
			if (nColchetes != 0 && (nColchetes % 4 == 0)) {
				// Resetting the matcher lets the second pass start again from the first block.
				colchetes.reset();
				while (colchetes.find()) {
					// Cada cheque ocupa quatro blocos :[...]: cmc7, status, mensagem e data de envio
					String paramCmc7 = colchetes.group(1);
					// The count check guarantees that these three extra finds each succeed.
					colchetes.find();
					String paramStatus = colchetes.group(1);
					colchetes.find();
					// The message block is read and then discarded.
					colchetes.group(1);
					colchetes.find();
					String paramData = colchetes.group(1);

					// The comparison ignores case, so "TRUE" also counts; any other status leaves
					// the cheque on the not-moved list.
					if ("true".compareToIgnoreCase(paramStatus) == 0) {
						// atualiza cheque como enviada no banco de dados
						Date data = null;
						CMC7 chaveBanco = null;
						try {
							// If parsing or building the CMC7 fails, one of the values stays null,
							// and the next check then treats the cheque as not moved.
							data = formatter.parse(paramData);
							chaveBanco = new CMC7(paramCmc7);
						} catch (Exception e) {
						}
						if (data == null || chaveBanco == null
								|| chaveBanco.valido() == false) {
							chequesNaoMovidos.add(paramCmc7);
						} else {
							// A return value of zero from moverParaHistorico counts as not moved.
							if (dataSource.moverParaHistorico(
									chaveBanco.toString(), data) == 0) {
								chequesNaoMovidos.add(paramCmc7);
							}
						}
					} else {
						chequesNaoMovidos.add(paramCmc7);
					}
				}
				// Returns true only when every cheque in the result was moved.
				if (chequesNaoMovidos.size() == 0) {
					processoConcluido = true;
				}
			}
		}
		return processoConcluido;
	}

	public void cancelEnvioCheque() {
		// Does nothing when no send has started yet.
		if (envioChequeTask != null)
			envioChequeTask.cancel(false);
	}

	public boolean isEnvioChequeRunning() {
		boolean result = false;
		if (envioChequeTask != null)
			result = envioChequeTask.isRunning();
		return result;
	}

}
