/*
 * Marks each pixel whose red value is the largest in its 3x3 neighbourhood and reaches a
 * threshold, writing white there and black everywhere else. The vertex shader turns each texture
 * coordinate into nine neighbour coordinates, using u_texelWidth and u_texelHeight as the step
 * size. The fragment shader then compares the centre sample against the other eight. The threshold
 * is kept in a Java field and sent to the shader in linkUniforms, using the location that
 * initUniformLocations looked up.
 */
package br.com.quatelio.cv.gl.filter;

import android.opengl.GLES20;

import br.com.quatelio.cv.gl.GLImageInput;
import br.com.quatelio.cv.gl.GLImageOutput;

public class GLThresholdedNonMaximumSuppression3x3Filter extends GL3x3SamplerFilter {
	/**
	 * This value is compared against the surviving centre value. With the default 0.9, a local
	 * peak of 0.95 outputs 1.0, while a peak of 0.85 outputs 0.0.
	 */
	private float mThreshold = 0.9f;
	private int mUniformThreshold;
	
	public GLThresholdedNonMaximumSuppression3x3Filter() {
		super(VERTEX_SHADER,FRAGMENT_SHADER);
	}
	
	public GLThresholdedNonMaximumSuppression3x3Filter(float threshold) {
		super(VERTEX_SHADER,FRAGMENT_SHADER);
		// The constructor only stores the value; it reaches the GPU when linkUniforms runs.
		setThreshold(threshold);
	}
	
	public float getThreshold() {
		return mThreshold;
	}
	
	public void setThreshold(float threshold) {
		// Only the field changes here, so no GL call is made; the new value takes effect the next
		// time linkUniforms uploads it.
		mThreshold = threshold;
	}
	
	@Override
	protected void initUniformLocations() {
		super.initUniformLocations();
		// The string must match the u_threshold declaration in the fragment shader.
		mUniformThreshold = GLES20.glGetUniformLocation(mProgram, "u_threshold");
	}

	@Override
	protected void linkUniforms(GLImageInput[] inputs, GLImageOutput output, Object... extras) {
		super.linkUniforms(inputs, output, extras);
		// The field is re-sent on every link, so threshold changes made between draws are picked
		// up.
		GLES20.glUniform1f(mUniformThreshold, mThreshold);
	}
	
	/**
	 * Each neighbour is offset by one texel. tm subtracts u_texelHeight, so "top" means smaller y,
	 * and tr and bl use the mixed-sign step to reach the remaining two diagonals.
	 */
	private static final String VERTEX_SHADER = "attribute vec4 position;\n"
			+ "attribute vec2 inputTextureCoordinate;\n"
			+ "uniform highp float u_texelWidth;\n"
			+ "uniform highp float u_texelHeight;\n"

			+ "varying vec2 v_texCoord_mm;\n"
			+ "varying vec2 v_texCoord_ml;\n"
			+ "varying vec2 v_texCoord_mr;\n"
			+ "varying vec2 v_texCoord_tm;\n"
			+ "varying vec2 v_texCoord_tl;\n"
			+ "varying vec2 v_texCoord_tr;\n"
			+ "varying vec2 v_texCoord_bm;\n"
			+ "varying vec2 v_texCoord_bl;\n"
			+ "varying vec2 v_texCoord_br;\n"

			+ "void main() {\n"
			+ "    gl_Position = position;\n"
			+ "    vec2 widthStep = vec2(u_texelWidth, 0.0);\n"
			+ "    vec2 heightStep = vec2(0.0, u_texelHeight);\n"
			+ "    vec2 widthHeightStep = vec2(u_texelWidth, u_texelHeight);\n"
			+ "    vec2 widthNegativeHeightStep = vec2(u_texelWidth, -u_texelHeight);\n"
			
			+ "    v_texCoord_mm = inputTextureCoordinate;\n"
			+ "    v_texCoord_ml = inputTextureCoordinate - widthStep;\n"
			+ "    v_texCoord_mr = inputTextureCoordinate + widthStep;\n"
			+ "    v_texCoord_tm = inputTextureCoordinate - heightStep;\n"
			+ "    v_texCoord_tl = inputTextureCoordinate - widthHeightStep;\n"
			+ "    v_texCoord_tr = inputTextureCoordinate + widthNegativeHeightStep;\n"
			+ "    v_texCoord_bm = inputTextureCoordinate + heightStep;\n"
			+ "    v_texCoord_bl = inputTextureCoordinate - widthNegativeHeightStep;\n"
			+ "    v_texCoord_br = inputTextureCoordinate + widthHeightStep;\n"
			+ "}";
	
	/**
	 * Ties are broken unevenly: the centre must be strictly greater than tm, tl, ml and bl, but
	 * only greater than or equal to bm, br, mr and tr. With mm = mr = 0.95, this pixel survives,
	 * while its right neighbour sees an equal ml and is zeroed. The step against u_threshold turns
	 * the result into pure black or white.
	 */
	private static final String FRAGMENT_SHADER = "precision mediump float;\n"
			+ "\n"
			+ "uniform sampler2D u_texture;\n"
			+ "uniform mediump float u_threshold;\n"
			
			+ "varying highp vec2 v_texCoord_mm;\n"
			+ "varying highp vec2 v_texCoord_ml;\n"
			+ "varying highp vec2 v_texCoord_mr;\n"
			+ "varying highp vec2 v_texCoord_tm;\n"
			+ "varying highp vec2 v_texCoord_tl;\n"
			+ "varying highp vec2 v_texCoord_tr;\n"
			+ "varying highp vec2 v_texCoord_bm;\n"
			+ "varying highp vec2 v_texCoord_bl;\n"
			+ "varying highp vec2 v_texCoord_br;\n"
			
			+ "void main() {"
			+ "    mediump float bm = texture2D(u_texture, v_texCoord_bm).r;\n"
			+ "    mediump float bl = texture2D(u_texture, v_texCoord_bl).r;\n"
			+ "    mediump float br = texture2D(u_texture, v_texCoord_br).r;\n"
			+ "    mediump float mm = texture2D(u_texture, v_texCoord_mm).r;\n"
			+ "    mediump float ml = texture2D(u_texture, v_texCoord_ml).r;\n"
			+ "    mediump float mr = texture2D(u_texture, v_texCoord_mr).r;\n"
			+ "    mediump float tm = texture2D(u_texture, v_texCoord_tm).r;\n"
			+ "    mediump float tl = texture2D(u_texture, v_texCoord_tl).r;\n"
			+ "    mediump float tr = texture2D(u_texture, v_texCoord_tr).r;\n"
			
			//zero unless the current pixel is strictly greater than its top, top-left, left and bottom-left neighbours
			+ "    mediump float multiplier = (1.0 - step(mm, tm)) * (1.0 - step(mm, tl)) * (1.0 - step(mm, ml)) * (1.0 - step(mm, bl));\n"

			//find if the current pixel is a local maximum
			+ "    mediump float maxValue = max(max(max(max(mm, bm), br), mr), tr);\n"
			+ "    mediump float finalValue = mm * step(maxValue, mm) * multiplier;\n"
			
			+ "    finalValue = step(u_threshold, finalValue);\n"
			+ "    gl_FragColor = vec4(finalValue, finalValue, finalValue, 1.0);\n"
			+ "}";
	
}
