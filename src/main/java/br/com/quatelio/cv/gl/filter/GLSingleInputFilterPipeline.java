package br.com.quatelio.cv.gl.filter;

import br.com.quatelio.cv.gl.GLImage;
import br.com.quatelio.cv.gl.GLImageInput;
import br.com.quatelio.cv.gl.GLImageOutput;

import java.util.ArrayList;
import java.util.List;

/**
 * A multi-stage filter that consists of staged execution of single-input filters.
 *
 * Filters are added with the {@link #addFilter(GLSingleInputFilter)} method.
 * Whenever the output size changes, a pool of intermediate textures is allocated to hold the intermediate results.
 *
 * To create a reusable effect instance, extend this class, and inside the
 * specialized constructor use {@link #addFilter(GLSingleInputFilter)}.
 * Then, it is possible to instantiate an effect using new instead of invoking the addFilter method directly in the client code.
 *
 * It is generally unnecessary to override the {@link #execute(GLImageInput[], GLImageOutput, Object...)} or
 * any of its overloads.
 */
public class GLSingleInputFilterPipeline extends GLFilterBase implements GLSingleInputFilter {
    /**
     * Stages run in list order. The output of stage i is the input of stage i + 1.
     */
    private List<GLSingleInputFilter> mFilters = new ArrayList<GLSingleInputFilter>();

    /**
     * Holds exactly size() - 1 images once a size is set. Entry i receives stage i's output. The
     * list is empty until the first onOutputSizeChanged.
     */
    private List<GLImage> mTextures = new ArrayList<GLImage>();
    private boolean mCanAddFilters = true;

    /**
     * Adds the filter to the end the pipeline.
     * Must not be called anymore after {@link #init()} is invoked.
     * Only useful directly inside specialized constructors of custom filter classes.
     *
     * @return this pipeline
     */
    public GLSingleInputFilterPipeline addFilter(GLSingleInputFilter filter) {
        if (!mCanAddFilters)
            throw new IllegalStateException("addFilter() after init()");
        mFilters.add(filter);
        return this;
    }

    protected GLSingleInputFilter getFilter(int index) {
        return mFilters.get(index);
    }

    /**
     * Checks the runtime class so a wrong type fails here, naming the expected type, instead of at
     * a later cast.
     */
    protected <T extends GLSingleInputFilter> T getFilter(int index, Class<T> type) {
        GLFilter filter = mFilters.get(index);
        if(!type.isAssignableFrom(filter.getClass())) {
            throw new ClassCastException("filter is not " + type.getName());
        }
        else
            //noinspection unchecked
            return (T) filter;
    }

    /**
     * Returns the number of filters in the pipeline.
     * @return the number of filters in the pipeline
     */
    public int size() {
        return mFilters.size();
    }

    protected GLImage getIntermediateImage(int index) {
        return mTextures.get(index);
    }

    protected GLImage createIntermediateImage(int index, int width, int height) {
        return GLImage.allocate(width, height);
    }

    @Override
    public boolean init() {
        // Releasing first lets init() be called again without leaking intermediate images or
        // leaving stages in their old state.
        release();

        boolean result = true;
        for (int i = 0; i < mFilters.size(); ++i) {
            // The non-short-circuit &= makes every stage initialize even after an earlier one
            // reports failure.
            result &= mFilters.get(i).init();
        }
        // From here on addFilter() throws, because the stage list must match the allocated
        // intermediate images.
        this.mCanAddFilters = false;
        setIsInitialized(true);
        return result;
    }

    @Override
    public void release() {
        super.release();

        removeTextures();

        for (int i = 0; i < mFilters.size(); ++i) {
            mFilters.get(i).release();
        }
    }

    protected void removeTextures() {
        // Each image is released as it is removed, so none is left both allocated and unreachable.
        while (mTextures.size() > 0) {
            final GLImage image = mTextures.remove(0);
            image.release();
        }
    }

    @Override
    public void onOutputSizeChanged(int newWidth, int newHeight) {
        removeTextures();

        // n stages need n - 1 intermediates, because the last stage writes into the caller's
        // output. A single-stage pipeline allocates none.
        for (int i = 0; i < mFilters.size() - 1; ++i) {
            mTextures.add(createIntermediateImage(i, newWidth, newHeight));
        }

        // Every stage is given the same output size, so all intermediates have the final output's
        // dimensions.
        for (int i = 0; i < mFilters.size(); ++i) {
            mFilters.get(i).onOutputSizeChanged(newWidth, newHeight);
        }
    }

    @Override
    public void execute(GLImageInput[] inputs, GLImageOutput output, Object...extras) {
        // Only the first input is used; any further inputs are ignored.
        execute(inputs[0], output, extras);
    }

    @Override
    public void execute(GLImageInput input, GLImageOutput output, Object...extras) {
        checkOutputSize(output);
        GLImageInput current = input;
        GLImageOutput next;
        for (int i = 0; i < mFilters.size() - 1; ++i) {
            next = getIntermediateImage(i);
            getFilter(i).execute(current, next, extras);
            current = (GLImageInput) next;
        }
        // An empty pipeline throws IndexOutOfBoundsException here.
        GLSingleInputFilter filter = mFilters.get(mFilters.size() - 1);
        filter.execute(current, output, extras);
    }

}
