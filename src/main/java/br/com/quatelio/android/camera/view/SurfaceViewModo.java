package br.com.quatelio.android.camera.view;

/**
 * Como o preview ocupa a SurfaceView: FIT_XY estica a imagem até o tamanho da view.
 */
public enum SurfaceViewModo {
    FIT_XY
}
