/*
 * Shared base of the blend filters, handing the vertex and fragment shader sources to
 * GLTwoInputFilterInstance.
 */
package br.com.quatelio.cv.gl.filter.blend;

import br.com.quatelio.cv.gl.filter.GLTwoInputFilterInstance;

/**
 * Two-Input Blend filter base class
 */

public class GLBlendFilter extends GLTwoInputFilterInstance {
    public GLBlendFilter(String vertex, String fragment) {
        super(vertex,fragment);
    }
}
