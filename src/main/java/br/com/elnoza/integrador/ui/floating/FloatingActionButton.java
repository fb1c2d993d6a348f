package br.com.elnoza.integrador.ui.floating;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Botão de ação flutuante do aplicativo (o da biblioteca de design, na cor de destaque do tema).
 */
public class FloatingActionButton extends android.support.design.widget.FloatingActionButton {

    public FloatingActionButton(Context context) {
        super(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
