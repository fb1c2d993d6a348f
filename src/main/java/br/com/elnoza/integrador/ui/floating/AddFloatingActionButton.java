/*
 * Floating action button preset with the platform's input-add icon. Both constructors set it, so
 * buttons created in code and buttons inflated from XML show the plus.
 */
package br.com.elnoza.integrador.ui.floating;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Botão flutuante de "adicionar": mostra o sinal de mais.
 */
public class AddFloatingActionButton extends FloatingActionButton {

    public AddFloatingActionButton(Context context) {
        super(context);
        setImageResource(android.R.drawable.ic_input_add);
    }

    public AddFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageResource(android.R.drawable.ic_input_add);
    }
}
