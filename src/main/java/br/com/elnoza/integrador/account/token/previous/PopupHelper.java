/*
 * Builds and shows alert dialogs through CustomAlertDialog for the token screens. The many popup
 * overloads resolve string resources and then funnel into two builder methods, one that takes
 * custom button text and one that takes an icon. The atencao, alerta and erro shortcuts only pick
 * a localized title and the alert icon. Every dialog attaches a ClickOnCancel, so closing it
 * without pressing a button still reaches the caller's listener.
 */
package br.com.elnoza.integrador.account.token.previous;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.text.Html;
import android.text.TextUtils;

import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.ui.CustomAlertDialog;

public class PopupHelper {

	private Context context;
	
	/**
	 * Turns a cancel (back key or touch outside) into a call to the button listener, so callers
	 * handle one path for both; the listener's which argument is the int given here, 1 from
	 * popupSimNao and 0 elsewhere.
	 */
	class ClickOnCancel implements OnCancelListener {
		private OnClickListener listener;
		private int button;

		public ClickOnCancel(OnClickListener listener, int button) {
			this.listener = listener;
			this.button = button;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// With a null listener, cancelling only closes the dialog.
			if (listener != null) {
				listener.onClick(dialog, button);
			}
		}
	}

	public PopupHelper(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * A tituloId of 0 means no title; title and message are parsed as HTML, so tags in the
	 * resource strings render as formatting. Cancelling counts as "não": naoListener is called
	 * with 1.
	 */
	public void popupSimNao(int tituloId, int msgId,
			OnClickListener simListener, OnClickListener naoListener) {

		CustomAlertDialog builder = new CustomAlertDialog(context);

		if (tituloId != 0) {
			builder.setTitle(Html.fromHtml(context.getResources().getString(tituloId)));
		} else
			builder.setTitle(null);

		builder.setMessage(Html.fromHtml(context.getResources().getString(msgId)))
					 .setPositiveButton(R.string.sim, simListener)
					 .setNegativeButton(R.string.nao, naoListener)
					 .setIcon(R.mipmap.ic_dialog_info)
					 .setOnCancelListener(new ClickOnCancel(naoListener, 1));
		builder.show();
	}
	
	/**
	 * Resolves the resource text and delegates to the three-argument String overload, which passes
	 * null button text, so the default OK label is used.
	 */
	public void popup(String titulo, int msgId, OnClickListener listener) {
		String msg = context.getResources().getString(msgId);
		popup(titulo, msg, listener);
	}

	public void popup(String title, String message, String buttonText, OnClickListener listener) {
		CustomAlertDialog builder = new CustomAlertDialog(context);

		// Null or empty text falls back to the R.string.OK label; this variant sets no icon.
		if (TextUtils.isEmpty(buttonText)) buttonText = context.getString(R.string.OK);

		builder
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(buttonText, listener)
				.setOnCancelListener(new ClickOnCancel(listener, 0));

		builder.show();
	}

	/**
	 * Passes null button text, which the four-argument method replaces with the OK label.
	 */
	public void popup(String titulo, String msg, OnClickListener listener) {
		popup(titulo,msg,null,listener);
	}

	public void popup(String titulo, int msgId, OnClickListener listener, int icon) {
		String msg = context.getResources().getString(msgId);
		popup(titulo, msg, listener, icon);
	}

	/**
	 * Always uses the OK label for the single button; cancelling calls the listener with 0.
	 */
	public void popup(String titulo, String msg, OnClickListener listener, int icon) {
		CustomAlertDialog builder = new CustomAlertDialog(context);
		
		builder.setTitle(titulo)
					 .setMessage(msg)
					 .setPositiveButton(R.string.OK, listener)
					 .setIcon(icon)
					 .setOnCancelListener(new ClickOnCancel(listener, 0));
		
		builder.show();
	}
	
	/**
	 * All five shortcuts share the alert icon and differ only in the title resource.
	 */
	public void atencao(int idMsg, OnClickListener listener) {
		popup(atencaoTitulo(), idMsg, listener, R.mipmap.ic_dialog_alert);
	}
	
	public void alerta(int idMsg, OnClickListener listener) {
		popup(alertaTitulo(), idMsg, listener, R.mipmap.ic_dialog_alert);
	}
	
	public void alerta(String msg, OnClickListener listener) {
		popup(alertaTitulo(), msg, listener, R.mipmap.ic_dialog_alert);
	}
	
	public void erro(int idMsg, OnClickListener listener) {
		popup(erroTitulo(), idMsg, listener, R.mipmap.ic_dialog_alert);
	}

	public void erro(String msg, OnClickListener listener) {
		popup(erroTitulo(), msg, listener, R.mipmap.ic_dialog_alert);
	}

	/**
	 * Read from the held context on each call, so the title follows its current locale.
	 */
	public String erroTitulo() {
		return context.getResources().getString(R.string.erro);
	}
	
	public String alertaTitulo() {
		return context.getResources().getString(R.string.alerta);
	}
	
	public String atencaoTitulo() {
		return context.getResources().getString(R.string.atencao);
	}
}
