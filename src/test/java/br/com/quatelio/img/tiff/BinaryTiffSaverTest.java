/*
 * Writes a 13x5 bilevel image with BinaryTiffSaver, reads it back through ImageIO and compares
 * every pixel. It then checks the stored resolution in the standard metadata tree, and finally
 * checks that a pixel array of the wrong length is refused.
 */
package br.com.quatelio.img.tiff;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class BinaryTiffSaverTest {
    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    @Test
    public void tiffGravadoEhLidoDeVolta() throws Exception {
        int w = 13, h = 5;
        boolean[] pixels = new boolean[w * h];
        // Pixel (x, y) is true when x + y is a multiple of 3, so (0,0), (2,1) and (1,2) are set;
        // 13 columns do not fill whole bytes at one bit per pixel.
        for (int i = 0; i < pixels.length; i++) pixels[i] = (i % w + i / w) % 3 == 0;
        File f = new File(pasta.getRoot(), "cheque.tiff");

        assertEquals(BinaryTiffSaver.OK, BinaryTiffSaver.saveBinaryImageAsTiff(f.getPath(), pixels, w, h, false, 2, 200, 200));

        BufferedImage img = ImageIO.read(f);
        assertEquals(w, img.getWidth());
        assertEquals(h, img.getHeight());
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // WhiteIsZero: o bit 1 (true) é preto.
                boolean preto = (img.getRGB(x, y) & 0xFFFFFF) == 0;
                assertEquals("pixel " + x + "," + y, pixels[y * w + x], preto);
            }
        }
        try (ImageInputStream in = ImageIO.createImageInputStream(f)) {
            ImageReader reader = ImageIO.getImageReaders(in).next();
            reader.setInput(in);
            IIOMetadata meta = reader.getImageMetadata(0);
            // In the javax_imageio_1.0 tree, HorizontalPixelSize is given in millimetres per
            // pixel.
            Element tamanho = (Element) ((Element) meta.getAsTree("javax_imageio_1.0"))
                    .getElementsByTagName("HorizontalPixelSize").item(0);
            // 200 dpi: 25,4 mm / 200 por pixel.
            assertEquals(25.4f / 200, Float.parseFloat(tamanho.getAttribute("value")), 1e-4);
        }
        // Three pixels against the 13 * 5 = 65 expected must give ERRO_PARAMETROS.
        assertEquals(BinaryTiffSaver.ERRO_PARAMETROS, BinaryTiffSaver.saveBinaryImageAsTiff(f.getPath(), new boolean[3], w, h, false, 2, 200, 200));
    }
}
