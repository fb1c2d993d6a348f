package br.com.quatelio.cv.gl.filter;

import br.com.quatelio.cv.gl.GLImageInput;
import br.com.quatelio.cv.gl.GLImageOutput;

import java.util.ArrayList;
import java.util.List;

/**
 * A filter that runs a set of filters in its own order. Subclasses add the filters in their
 * constructor and implement {@link #execute(GLImageInput, GLImageOutput, Object...)}; init and
 * release reach every filter.
 */
public abstract class GLSingleInputFilterGroup extends GLFilterBase implements GLSingleInputFilter {
    private final List<GLFilter> mFilters = new ArrayList<GLFilter>();

    protected void addFilter(GLFilter filter) {
        mFilters.add(filter);
    }

    protected GLFilter getFilter(int index) {
        return mFilters.get(index);
    }

    protected <T extends GLFilter> T getFilter(int index, Class<T> type) {
        return type.cast(mFilters.get(index));
    }

    @Override
    public boolean init() {
        boolean result = true;
        for (GLFilter filter : mFilters) {
            result &= filter.init();
        }
        setIsInitialized(true);
        return result;
    }

    @Override
    public void release() {
        super.release();
        for (GLFilter filter : mFilters) {
            filter.release();
        }
    }

    @Override
    public void execute(GLImageInput[] inputs, GLImageOutput output, Object... extras) {
        execute(inputs[0], output, extras);
    }
}
