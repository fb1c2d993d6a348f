/*
 * Draws the scanning overlay over the camera preview: a dimmed mask around the reader's screen
 * rectangle, a border, a blinking laser line, candidate result points, caption texts, an optional
 * region-of-interest polygon and a frame counter. Nothing is drawn until a reader is set and its
 * sizer reports a rectangle. Each draw schedules another after 100 ms, which animates the laser
 * and ages candidate points: points added since the last draw appear large, then small on the next
 * draw, then vanish. Each setter stores its value and requests a redraw.
 */
package br.com.elnoza.integrador.account.access.barcode;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import br.com.elnoza.integrador.R;
import br.com.quatelio.android.barcode.BarcodeReader;
import br.com.quatelio.android.camera.view.CameraSpace;

import java.util.Collection;
import java.util.HashSet;

public class BarcodeFrameOverlay
    extends View {
  protected final Paint paint;
  protected final int maskColor;
  protected final int resultPointColor;
  protected final int laserColor;
  protected final int frameColor;
  /**
   * An index into SCANNER_ALPHA, not an alpha value; advances one step per laser draw.
   */
  protected int scannerAlpha;
  /**
   * Polygon corners in preview coordinates, mapped to the screen at draw time.
   */
  protected Point[] roi;
  /**
   * Counter drawn at the frame's top right; any negative value, such as the default -1, hides it.
   */
  protected int contador;

  protected BarcodeReader barcodeReader;
  /**
   * Points added since the last draw; the set is swapped for an empty one each time it is drawn.
   */
  protected Collection<Point> possibleResultPoints;
  /**
   * Points from the previous draw, shown faded at half radius; null when that draw had none.
   */
  protected Collection<Point> lastPossibleResultPoints;

  protected String customText;

  protected String infoText;

  protected Rect customFrame;

  protected boolean laserEnabled;
  protected boolean pointsEnabled;
  protected boolean frameEnabled;

  public BarcodeFrameOverlay(Context context, AttributeSet attrs) {
    super(context, attrs);
    paint = new Paint();
    maskColor = getResources().getColor(R.color.camera_bg);
    frameColor = getResources().getColor(R.color.camera_frame);
    resultPointColor = getResources().getColor(R.color.barcode_point);
    laserColor = getResources().getColor(R.color.barcode_laser);
    scannerAlpha = 0;
    // Point equality is by coordinates, so adding the same position twice keeps one entry.
    possibleResultPoints = new HashSet<Point>(5);
    contador = -1;
    laserEnabled = true;
    pointsEnabled = true;
    frameEnabled = true;
  }

  public boolean isLaserEnabled() {
    return laserEnabled;
  }

  public void setLaserEnabled(boolean laserEnabled) {
    this.laserEnabled = laserEnabled;
    postInvalidate();
  }

  public boolean isPointsEnabled() {
    return pointsEnabled;
  }

  public void setPointsEnabled(boolean pointsEnabled) {
    this.pointsEnabled = pointsEnabled;
    postInvalidate();
  }

  public boolean isFrameEnabled() {
    return frameEnabled;
  }

  public void setFrameEnabled(boolean frameEnabled) {
    this.frameEnabled = frameEnabled;
    postInvalidate();
  }

  public BarcodeReader getBarcodeReader() {
    return barcodeReader;
  }

  public void setBarcodeReader(BarcodeReader barcodeReader) {
    this.barcodeReader = barcodeReader;
    postInvalidate();
  }

  public String getCustomText() {
    return customText;
  }

  public void setCustomText(String customText) {
    this.customText = customText;
    postInvalidate();
  }

  public String getInfoText() {
    return infoText;
  }

  public void setInfoText(String infoText) {
    this.infoText = infoText;
    postInvalidate();
  }

  public void setCustomText(int textResId) {
    this.customText = getResources().getString(textResId);
    postInvalidate();
  }

  public Point[] getRoi() {
    return roi;
  }

  public void setRoi(Point[] roi) {
    this.roi = roi;
    postInvalidate();
  }

  public int getContador() {
    return contador;
  }

  public void setContador(int contador) {
    this.contador = contador;
    postInvalidate();
  }

  /**
   * Order matters: the laser lies inside the frame, so the mask drawn next leaves it visible,
   * while texts and the counter come after the mask so they sit on top of it.
   */
  @Override
  public void onDraw(Canvas canvas) {
    if (barcodeReader != null) {
      Rect frame = barcodeReader.getSizer().getRectTela();
      if (frame != null) {
        drawLaser(canvas, frame);
        drawFrame(canvas, frame);
        drawPoints(canvas, frame);
        drawText(canvas, frame);
        drawRoi(canvas, frame);
        drawFrameCount(canvas, frame);
        // Keeps redrawing every 100 ms while a frame exists; without it the laser would not blink
        // and point batches would not age.
        postInvalidateDelayed(ANIMATION_DELAY,
            frame.left, frame.top,
            frame.right, frame.bottom);
      }
    }
  }

  protected void drawLaser(Canvas canvas, Rect frame) {
    if (laserEnabled) {
      // Draw a blinking "laser scanner" line through the middle of the frame
      paint.setColor(laserColor);
      paint.setStrokeWidth(2);
      // Walks 0, 64, 128, 192, 255 and back over eight draws, so at 100 ms per draw the laser
      // pulses about every 0.8 s.
      paint.setAlpha(SCANNER_ALPHA[scannerAlpha]);
      scannerAlpha = (scannerAlpha + 1) % SCANNER_ALPHA.length;
      // For a frame with top 100 and height 300 the middle is 250, so the bar spans y 249 to 252.
      int middle = frame.height() / 2 + frame.top;
      canvas.drawRect(frame.left + 2, middle - 1, frame.right - 1, middle + 2, paint);
    }
  }

  protected void drawFrame(Canvas canvas, Rect frame) {
    if (frameEnabled) {
      // Draw the mask around the frame
      int width = canvas.getWidth();
      int height = canvas.getHeight();
      paint.setColor(maskColor);
      // The paint keeps its default fill style, so the mask and border rectangles are filled.
      paint.setStrokeWidth(0);

      // Masked parts
      canvas.drawRect(0, 0, width, frame.top, paint);
      canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
      canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
      canvas.drawRect(0, frame.bottom + 1, width, height, paint);

      // Frame
      paint.setColor(frameColor);
      // The border is four 2-pixel bars: top, left, right and bottom.
      canvas.drawRect(frame.left, frame.top, frame.right + 1, frame.top + 2, paint);
      canvas.drawRect(frame.left, frame.top + 2, frame.left + 2, frame.bottom - 1, paint);
      canvas.drawRect(frame.right - 1, frame.top, frame.right + 1, frame.bottom - 1, paint);
      canvas.drawRect(frame.left, frame.bottom - 1, frame.right + 1, frame.bottom + 1, paint);
    }
  }

  protected void drawPoints(Canvas canvas, Rect frame) {
    if (pointsEnabled) {
      float density = screenDensity();
      // 8 dp in pixels; on a density-2 screen new points get a 16 px radius and faded ones 8 px.
      float radius = 8 * density;

      Collection<Point> currentPossible = possibleResultPoints;
      Collection<Point> currentLast = lastPossibleResultPoints;
      // Points are in preview space; preview2tela's result is used as an offset from the frame's
      // top-left corner.
      CameraSpace space = barcodeReader.getCropper().getSpace();
      // With no new points the faded set is cleared for the next draw, though currentLast is still
      // drawn once below.
      if (currentPossible.isEmpty()) {
        lastPossibleResultPoints = null;
      }
      else {
        // A fresh set is put in place before drawing, so points added from now on form the next
        // batch.
        possibleResultPoints = new HashSet<Point>(5);
        lastPossibleResultPoints = currentPossible;
        paint.setAlpha(OPAQUE);
        paint.setColor(resultPointColor);
        for (Point point : currentPossible) {
          point = space.preview2tela(point);
          canvas.drawCircle(frame.left + point.x, frame.top + point.y, radius, paint);
        }
      }
      if (currentLast != null) {
        paint.setAlpha(OPAQUE / 2);
        paint.setColor(resultPointColor);
        for (Point point : currentLast) {
          point = space.preview2tela(point);
          canvas.drawCircle(frame.left + point.x, frame.top + point.y, radius / 2.0f, paint);
        }
      }
    }
  }

  protected void drawRoi(Canvas canvas, Rect frame) {
    // Links each corner to the next and the last back to the first, then marks each corner with a
    // 6x6-pixel square; with 3 corners the edges are 0-1, 1-2 and 2-0.
    if (roi != null) {
      if (roi.length != 0) {
        paint.setColor(Color.YELLOW);
        paint.setStrokeWidth(2);
        paint.setAlpha(OPAQUE);
        CameraSpace space = barcodeReader.getSizer().getSpace();
        for (int i = 0; i < roi.length; i++) {
          Point p1 = roi[i];
          Point p2 = (i + 1 < roi.length ? roi[i + 1] : roi[0]);
          p1 = space.preview2tela(p1);
          p2 = space.preview2tela(p2);
          canvas.drawLine(p1.x + frame.left, p1.y + frame.top,
              p2.x + frame.left, p2.y + frame.top, paint);
        }
        for (int i = 0; i < roi.length; i++) {
          Point p = roi[i];
          p = space.preview2tela(p);
          Rect r = new Rect(p.x + frame.left - 3, p.y + frame.top - 3,
              p.x + frame.left + 3, p.y + frame.top + 3);
          canvas.drawRect(r, paint);
        }
      }
    }
  }

  protected void drawText(Canvas canvas, Rect frame) {
    if (customText != null || infoText != null) {
      float density = screenDensity();
      Paint textPaint = new Paint();
      textPaint.setColor(getResources().getColor(R.color.camera_text));
      textPaint.setTextAlign(Paint.Align.CENTER);
      textPaint.setAntiAlias(true);

      // The caption is centered 60 dp above the frame at 18 dp size; on a density-2 screen its
      // baseline is 120 px above frame.top.
      if (customText != null) {
        textPaint.setTextSize(18 * density);
        float x = frame.left + frame.width() / 2;
        float y = frame.top - 60 * density;
        canvas.drawText(customText, x, y, textPaint);
      }
      // The info line is centered 30 dp below the frame at 15 dp and half transparent.
      if (infoText != null) {
        textPaint.setTextSize(15 * density);
        textPaint.setAlpha(127);
        float x = frame.left + frame.width() / 2;
        float y = frame.bottom + 30 * density;
        canvas.drawText(infoText, x, y, textPaint);
      }
    }
  }

  protected void drawFrameCount(Canvas canvas, Rect frame) {
    if (contador >= 0) {
      String string = String.valueOf(contador);
      float density = screenDensity();
      Paint textPaint = new Paint();
      textPaint.setTextAlign(Paint.Align.RIGHT);
      textPaint.setTextSize(15 * density);
      textPaint.setAntiAlias(true);

      // Right-aligned 5 dp in from the frame's right edge and 20 dp below its top.
      float x = frame.left + frame.width() - 5 * density;
      float y = frame.top + 20 * density;

      textPaint.setColor(getResources().getColor(R.color.camera_frame));
      canvas.drawText(string, x, y, textPaint);
      // Drawn a second time one pixel right and up in the text color, so the first pass in the
      // frame color shows as a shadow.
      textPaint.setColor(getResources().getColor(R.color.camera_text));
      canvas.drawText(string, x + 1, y - 1, textPaint);
    }
  }

  private float screenDensity() {
    DisplayMetrics metrics = new DisplayMetrics();
    // The view's context must be an Activity, or this cast throws; it runs on each draw that needs
    // density.
    WindowManager windowManager = ((Activity) getContext()).getWindowManager();
    windowManager.getDefaultDisplay().getMetrics(metrics);
    return metrics.density;
  }

  /**
   * Does not request a redraw; the point shows on the next scheduled draw, which runs only while
   * the reader reports a frame.
   */
  public void addPossibleResultPoint(Point point) {
    possibleResultPoints.add(point);
  }

  private static final long ANIMATION_DELAY = 100L;
  private static final int[] SCANNER_ALPHA = { 0, 64, 128, 192, 255, 192, 128, 64 };
  private static final int OPAQUE = 0xFF;
}
