/*
 * Marks isolated strong responses in a single-channel image on the GPU. Each output texel turns
 * white only when its red value is the largest in its 5x5 neighbourhood and reaches a threshold;
 * otherwise it turns black. The vertex shader passes the nine 3x3 coordinates to the fragment
 * shader, which computes the sixteen outer 5x5 samples itself from the centre coordinate and the
 * texel size. On top of what the parent filter does, the Java side keeps the threshold, looks up
 * its uniform after the program is built and uploads the current value on every draw.
 */
package br.com.quatelio.cv.gl.filter;

import android.opengl.GLES20;

import br.com.quatelio.cv.gl.GLImageInput;
import br.com.quatelio.cv.gl.GLImageOutput;

public class GLThresholdedNonMaximumSuppression5x5Filter extends GL3x3SamplerFilter {


	// Vertex shader que calcula as coordenadas da vizinhanca 3x3 de cada texel
	private static final String VERTEX_SHADER = ""+
	"attribute vec4 position;\n" +
	"attribute vec2 inputTextureCoordinate;\n" +
	"uniform highp float u_texelWidth;\n" +
	"uniform highp float u_texelHeight;\n" +
	"varying vec2 v_texCoord_mm;\n" +
	"varying vec2 v_texCoord_ml;\n" +
	"varying vec2 v_texCoord_mr;\n" +
	"varying vec2 v_texCoord_tm;\n" +
	"varying vec2 v_texCoord_tl;\n" +
	"varying vec2 v_texCoord_tr;\n" +
	"varying vec2 v_texCoord_bm;\n" +
	"varying vec2 v_texCoord_bl;\n" +
	"varying vec2 v_texCoord_br;\n" +
	"void main() {\n" +
	"    gl_Position = position;\n" +
	"    vec2 widthStep = vec2(u_texelWidth, 0.0);\n" +
	"    vec2 heightStep = vec2(0.0, u_texelHeight);\n" +
	"    vec2 widthHeightStep = vec2(u_texelWidth, u_texelHeight);\n" +
	"    vec2 widthNegativeHeightStep = vec2(u_texelWidth, -u_texelHeight);\n" +
	"    v_texCoord_mm = inputTextureCoordinate;\n" +
	"    v_texCoord_ml = inputTextureCoordinate - widthStep;\n" +
	"    v_texCoord_mr = inputTextureCoordinate + widthStep;\n" +
	"    v_texCoord_tm = inputTextureCoordinate - heightStep;\n" +
	"    v_texCoord_tl = inputTextureCoordinate - widthHeightStep;\n" +
	"    v_texCoord_tr = inputTextureCoordinate + widthNegativeHeightStep;\n" +
	"    v_texCoord_bm = inputTextureCoordinate + heightStep;\n" +
	"    v_texCoord_bl = inputTextureCoordinate - widthNegativeHeightStep;\n" +
	"    v_texCoord_br = inputTextureCoordinate + widthHeightStep;\n" +
	"}";


	/**
	 * Neighbours tm, tl, ml, bl and a0 to a7 must be strictly below the centre, because 1 -
	 * step(mm, x) drops to 0 once x >= mm. Neighbours bm, br, mr, tr and b0 to b7 may equal it,
	 * because step(maxValue, mm) only needs mm >= maxValue. Every offset in the first group has
	 * its opposite in the second, so of two equal texels at most one survives. The a and b offsets
	 * are subtracted, so a0 lies at +2 width, +2 height. With threshold 0.9: mm 0.95 with bm 0.95
	 * gives white, mm 0.95 with tm 0.95 gives black.
	 */
	private static final String FRAGMENT_SHADER = ""+
	"precision mediump float;\n" +
	"\n" +
	"uniform sampler2D u_texture;\n" +
	"uniform mediump float u_threshold;\n" +
	"uniform highp float u_texelWidth\n;" +
	"uniform highp float u_texelHeight\n;" +

	"varying highp vec2 v_texCoord_mm;\n" +
	"varying highp vec2 v_texCoord_ml;\n" +
	"varying highp vec2 v_texCoord_mr;\n" +
	"varying highp vec2 v_texCoord_tm;\n" +
	"varying highp vec2 v_texCoord_tl;\n" +
	"varying highp vec2 v_texCoord_tr;\n" +
	"varying highp vec2 v_texCoord_bm;\n" +
	"varying highp vec2 v_texCoord_bl;\n" +
	"varying highp vec2 v_texCoord_br;\n" +

	"void main() {" +
	"    // Matriz 3x3 mais proxima do centro: posicao dada via varyings\n" +
	"    mediump float bm = texture2D(u_texture, v_texCoord_bm).r;\n" +
	"    mediump float bl = texture2D(u_texture, v_texCoord_bl).r;\n" +
	"    mediump float br = texture2D(u_texture, v_texCoord_br).r;\n" +
	"    mediump float mm = texture2D(u_texture, v_texCoord_mm).r;\n" +
	"    mediump float ml = texture2D(u_texture, v_texCoord_ml).r;\n" +
	"    mediump float mr = texture2D(u_texture, v_texCoord_mr).r;\n" +
	"    mediump float tm = texture2D(u_texture, v_texCoord_tm).r;\n" +
	"    mediump float tl = texture2D(u_texture, v_texCoord_tl).r;\n" +
	"    mediump float tr = texture2D(u_texture, v_texCoord_tr).r;\n" +
	"    // Posicoes externas da matrix 5x5: calcular na mao mesmo...\n" +
	"    // Posicoes acima e/ou a esquerda\n" +
	"    mediump float a0 = texture2D(u_texture, v_texCoord_mm - vec2(-2.0 * u_texelWidth, -2.0 * u_texelHeight)).r;\n" +
	"    mediump float a1 = texture2D(u_texture, v_texCoord_mm - vec2(-2.0 * u_texelWidth, -1.0 * u_texelHeight)).r;\n" +
	"    mediump float a2 = texture2D(u_texture, v_texCoord_mm - vec2(-2.0 * u_texelWidth,  0.0)).r;\n" +
	"    mediump float a3 = texture2D(u_texture, v_texCoord_mm - vec2(-2.0 * u_texelWidth,  1.0 * u_texelHeight)).r;\n" +
	"    mediump float a4 = texture2D(u_texture, v_texCoord_mm - vec2(-2.0 * u_texelWidth,  2.0 * u_texelHeight)).r;\n" +
	"    mediump float a5 = texture2D(u_texture, v_texCoord_mm - vec2(-1.0 * u_texelWidth,  2.0 * u_texelHeight)).r;\n" +
	"    mediump float a6 = texture2D(u_texture, v_texCoord_mm - vec2( 0.0               ,  2.0 * u_texelHeight)).r;\n" +
	"    mediump float a7 = texture2D(u_texture, v_texCoord_mm - vec2( 1.0 * u_texelWidth,  2.0 * u_texelHeight)).r;\n" +
	"    // Posicoes abaixo e/ou a direita\n" +
	"    mediump float b0 = texture2D(u_texture, v_texCoord_mm - vec2(-1.0 * u_texelWidth, -2.0 * u_texelHeight)).r;\n" +
	"    mediump float b1 = texture2D(u_texture, v_texCoord_mm - vec2( 0.0               , -2.0 * u_texelHeight)).r;\n" +
	"    mediump float b2 = texture2D(u_texture, v_texCoord_mm - vec2( 1.0 * u_texelWidth, -2.0 * u_texelHeight)).r;\n" +
	"    mediump float b3 = texture2D(u_texture, v_texCoord_mm - vec2( 2.0 * u_texelWidth, -2.0 * u_texelHeight)).r;\n" +
	"    mediump float b4 = texture2D(u_texture, v_texCoord_mm - vec2( 2.0 * u_texelWidth, -1.0 * u_texelHeight)).r;\n" +
	"    mediump float b5 = texture2D(u_texture, v_texCoord_mm - vec2( 2.0 * u_texelWidth,  0.0)).r;\n" +
	"    mediump float b6 = texture2D(u_texture, v_texCoord_mm - vec2( 2.0 * u_texelWidth,  1.0 * u_texelHeight)).r;\n" +
	"    mediump float b7 = texture2D(u_texture, v_texCoord_mm - vec2( 2.0 * u_texelWidth,  2.0 * u_texelHeight)).r;\n" +

	"    mediump float multiplier = 1.0 - step(mm, tm);\n" +
	"    multiplier = multiplier * (1.0 - step(mm, tl));\n" +
	"    multiplier = multiplier * (1.0 - step(mm, ml));\n" +
	"    multiplier = multiplier * (1.0 - step(mm, bl));\n" +
	"    multiplier = multiplier * (1.0 - step(mm, a0));\n" +
	"    multiplier = multiplier * (1.0 - step(mm, a1));\n" +
	"    multiplier = multiplier * (1.0 - step(mm, a2));\n" +
	"    multiplier = multiplier * (1.0 - step(mm, a3));\n" +
	"    multiplier = multiplier * (1.0 - step(mm, a4));\n" +
	"    multiplier = multiplier * (1.0 - step(mm, a5));\n" +
	"    multiplier = multiplier * (1.0 - step(mm, a6));\n" +
	"    multiplier = multiplier * (1.0 - step(mm, a7));\n" +
	"    mediump float maxValue = max(mm, bm);" +
	"    maxValue = max(maxValue, br);" +
	"    maxValue = max(maxValue, mr);" +
	"    maxValue = max(maxValue, tr);" +

	"    maxValue = max(maxValue, b0);" +
	"    maxValue = max(maxValue, b1);" +
	"    maxValue = max(maxValue, b2);" +
	"    maxValue = max(maxValue, b3);" +
	"    maxValue = max(maxValue, b4);" +
	"    maxValue = max(maxValue, b5);" +
	"    maxValue = max(maxValue, b6);" +
	"    maxValue = max(maxValue, b7);" +
	"    mediump float finalValue = mm * step(maxValue, mm) * multiplier;\n" +
	"    finalValue = step(u_threshold, finalValue);\n" +
	"    gl_FragColor = vec4(finalValue, finalValue, finalValue, 1.0);\n" +
	"}";


	/**
	 * Location of u_threshold in the linked program; initUniformLocations fills it and
	 * linkUniforms reads it.
	 */
	private int mUniformThreshold;
	/**
	 * Default cut used by the no-argument constructor; the shader keeps a texel only when its
	 * value after suppression is at least this.
	 */
	private float mThreshold = 0.9f;


	public GLThresholdedNonMaximumSuppression5x5Filter() {
		super(VERTEX_SHADER, FRAGMENT_SHADER);
	}

	/**
	 * Sets the given threshold after the parent has been built with both shaders; the value
	 * reaches the GPU only on the next linkUniforms call.
	 */
	public GLThresholdedNonMaximumSuppression5x5Filter(float threshold) {
		super(VERTEX_SHADER, FRAGMENT_SHADER);
		
		setThreshold(threshold);
	}
	
	public float getThreshold() {
		return mThreshold;
	}


	/**
	 * Threshold que a borda esta sendo comparada (borda com intensidade
	 * maior que esse valor serao exibidas na tela)
	 * Valor entre 0 e 1
	 * 
	 * @param threshold
	 */
	public void setThreshold(float threshold) {
		// There is no range check, because the shader's step compares the value directly. Above 1
		// nothing passes, and at 0 or below even suppressed texels, whose value is 0, turn white.
		mThreshold = threshold;
	}


	@Override
	protected void initUniformLocations() {
		// The parent's locations are fetched first. mProgram, inherited from the parent, must
		// already be linked for glGetUniformLocation to find u_threshold.
		super.initUniformLocations();

		mUniformThreshold = GLES20.glGetUniformLocation(mProgram, "u_threshold");
	}


	@Override
	protected void linkUniforms(GLImageInput[] inputs, GLImageOutput output, Object... params) {
		// Parent uniforms are set first, then the threshold. A change made through setThreshold
		// between draws is therefore picked up on the next draw without rebuilding the program.
		super.linkUniforms(inputs, output, params);

		GLES20.glUniform1f(mUniformThreshold, mThreshold);
	}


}
