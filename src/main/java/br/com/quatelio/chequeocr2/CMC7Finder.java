/*
 * Locates bands in a row-major byte image (index x + y*w) by counting runs of at least four
 * zero-valued pixels. horizontal scans columns and returns the merged column ranges; vertical
 * scans rows and returns only the longest merged row range. Consecutive qualifying lines grow a
 * Range. When a non-qualifying line closes that Range, it is merged into the previous stored one
 * if the gap is small, otherwise stored.
 */
package br.com.quatelio.chequeocr2;

import java.util.ArrayList;
import java.util.List;

class CMC7Finder {
    public static List<Range> horizontal(byte[] img, int w, int h)
    {
        List<Range> ranges = new ArrayList<Range>();

        Range range = new Range();

        for (int x = 0; x < w; x++)
        {
            int numBlocos = 0;
            int size = 0;

            for (int y = 0; y < h; y++)
            {
                // A run counts only when a non-zero pixel ends it, so a run reaching the last row
                // is not counted.
                if (img[x + y * w] == 0)
                {
                    size++;
                }
                else
                {
                    if (size >= 4)
                    {
                        numBlocos++;
                    }
                    size = 0;
                }
            }

            if (numBlocos >= 1)
            {
                if (range.location == -1)
                {
                    range.location = x;
                    range.length = 1;
                }
                else
                {
                    range.length++;
                }
            }
            else
            {
                if (range.location != -1)
                {
                    boolean novoRange = true;
                    if (ranges.size() > 0)
                    {
                        Range previous = ranges.get(ranges.size() - 1);
                        int previousEnd = previous.location + previous.length;
                        int space = range.location - previousEnd;

                        // Gaps of up to 5 columns are bridged: a previous range 10..19 (length 10)
                        // and a new range starting at 23 with length 2 give space 3 and length 15,
                        // covering 10..24.
                        if (space <= 5)
                        {
                            previous.length += range.length + space;
                            novoRange = false;
                        }
                    }

                    // Unmerged ranges need more than 3 columns; merged ones are kept whatever
                    // their length.
                    if (novoRange && range.length > 3)
                    {
                        ranges.add(range);
                    }

                    // A fresh Range marks that no range is open again.
                    range = new Range();
                }
            }
        }

        return ranges;
    }

    public static Range vertical(byte[] img, int w, int h)
    {
        List<Range> ranges = new ArrayList<Range>();

        Range range = new Range();

        for (int y = 0; y < h; y++)
        {
            int numBlocos = 0;
            int size = 0;
            int largestSize = 0;
            for (int x = 0; x < w; x++)
            {
                if (img[x + y * w] == 0)
                {
                    size++;
                }
                else
                {
                    if (size >= 4)
                    {
                        numBlocos++;
                        largestSize = Math.max(size, largestSize);
                    }
                    size = 0;
                }
            }

            // Rows whose longest run reaches 40% of the width are rejected; for example, w=1000
            // allows runs of up to 399 pixels.
            int maxAllowedSize = (int)(w * 0.4f);

            // A row qualifies only with at least 14 runs of four or more zero pixels.
            if (numBlocos >= 14 && largestSize < maxAllowedSize)
            {
                if (range.location == -1)
                {
                    range.location = y;
                    range.length = 1;
                }
                else
                {
                    range.length++;
                }
            }
            else
            {
                if (range.location != -1)
                {
                    boolean novoRange = true;
                    if (ranges.size() > 0)
                    {
                        Range previous = ranges.get(ranges.size() - 1);
                        int previousEnd = previous.location + previous.length;
                        int space = range.location - previousEnd;

                        // Row ranges merge across gaps of up to 2 rows and have no minimum length.
                        if (space <= 2)
                        {
                            previous.length += range.length + space;
                            novoRange = false;
                        }
                    }

                    if (novoRange)
                    {
                        ranges.add(range);
                    }

                    range = new Range();
                }
            }
        }

        // With no stored range, this fresh Range is returned. On equal lengths the earlier range
        // wins because the comparison is strict.
        Range maior = new Range();

        for (int i = 0; i < ranges.size(); i++)
        {
            Range candidato = ranges.get(i);
            if (candidato.length > maior.length)
            {
                maior = candidato;
            }
        }

        return maior;
    }
}
