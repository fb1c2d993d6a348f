package br.com.quatelio.android.barcode.lumsource;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.os.Build;

/**
 * Class to handle LuminanceSource operation.
 */
public class LuminanceSourceUtils {

  private LuminanceSourceUtils() { }

  /**
   * Copies the cropArea rows out of a row-major buffer with dataWidth bytes per row; a null
   * cropArea means the whole frame. The bounds check keeps every read below dataWidth *
   * dataHeight, so for NV21 data only the leading Y (luminance) plane is read.
   */
  private static byte[] crop(final byte[] yuvData,
      final int dataWidth, final int dataHeight, final Rect cropArea) {
    int left = cropArea != null ? cropArea.left : 0;
    int top = cropArea != null ? cropArea.top : 0;
    int width = cropArea != null ? cropArea.width() : dataWidth;
    int height = cropArea != null ? cropArea.height() : dataHeight;
  
    // Make sure we're not out of bounds
    if (left + width > dataWidth || top + height > dataHeight) {
      throw new IllegalArgumentException("Crop rectangle does not fit within image data.");
    }
  
    // Crop into new array.
    byte[] matrix = new byte[width * height];
    // Index of the crop's first byte: top 2 and left 3 in a 640-wide frame give 2 * 640 + 3 =
    // 1283.
    int inputOffset = top * dataWidth + left;
  
    if (width == dataWidth) {
      System.arraycopy(yuvData, inputOffset, matrix, 0, width * height);
    }
  
    for (int y = 0; y < height; ++y) {
      int outputOffset = y * width;
      System.arraycopy(yuvData, inputOffset, matrix, outputOffset, width);
      // Steps a full source row, not the crop width, because source rows sit dataWidth bytes
      // apart.
      inputOffset += dataWidth;
    }
    return matrix;
  }

  /**
   * @param image   The bitmap
   * @param cropArea The rectangle (x, y, width, height) to crop from the bitmap
   * @return A 8 bit matrix based on the image dimensions of the bitmap
   */
  private static byte[] crop(final Bitmap image, final Rect cropArea) {
    final int dataWidth = image.getWidth();
    final int dataHeight = image.getHeight();
    final int left = cropArea != null ? cropArea.left : 0;
    final int top = cropArea != null ? cropArea.top : 0;
    final int width = cropArea != null ? cropArea.width() : dataWidth;
    final int height = cropArea != null ? cropArea.height() : dataHeight;
  
    // Make sure we're not out of bounds
    if (left + width > dataWidth || top + height > dataHeight) {
      throw new IllegalArgumentException("Crop rectangle does not fit within image data.");
    }
  
    final byte[] matrix = new byte[width * height];
    final int[] pixels = new int[width * height];
    // A stride equal to the crop width packs the crop rows contiguously from index 0, which the
    // loop below relies on.
    image.getPixels(pixels, 0, width, left, top, width, height);
  
    int next = 0;
    for (int y = 0; y < height; y++) {
      final int offset = y * width;
      for (int x = 0; x < width; x++) {
        int pixel = pixels[offset + x];
        matrix[next++] = luminance(pixel);
      }
    }
  
    return matrix;
  }
  
  /**
   * Converts a single ARGB pixel into a 8 bit luminance value
   * 
   * Uses standard NTSC coefficients for luminance calculation.
   * 
   * @param pixel ARGB pixel int
   * @return single byte luminance value
   */
  private static byte luminance(final int pixel) {
    final int r = (pixel >> 16) & 0xff;
    final int g = (pixel >> 8) & 0xff;
    final int b = (pixel) & 0xff;
    // The weights sum to 1024, so >> 10 divides by 1024, and adding 0x200 (512) rounds to nearest:
    // white gives (1024 * 255 + 512) >> 10 = 255. Values above 127 turn negative as a byte, so
    // readers mask with 0xff, as renderMatrix does.
    return (byte) ((306 * r + 601 * g + 117 * b + 0x200) >> 10);
  }
  
/**
 * @param data The YUV data provided by the camera preview
 * @param dataWidth The width of the yuv data
 * @param dataHeight The heigh of the yuv data
 * @param cropArea The cropped area of the yuv data
 * @return A 8 bit matrix based on the image dimensions of the yuv data
 */
  public static MatrixLuminanceSource yuvToMatrix(final byte[] data,
      final int dataWidth, final int dataHeight, final Rect cropArea) {
    final byte[] matrix = crop(data, dataWidth, dataHeight, cropArea);
    // The size is taken from cropArea, so cropArea must be non-null here even though crop accepts
    // null.
    final int width = cropArea.width();
    final int height = cropArea.height();
    return new MatrixLuminanceSource(matrix, width, height);
  }

  public static MatrixLuminanceSource bitmapToMatrix(final Bitmap image) {
    // The rectangle covers the whole bitmap, so crop's bounds check always passes.
    final Rect cropArea = new Rect(0, 0, image.getWidth(), image.getHeight());
    return fromBitmap(image, cropArea);
  }
  
  /**
   * @param image The bitmap
   * @param cropArea The rectangle (x, y, width, height) to crop from the bitmap
   * @return A 8 bit matrix based on the image dimensions of the bitmap
   */
  public static MatrixLuminanceSource fromBitmap(
      final Bitmap image, final Rect cropArea) {
    final byte[] matrix = crop(image, cropArea);
    final int width = cropArea.width();
    final int height = cropArea.height();
    return new MatrixLuminanceSource(matrix, width, height);
  }

  public static Bitmap renderMatrix(final MatrixLuminanceSource ls, int[] pixels) {
    final int width = ls.getWidth();
    final int height = ls.getHeight();
    final byte[] matrix = ls.getMatrix();

    return renderMatrix(matrix, width, height, pixels);
  }

  public static Bitmap renderMatrix(final byte[] matrix, 
      int width, int height, int[] pixels) {
    // The caller's buffer is reused when it is large enough; otherwise a new array is filled and
    // the caller never receives it.
    if (pixels == null || pixels.length < width * height) 
      pixels = new int[width * height];
    
    int offset = 0, sourceOffset = 0;
    for (int y = 0; y < height; y++) {
      offset = y * width;
      for (int x = 0; x < width; x++) {
        final byte lum = matrix[sourceOffset + x];
        final int channel = lum & 0xff;
        // The same grey value goes into red, green and blue, with alpha fully opaque.
        pixels[offset + x] = 0xFF000000 | (channel << 16) | (channel << 8) | channel;
      }
      sourceOffset += width;
    }

    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    return bitmap;
  }
  
  @TargetApi(Build.VERSION_CODES.FROYO)
  public static byte[] allocNV21ByteArray(int width, int height) {
    // Before FROYO the format cannot be queried, so NV21's 12 bits per pixel is assumed.
    int bitsPerPixel = 12;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) 
      bitsPerPixel = ImageFormat.getBitsPerPixel(ImageFormat.NV21);
    
    // Dividing by 8d avoids integer division turning 12 / 8 into 1. For 640x480 this gives 640 *
    // 480 * 1.5 = 460800 bytes.
    final int lumSize = (int)(width * height * (bitsPerPixel / 8d));
    return new byte[lumSize];
  }
}
