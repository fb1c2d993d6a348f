package br.com.quatelio.cv.gl.filter;

import br.com.quatelio.cv.gl.GLImageOutput;

/**
 * Keeps the initialized flag and the last output size of a filter.
 */
public abstract class GLFilterBase implements GLFilter {
    private boolean mIsInitialized;
    private int mOutputWidth = -1;
    private int mOutputHeight = -1;

    @Override
    public boolean isInitialized() {
        return mIsInitialized;
    }

    protected void setIsInitialized(boolean isInitialized) {
        mIsInitialized = isInitialized;
    }

    /**
     * Calls {@link #onOutputSizeChanged(int, int)} when the output size differs from the last one
     * seen since init.
     */
    protected void checkOutputSize(GLImageOutput output) {
        if (output.getWidth() != mOutputWidth || output.getHeight() != mOutputHeight) {
            mOutputWidth = output.getWidth();
            mOutputHeight = output.getHeight();
            onOutputSizeChanged(mOutputWidth, mOutputHeight);
        }
    }

    @Override
    public void onOutputSizeChanged(int newWidth, int newHeight) {
    }

    /**
     * Forgets the output size too, so the next execute after a new init sizes everything again.
     */
    @Override
    public void release() {
        mIsInitialized = false;
        mOutputWidth = -1;
        mOutputHeight = -1;
    }
}
