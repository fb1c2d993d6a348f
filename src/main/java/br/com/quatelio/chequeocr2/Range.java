/*
 * Span of integer positions given by a start location and a length, with an exclusive end at
 * location + length. The no-argument constructor uses location -1 and length 0. Equality compares
 * both fields.
 */
package br.com.quatelio.chequeocr2;

class Range {
    /*package*/ int location;
    /*package*/ int length;

    public Range () {
        location = -1;
        length = 0;
    }

    public Range(int location, int length) {
        this.location = location;
        this.length = length;
    }

    public int getLength() {
        return length;
    }

    public int getLocation() {
        return location;
    }

    public int getEnd() {
        return location + length;
    }

    @Override
    public String toString() {
        // Range(3, 4) prints as "(3 - 7)", showing the exclusive end.
        return "(" + location + " - " + (location + length) + ")";
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Range) {
            Range range = (Range)o;
            return (range.length == length && range.location == location);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Equal ranges give equal hashes, e.g. (3, 4) gives 4 * 5 = 20; distinct ranges can
        // collide, as (1, 3) and (3, 1) both give 8.
        return ((location + 1) * (length + 1));
    }
}
