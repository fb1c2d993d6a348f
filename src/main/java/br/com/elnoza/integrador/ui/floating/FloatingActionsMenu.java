/*
 * Vertical, end-aligned layout whose inflated children are the menu's buttons. After inflation it
 * adds its own add button as the last child and switches the other children between VISIBLE and
 * GONE. The state is kept in expanded and shown by the add button's rotation.
 */
package br.com.elnoza.integrador.ui.floating;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Menu de botões flutuantes: um botão de "adicionar" abaixo dos botões filhos (declarados no
 * layout), que abre e fecha o menu; fechado, só ele aparece.
 */
public class FloatingActionsMenu extends LinearLayout {

    private AddFloatingActionButton mainButton;
    private boolean expanded;

    public FloatingActionsMenu(Context context) {
        this(context, null);
    }

    public FloatingActionsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.END);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Created in onFinishInflate, after the XML children exist, so addView places it below
        // them; mainButton is null before this, so setExpanded cannot run earlier.
        mainButton = new AddFloatingActionButton(getContext());
        mainButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expanded) {
                    collapse();
                } else {
                    expand();
                }
            }
        });
        addView(mainButton);
        // Starts closed, which hides the inflated children.
        setExpanded(false);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void expand() {
        setExpanded(true);
    }

    public void collapse() {
        setExpanded(false);
    }

    public void collapseImmediately() {
        // Same effect as collapse: the visibility changes at once.
        setExpanded(false);
    }

    private void setExpanded(boolean expanded) {
        this.expanded = expanded;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The toggle button is skipped, so it stays visible in both states.
            if (child != mainButton) {
                child.setVisibility(expanded ? VISIBLE : GONE);
            }
        }
        // 45 degrees turns the plus into an x while the menu is open.
        mainButton.setRotation(expanded ? 45 : 0);
    }
}
