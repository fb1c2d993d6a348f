/*
 * Warps an input image through a 3x3 perspective homography on the GPU. Callers set the matrix
 * directly or from four point pairs. When asked, those points are flipped from y-down to y-up,
 * then passed to Homography.find destination first, so the matrix maps output positions to input
 * positions. HomographyData keeps the matrix in pixel units and, when linkUniforms calls it,
 * rescales it to texture coordinates for the current input and output sizes. The fragment shader
 * then maps each output coordinate, divides by z and samples the input there.
 */
package br.com.quatelio.cv.gl.filter;

import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.GLES20;

import br.com.quatelio.cv.gl.AxisY;
import br.com.quatelio.cv.gl.GLImageInput;
import br.com.quatelio.cv.gl.GLImageOutput;
import br.com.quatelio.cv.math.Homography;
import br.com.quatelio.cv.math.Major;

// This filter receives srcPoints and dstPoints (which are PointFs)
// and converts these PointFs into a homography that is then given to the shader,
// which uses u_homography to make the perspective-corrected image.
// The conversions from points to homography are encapsulated here.
public class GLWarpFilter extends GLSingleInputFilterInstance {
  
  /**
   * Dividing by pb.z is the projective step; without it only affine warps would render correctly.
   */
  private static final String FRAGMENT_SHADER =
      "#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
      "precision highp float;\n" +
      "#else\n" +
      "precision mediump float;\n" +
      "#endif\n" +
      "\n" +
      "varying vec2 v_texCoord;\n" +
      "uniform mat3 u_homography;\n" +
      "uniform sampler2D u_texture;\n" + 
      "void main() {\n" +
      "    vec3 pa = vec3(v_texCoord, 1.0);\n" +
      "    vec3 pb = u_homography * pa;\n" +
      "    pb = pb / pb.z;\n" + 
      "    gl_FragColor = texture2D(u_texture, pb.xy);\n" +
      "}";
  
  private static class HomographyData {
    private double[] mData,
                     mNormalized;
    private float[] mDataFloat;
    private int mSrcWidth,
                mSrcHeight,
                mDstWidth,
                mDstHeight;
    private boolean mIsDirty;
    
    public HomographyData() {
      mData = new double[9];
      mNormalized = new double[9];
      mDataFloat = new float[9];
      mIsDirty = true;
    }
    
    public void set(double[] h) {
      if (h == null || h.length < 9) {
        throw new IllegalArgumentException("h.length < 9");
      }
      
      System.arraycopy(h, 0, mData, 0, 9);
      mIsDirty = true;
    }
    
    /**
     * Returns the internal array itself, so writes made through it do not set mIsDirty.
     */
    public double[] getData() {
      return mData;
    }
    
    /**
     * Builds diag(1/srcW, 1/srcH, 1) · H · diag(dstW, dstH, 1) in column-major order: indices 0–5
     * are columns 0 and 1, scaled by output size, and indices 0,3,6 and 1,4,7 are rows 0 and 1,
     * divided by input size. Example: identity H with input 200x100 and output 100x50 gives 0.5 at
     * indices 0 and 4, so output u = 1 samples input u = 0.5.
     */
    public float[] recalculate(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
      // Rescales the homography from pixel coordinates to normalized texture coordinates
      if (srcWidth != mSrcWidth || srcHeight != mSrcHeight || dstWidth != mDstWidth || dstHeight != mDstHeight) {
        mSrcWidth = srcWidth;
        mSrcHeight = srcHeight;
        mDstWidth = dstWidth;
        mDstHeight = dstHeight;
        mIsDirty = true;
      }
      if (mIsDirty) {
        float qx = mSrcWidth,
              qy = mSrcHeight,
              px = mDstWidth,
              py = mDstHeight;
              
        // Starts again from the pixel matrix each time so the scalings never compound across
        // calls.
        System.arraycopy(mData, 0, mNormalized, 0, 9);
        
        mNormalized[0] *= px;
        mNormalized[1] *= px;
        mNormalized[2] *= px;
        mNormalized[3] *= py;
        mNormalized[4] *= py;
        mNormalized[5] *= py;
        
        mNormalized[0] /= qx;
        mNormalized[3] /= qx;
        mNormalized[6] /= qx;
        mNormalized[1] /= qy;
        mNormalized[4] /= qy;
        mNormalized[7] /= qy;
        
        for (int i = 0; i < 9; i++) {
          mDataFloat[i] = (float) mNormalized[i];
        }
      }
      mIsDirty = false;
      return mDataFloat;
    }
  }
  
  private HomographyData mData = new HomographyData();
  private PointF[] mTempSrcPoints = new PointF[4];
  private PointF[] mTempDstPoints = new PointF[4];
  
  private int mUniformHomography;
  
  public GLWarpFilter() {
    super("attribute vec4 position;\n" +
          "attribute vec2 inputTextureCoordinate;\n" +
          "varying vec2 v_texCoord;\n" +
          "void main() {\n" +
          "    gl_Position = position;\n" +
          "    v_texCoord = inputTextureCoordinate;\n" +
          "}",
          FRAGMENT_SHADER);
    
    for (int i = 0; i < 4; i++) {
      mTempSrcPoints[i] = new PointF();
      mTempDstPoints[i] = new PointF();
    }
  }
  
  public void setHomography(double[] h) {
    mData.set(h);
  }
  
  public void getHomography(double[] h) {
    System.arraycopy(mData.getData(), 0, h, 0, 9);
  }
  
  /**
   * srcPoints[i] is paired with the output corner built at index i; with y up these run top-left,
   * top-right, bottom-right, bottom-left. Only the width and height of dstRect are used.
   */
  public void setHomography(GLImageInput src, GLImageOutput dst,
                            PointF[] srcPoints, Rect dstRect, AxisY axisY) {
    if (axisY == AxisY.ANDROID) {
      for (int i = 0; i < 4; i++) {
        flipY(srcPoints[i], mTempSrcPoints[i], src.getHeight());
      }
    } else {
      for (int i = 0; i < 4; i++) {
        mTempSrcPoints[i].x = srcPoints[i].x;
        mTempSrcPoints[i].y = srcPoints[i].y;
      }
    }
    PointF[] dstPoints = {
      new PointF(0,dstRect.height()-1),
      new PointF(dstRect.width()-1,dstRect.height()-1),
      new PointF(dstRect.width()-1,0),
      new PointF(0,0),
    };
    // Passes AxisY.GL because mTempSrcPoints is already in y-up form; ANDROID would flip it a
    // second time.
    setHomography(src, dst, mTempSrcPoints, dstPoints, AxisY.GL);
  }
  
  public void setHomography(GLImageInput src, GLImageOutput dst,
                            PointF[] srcPoints, PointF[] dstPoints, AxisY axisY) {
    double[] h;
    if (axisY == AxisY.ANDROID) {
      for (int i = 0; i < 4; i++) {
        flipY(srcPoints[i], mTempSrcPoints[i], src.getHeight());
        flipY(dstPoints[i], mTempDstPoints[i], dst.getHeight());
      }
      h = Homography.find(mTempDstPoints, mTempSrcPoints, Major.ColumnMajor);
    } else {
      h = Homography.find(dstPoints, srcPoints, Major.ColumnMajor);
    }
    setHomography(h);
  }
  
  /**
   * Uses height − y, not height − 1 − y: with height 480, y = 100 becomes 380.
   */
  private static void flipY(PointF src, PointF dst, int height) {
    dst.x = src.x;
    dst.y = height - src.y;
  }
  
  @Override
  protected void initUniformLocations() {
    super.initUniformLocations();
    mUniformHomography = GLES20.glGetUniformLocation(mProgram, "u_homography");
  }
  
  @Override
  protected void linkUniforms(GLImageInput[] src, GLImageOutput dst, Object... extras) {
    super.linkUniforms(src, dst, extras);
    // Sizes are read on every link, so a resize of either side rebuilds the matrix. Transpose is
    // false because the matrix is column-major.
    float[] h = mData.recalculate(src[0].getWidth(), src[0].getHeight(), mWidth, mHeight);
    GLES20.glUniformMatrix3fv(mUniformHomography, 1, false, h, 0);
  }
  
}
