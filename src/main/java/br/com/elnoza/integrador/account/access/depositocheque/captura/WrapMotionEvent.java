package br.com.elnoza.integrador.account.access.depositocheque.captura;

import android.view.MotionEvent;

/**
 * Envolve um MotionEvent e expõe o que o zoom/arraste da foto do cheque lê: a ação e as
 * coordenadas do primeiro dedo ou de um dedo pelo índice.
 */
public class WrapMotionEvent {

    protected final MotionEvent event;

    protected WrapMotionEvent(MotionEvent event) {
        this.event = event;
    }

    public static WrapMotionEvent wrap(MotionEvent event) {
        return new WrapMotionEvent(event);
    }

    public int getAction() {
        return event.getAction();
    }

    public float getX() {
        return event.getX();
    }

    public float getY() {
        return event.getY();
    }

    public float getX(int pointerIndex) {
        return event.getX(pointerIndex);
    }

    public float getY(int pointerIndex) {
        return event.getY(pointerIndex);
    }
}
