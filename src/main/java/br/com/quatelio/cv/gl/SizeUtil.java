/*
 * Compares an image's width and height with a display target's; a null on either side gives false.
 */
package br.com.quatelio.cv.gl;

public class SizeUtil {

    private SizeUtil() {
    }

    /**
     * A null image never matches.
     */
    public static boolean isSizeEqual(GLImage image, GLImageOutputDisplay display) {
        return image != null && display != null
                && image.getWidth() == display.getWidth() && image.getHeight() == display.getHeight();
    }
}
