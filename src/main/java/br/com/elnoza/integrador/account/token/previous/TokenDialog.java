/*
 * Base for token dialogs that keep the profile and config manager they were opened for, plus a
 * PopupHelper bound to the same context. It also darkens the screen behind the dialog.
 */
package br.com.elnoza.integrador.account.token.previous;

import android.content.Context;
import android.view.WindowManager;

import br.com.elnoza.integrador.account.access.BaseDialog;
import br.com.quatelio.token.GerenciadorConfig;
import br.com.quatelio.token.Perfil;

public abstract class TokenDialog extends BaseDialog {

    protected Perfil perfil;
    protected GerenciadorConfig manager;
    protected PopupHelper popupHelper;

    public TokenDialog(Context context, GerenciadorConfig manager,
                       Perfil perfil, int viewId) {
        super(context, viewId);
        this.manager = manager;
        this.perfil = perfil;
        popupHelper = new PopupHelper(context);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // On the 0 (no dimming) to 1 (fully black) scale, 0.8 darkens the screen behind the dialog
        // heavily.
        lp.dimAmount = 0.8f;
        getWindow().setAttributes(lp);
    }

    public Perfil getPerfil() {
        return perfil;
    }

    public GerenciadorConfig getManager() {
        return manager;
    }
}
