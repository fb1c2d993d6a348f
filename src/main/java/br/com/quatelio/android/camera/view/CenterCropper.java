package br.com.quatelio.android.camera.view;

import android.graphics.Rect;

/**
 * A maior região centralizada com a proporção dada (largura / altura) que cabe na tela menos o
 * padding em cada lado. Cada get devolve um Rect novo.
 */
public class CenterCropper implements ICameraCropper {
    private final CameraSpace space;
    private final Rect rectTela;

    public CenterCropper(CameraSpace space, float aspectRatio, int padding) {
        this.space = space;
        int w = space.telaW - 2 * padding;
        int h = space.telaH - 2 * padding;
        if (w > h * aspectRatio) {
            w = Math.round(h * aspectRatio);
        } else {
            h = Math.round(w / aspectRatio);
        }
        int left = (space.telaW - w) / 2;
        int top = (space.telaH - h) / 2;
        rectTela = new Rect(left, top, left + w, top + h);
    }

    @Override
    public Rect getRectPreview() {
        return space.tela2preview(rectTela);
    }

    @Override
    public Rect getRectFoto() {
        return space.tela2foto(rectTela);
    }

    @Override
    public Rect getRectTela() {
        return new Rect(rectTela);
    }

    @Override
    public CameraSpace getSpace() {
        return space;
    }
}
