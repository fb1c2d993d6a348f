/*
 * Holds the photo, preview and screen sizes set by either init and scales points and rectangles
 * between those spaces, multiplying x by the ratio of the two widths and y by the ratio of the two
 * heights. An init must run before any conversion.
 */
package br.com.quatelio.android.camera.view;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;

/**
 * Converte coordenadas entre o preview da câmera, a foto e a tela (a view que mostra o preview).
 */
public class CameraSpace {
    int fotoW, fotoH, previewW, previewH, telaW, telaH;
    SurfaceViewModo modo;

    /**
     * Usa os tamanhos de preview e de foto configurados na câmera.
     */
    public void init(Camera camera, int telaW, int telaH, SurfaceViewModo modo) {
        // Reads the sizes currently set on the camera, so call it after the preview and picture
        // sizes have been chosen.
        Camera.Parameters params = camera.getParameters();
        Camera.Size preview = params.getPreviewSize();
        Camera.Size foto = params.getPictureSize();
        init(foto.width, foto.height, preview.width, preview.height, telaW, telaH, modo);
    }

    public void init(int fotoW, int fotoH, int previewW, int previewH, int telaW, int telaH, SurfaceViewModo modo) {
        this.fotoW = fotoW;
        this.fotoH = fotoH;
        this.previewW = previewW;
        this.previewH = previewH;
        this.telaW = telaW;
        this.telaH = telaH;
        this.modo = modo;
    }

    public Point preview2tela(Point p) {
        // Casting to float before multiplying keeps the fraction; e.g. preview 640x480 on a
        // 1280x960 screen maps (100, 50) to (200, 100).
        return new Point(Math.round((float) p.x * telaW / previewW), Math.round((float) p.y * telaH / previewH));
    }

    public PointF preview2foto(PointF p) {
        return new PointF(p.x * fotoW / previewW, p.y * fotoH / previewH);
    }

    Rect tela2preview(Rect r) {
        return scale(r, (float) previewW / telaW, (float) previewH / telaH);
    }

    Rect tela2foto(Rect r) {
        return scale(r, (float) fotoW / telaW, (float) fotoH / telaH);
    }

    private static Rect scale(Rect r, float sx, float sy) {
        // Each edge is rounded on its own, so a scaled width or height can be off by one.
        return new Rect(Math.round(r.left * sx), Math.round(r.top * sy), Math.round(r.right * sx), Math.round(r.bottom * sy));
    }
}
