package sec;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import unnamed.ByteUtils2;

/**
 * Reads data from byte arrays.
 * 
 */
public final class DataReader extends ByteArrayInputStream {

    /**
     * Creates a {@code DataReader} instance.
     *
     * @param input Buffer containing input bytes.
     */
    public DataReader(byte[] input) {
        super(input);
    }

    /**
     * Reads a single byte from this stream and returns it as a byte.
     *
     * @return The byte read.
     * @throws IOException if the end of the stream has been reached.
     */
    private byte readByte() throws IOException {

        // read returns 0..255, or -1 at the end. The -1 becomes an exception, never a byte value.
        int value = read();

        if (value == -1) {
            throw new IOException("End of stream reached");
        }

        // The cast keeps the bit pattern: 200 becomes -56.
        return (byte) (value & 0xff);
    }

    /**
     * Reads a 32-bit integer value from this stream.
     *
     * @return The 32-bit integer read.
     * @throws IOException if the underlying InputStream throws an
     * IOException.
     */
    private int readInt() throws IOException {
        byte[] buf = new byte[4];

        // With fewer than 4 bytes left, read fills what remains and the rest of buf stays zero. At
        // the end of the stream the whole value reads as 0. The same holds for the other
        // fixed-size reads below.
        read(buf);

        // Big-endian: the bytes 00 00 01 02 give 258.
        return ByteUtils2.readInt(buf, 0);
    }

    /**
     * Reads a 64-bit long value from this stream.
     *
     * @return The 64-bit long value read.
     * @throws IOException if the underlying InputStream throws an
     * exception.
     */
    private long readLong() throws IOException {

        byte[] buf = new byte[8];

        read(buf);

        return ByteUtils2.readLong(buf);
    }

    /**
     * Reads a string of specified length from the stream.
     * 
     * @param length Length of the string to read.
     * @return The string read from the stream
     * @throws IOException if the underlying InputStream throws an
     * IOException.
     */
    private String readString(int length) throws IOException {

        byte[] buf = new byte[length];

        read(buf);

        // new String(byte[]) decodes with the platform default charset.
        return new String(buf);
    }

    /**
     * Reads a 16-bit short value from this stream.
     *
     * @return The 16-bit short value read.
     * @throws IOException if the underlying InputStream throws an
     * exception.
     */
    private short readShort() throws IOException {
        byte[] buf = new byte[2];

        read(buf);

        return ByteUtils2.readShort(buf);
    }

    /**
     * Reads a single byte from the stream and returns it as a boolean.
     * 0x00 is interpreted as false; any other value as true.
     *
     * @return The boolean value read.
     * @throws IOException if the end of the stream has been reached.
     */
    private boolean readBoolean() throws IOException {

        int value = read();

        if (value == -1) {
            throw new IOException("End of stream reached");
        }

        return (value != 0 ? true : false);
    }

    /**
     * Reads a fixed amount of 32 bytes from the stream.
     *
     * @return Bytes read from the stream.
     * @throws IOException if the underlying InputStream throws an
     * exception.
     */
    private byte[] readBytes32() throws IOException {
        byte[] hash = new byte[32];
        read(hash);
        return hash;
    }

    /**
     * Reads all remaining bytes from the stream.
     *
     * @return Remaining bytes in the stream.
     * @throws IOException if the underlying InputStream throws an
     * exception.
     */
    private byte[] readRemaining() throws IOException {
        // On a ByteArrayInputStream, available() is exactly the number of bytes left, so buf is
        // filled completely.
        byte[] buf = new byte[available()];
        read(buf);
        return buf;
    }
    
}
