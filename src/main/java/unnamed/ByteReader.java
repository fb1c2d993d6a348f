/*
 * Reads fixed-size values from an in-memory byte array through ByteArrayInputStream, with readLong
 * and readShort putting the most significant byte first.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public final class ByteReader extends ByteArrayInputStream {
	
	public ByteReader(final byte[] buf_m) {
		super(buf_m);
	}

	private String readString() throws IOException {
		byte[] data = new byte[8];
		read(data);
		// The bytes are decoded with the platform default charset.
		return new String(data);
	}

	public final byte readByte() throws IOException {
		int ret = read();
		if (ret == -1) {
			throw new IOException("End of stream reached");
		}
		return (byte) (ret & 0xFF);
	}

	public final int readInt() throws IOException {
		byte[] data = new byte[4];
		// Near the end of the stream, read(byte[]) copies fewer bytes or none, and the rest of
		// data stays zero, so unlike readByte this does not throw.
		read(data);
		return ByteUtils2.readInt(data, 0);
	}

	public final long readLong() throws IOException {
		byte[] data = new byte[8];
		read(data);
		return ((long) (data[0] & 0xFF) << 56) | ((long) (data[1] & 0xFF) << 48) | ((long) (data[2] & 0xFF) << 40)
				| ((long) (data[3] & 0xFF) << 32) | ((long) (data[4] & 0xFF) << 24) | ((long) (data[5] & 0xFF) << 16)
				| ((long) (data[6] & 0xFF) << 8) | ((long) (data[7] & 0xFF));
	}

	public final short readShort() throws IOException {
		byte[] data = new byte[2];
		read(data);
		// Example: the bytes 0x12, 0x34 give 0x1234.
		return (short) ((short) (data[0] & 0xFF) << 8 | (short) (data[1] & 0xFF));
	}

	public final boolean readBoolean() throws IOException {
		int ret = read();
		if (ret == -1) {
			throw new IOException("End of stream reached");
		}
		return ret != 0;
	}

	public final byte[] readRemaining() throws IOException {
		// available() counts the unread bytes, so this takes everything after the current
		// position, and an empty array once the stream is used up.
		byte[] bytes = new byte[available()];
		read(bytes);
		return bytes;
	}

	public final byte[] readBytes(int count_m) throws IOException {
		byte[] bytes = new byte[count_m];
		read(bytes);
		return bytes;
	}
}
