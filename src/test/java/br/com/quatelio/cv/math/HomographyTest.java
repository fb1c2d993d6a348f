/*
 * Finds the homography from the output rectangle to the photographed corners in both storage
 * orders. It checks that the row-major matrix maps every output corner onto its photo corner
 * within 1e-3, and that the column-major matrix is its exact transpose.
 */
package br.com.quatelio.cv.math;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomographyTest {

    @Test
    public void levaOsQuatroCantosAondePertencem() {
        // Um cheque fotografado em perspectiva e o retângulo de saída, como no GLWarpFilter.
        PointF[] foto = {new PointF(102, 53), new PointF(913, 88), new PointF(880, 430), new PointF(85, 398)};
        PointF[] saida = {new PointF(0, 0), new PointF(1367, 0), new PointF(1367, 591), new PointF(0, 591)};

        double[] h = Homography.find(saida, foto, Major.RowMajor);
        double[] t = Homography.find(saida, foto, Major.ColumnMajor);

        for (int i = 0; i < 4; i++) {
            double x = saida[i].x, y = saida[i].y;
            // w is the third row applied to (x, y, 1); dividing the first two rows by it gives the
            // projected point.
            double w = h[6] * x + h[7] * y + h[8];
            assertEquals(foto[i].x, (h[0] * x + h[1] * y + h[2]) / w, 1e-3);
            assertEquals(foto[i].y, (h[3] * x + h[4] * y + h[5]) / w, 1e-3);
        }
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                assertEquals(h[r * 3 + c], t[c * 3 + r], 0);
            }
        }
    }
}
