package unnamed;

public abstract class BufferedHash {
	protected int bufferOffset = 0;
	protected long byteCount = 0;
	protected byte[] buffer = new byte[4];

	private void updateByte(final byte n_m) {
		buffer[bufferOffset++] = n_m;
		if (bufferOffset == buffer.length) {
			addWord(buffer, 0);
			bufferOffset = 0;
		}
		++byteCount;
	}

	/**
	 * @param out receives the hash
	 * @return the number of bytes written
	 */
	public abstract int digest(byte[] out);

	/**
	 * Clears the buffered input and the byte count.
	 */
	public void reset() {
		byteCount = 0;
		ByteUtils2.fill(buffer, (byte) 0);
		bufferOffset = 0;
	}

	/**
	 * 
	 * @param bitLength message length in bits
	 */
	public abstract void addLength(final long bitLength);

	/**
	 * 
	 * @param n32_m 4 byte 32-bit input fragment
	 * @param off_m offset
	 */
	public abstract void addWord(final byte[] n32_m, final int off_m);

	/**
	 * 
	 * @param in item to hash
	 * @param off_m offset
	 * @param len hashing length
	 */
	public final void update(final byte[] in, int off_m, int len) {
		while (bufferOffset != 0 && len > 0) {
			updateByte(in[off_m]);
			off_m++;
			len--;
		}
		while (len > buffer.length) {
			addWord(in, off_m);
			off_m+=buffer.length;
			len-=buffer.length;
			byteCount += buffer.length;
		}

		while (len > 0) {
			updateByte(in[off_m]);
			off_m++;
			len--;
		}
		System.out.println();
	}

	/**
	 * final padding
	 */
	public final void padMessage() {
		long bitLength = (byteCount << 3);
		updateByte((byte) 0x80);
		while (bufferOffset != 0) {
			updateByte((byte) 0);
		}
		addLength(bitLength);
		compress();
	}

	/**
	 * Processes the buffered block.
	 */
	public abstract void compress();
}
