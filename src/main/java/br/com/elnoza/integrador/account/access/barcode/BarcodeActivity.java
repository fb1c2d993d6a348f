/*
 * Base screen for camera barcode capture. On each resume it checks camera and storage permissions,
 * waits for the preview surface, then asks the subclass for a reader, starts capture on that
 * surface and reports the outcome through readerInitialized. The reader lives from surface setup
 * until the next pause or destroy, where capture stops and the field is cleared. The last result
 * is kept across recreation in the saved state and is passed to barcodeSuccess again when the
 * surface is set up, and the draw helpers mark that result on a bitmap.
 */
package br.com.elnoza.integrador.account.access.barcode;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.account.token.previous.TokenActivity;
import br.com.quatelio.android.barcode.BarcodeReader;
import br.com.quatelio.android.barcode.BarcodeReaderCallback;

import java.io.IOException;

public abstract class BarcodeActivity
    extends TokenActivity
    implements SurfaceHolder.Callback, BarcodeReaderCallback {
  /**
   * Key under which lastResult is saved to and restored from the instance state bundle.
   */
  protected static final String EXTRA_MSG = "msg";

  protected BarcodeReader reader;

  /**
   * True between surfaceCreated and surfaceDestroyed; tells onCreateSurface whether it can start
   * the reader now or must wait for the callback.
   */
  protected boolean hasSurface;

  /**
   * When non-null it is passed again to barcodeSuccess on each surface setup and enables the draw
   * helpers.
   */
  protected BarcodeResult lastResult;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    hasSurface = false;
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    if (savedInstanceState != null)
      lastResult = (BarcodeResult) savedInstanceState.getSerializable(EXTRA_MSG);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Both permissions must be held; otherwise they are requested together under code 99, and
    // onRequestPermissionsResult either resumes setup or closes the screen.
    if (hasPermission(Manifest.permission.CAMERA) && hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
      onCreateSurface();
    }
    else {
      ActivityCompat.requestPermissions(this, new String[] {
          Manifest.permission.CAMERA,
          Manifest.permission.WRITE_EXTERNAL_STORAGE }, 99);
    }
  }

  public void onCreateSurface() {
    SurfaceView surfaceView = (SurfaceView) findViewById(R.id.camera_preview_view);
    SurfaceHolder surfaceHolder = surfaceView.getHolder();
    // After a pause the surface can still exist, so init runs at once; otherwise this activity
    // registers as the holder callback and init runs from surfaceCreated.
    if (hasSurface) {
      init(surfaceHolder);
    }
    else {
      surfaceHolder.addCallback(BarcodeActivity.this);
      surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }
    // Hands a restored result, for example after rotation, back to the result callback.
    if (lastResult != null) {
      barcodeSuccess(lastResult);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Stops capture while paused; clearing the field lets init build a new reader on the next
    // resume.
    if (reader != null) {
      reader.stopCapture();
      reader = null;
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    outState.putSerializable(EXTRA_MSG, lastResult);
    super.onSaveInstanceState(outState);
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    // Ignores a repeated creation callback so a second reader is not started for a surface already
    // in use.
    if (!hasSurface && holder != null) {
      hasSurface = true;
      init(holder);
    }
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    hasSurface = false;
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
  }

  /**
   * Stops any running reader before replacing it. If buildReader returns null nothing starts and
   * readerInitialized is not called; an IOException from startCapture is reported as false.
   */
  private void init(SurfaceHolder surfaceHolder) {
    if (reader != null) {
      reader.stopCapture();
    }
    reader = buildReader();
    if (reader != null && surfaceHolder != null) {
      try {
        reader.startCapture(surfaceHolder);
        readerInitialized(true);
      }
      catch (IOException e) {
        e.printStackTrace();
        readerInitialized(false);
      }
    }
  }

  /**
   * Called on each init, so every surface setup uses the reader returned here.
   */
  protected abstract BarcodeReader buildReader();

  protected abstract void readerInitialized(boolean success);

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (reader != null) {
      reader.stopCapture();
      reader = null;
    }
  }

  /**
   * Outlines the bitmap with a 3-pixel stroke inset 2 pixels from each edge, only once a result
   * exists; for a 100x50 bitmap the rectangle runs from (2,2) to (98,48).
   */
  protected void drawBorder(Bitmap bitmap) {
    if (lastResult != null) {
      Canvas canvas = new Canvas(bitmap);
      Paint paint = getPaint(R.color.camera_border, 3f);
      Rect r = new Rect(2, 2, bitmap.getWidth() - 2, bitmap.getHeight() - 2);
      canvas.drawRect(r, paint);
    }
  }

  /**
   * getX and getY are read as parallel arrays, one entry per point, indexed by the length of the X
   * array.
   */
  protected void drawPoints(Bitmap bitmap) {
    if (lastResult != null) {
      Canvas canvas = new Canvas(bitmap);
      Paint paint = getPaint(R.color.barcode_point, 8f);
      float[] pointX = lastResult.getX();
      float[] pointY = lastResult.getY();
      for (int i = 0; i < pointX.length; i++) {
        canvas.drawPoint(pointX[i], pointY[i], paint);
      }
    }
  }

  /**
   * Joins each point to the one before it, with index 0 wrapping to the last, so the points form a
   * closed outline; with 4 points the lines are 0-3, 1-0, 2-1 and 3-2.
   */
  protected void drawLines(Bitmap bitmap) {
    if (lastResult != null) {
      Canvas canvas = new Canvas(bitmap);
      Paint paint = getPaint(R.color.barcode_point, 5f);
      float[] pointX = lastResult.getX();
      float[] pointY = lastResult.getY();
      for (int i = 0; i < pointX.length; i++) {
        int previous = i - 1;
        if (previous < 0) {
          previous = pointX.length - 1;
        }
        canvas.drawLine(pointX[i], pointY[i], pointX[previous], pointY[previous], paint);
      }
    }
  }

  /**
   * Stroke style makes rectangles outlined rather than filled.
   */
  protected Paint getPaint(int colorResId, float width) {
    int color = getResources().getColor(colorResId);
    Paint paint = new Paint();
    paint.setColor(color);
    paint.setStrokeWidth(width);
    paint.setStyle(Paint.Style.STROKE);
    return paint;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
    // Expects the two results in request order; a denial of either, or a result array shorter than
    // two, closes the screen.
    if (requestCode == 99) {
      if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
        onCreateSurface();
      }
      else {
        finish();
      }
    }
  }

}
