/*
 * Adds an execute overload that takes one input instead of an array.
 */
package br.com.quatelio.cv.gl.filter;

import br.com.quatelio.cv.gl.GLImageInput;
import br.com.quatelio.cv.gl.GLImageOutput;

public interface GLSingleInputFilter extends GLFilter {
    void execute(GLImageInput input, GLImageOutput output, Object... extras);
}
