package br.com.quatelio.android.camera.view;

import android.graphics.Rect;

/**
 * Região de leitura, nas coordenadas do preview, da foto e da tela.
 */
public interface ICameraCropper {
    Rect getRectPreview();

    Rect getRectFoto();

    Rect getRectTela();

    CameraSpace getSpace();
}
