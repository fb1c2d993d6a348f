/*
 * Keeps the sum of the last width added values in a ring buffer, overwriting the oldest slot on
 * each add.
 */
package br.com.quatelio.chequeocr2.util;

public class SlidingSum {
	int width;
	int index;
	int next;
	int[] lines;
	int total;

	public SlidingSum(int width) {
		this.width = width;
		lines = new int[width];
		reset();
	}

	public void reset() {
		for (int k = 0; k < lines.length; k++) {
			lines[k] = 0;
		}
		index = 0;
		next = 0;
		total = 0;
	}

	public void add(int value) {
		// A width of 0 makes this modulo throw ArithmeticException.
		next = (index + 1) % width;
		// Removes the oldest value from total before its slot is overwritten.
		total -= lines[index];
		lines[index] = value;
		total += lines[index];

		index = next;
	}

	public int getTotal() {
		return total;
	}
}
