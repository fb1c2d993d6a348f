/*
 * Pure-Java threshold search used by ImgProc.findThreshold when the CV library is absent.
 */
package br.com.quatelio.android.barcode;

class Thresholding {

    private Thresholding() {

    }

    public static int find(byte[] bytes) {
        return find(bytes, 0, bytes.length);
    }

    // Iterative threshold: average of the means above and below, until it stops changing
    public static int find(byte[] bytes, int start, int end) {
        // The search starts at 200, and bytes are read as unsigned values from 0 to 255.
        int threshold = 200, avg1, avg2, acc1, acc2, count1, count2, v, n;
        boolean converge = false;

        while (!converge) {
            acc1 = acc2 = count1 = count2 = 0;

            for (int i = start; i < end; i++) {
                v = bytes[i] & 0xFF;

                if (v > threshold) {
                    acc1 += v;
                    count1++;
                } else {
                    acc2 += v;
                    count2++;
                }
            }

            avg1 = count1 > 0 ? (acc1 / count1) : 0;
            avg2 = count2 > 0 ? (acc2 / count2) : 0;
            // For {10, 250}: at 200, the means are 250 and 10, giving 130; at 130 the split is
            // unchanged, so 130 is returned. For all values 50, one group is empty and the max,
            // 50, is used. An empty range returns 0.
            n = (count1 > 0 && count2 > 0) ? ((avg1 + avg2) / 2) : Math.max(
                    avg1, avg2);

            converge = (n == threshold);
            threshold = n;
        }

        return threshold;
    }

}
