package sec;

/**
 * Holds a 32-byte value derived from an input and an optional output
 * derived from the input and a salt.
 */
public final class DigestState {
    
    public static final byte[] ZERO_BLOCK =
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
         0, 0, 0, 0, 0, 0, 0, 0, 0};
    
    public byte[] work;
    
    public byte[] output;
    public byte[] input;   // Bytes that need to be processed
    
    public DigestState() {
        work = new byte[32];
        // output stays null until computeDigest runs.
        output = null;
    }
    
    public DigestState(byte[] value) {

        this();

        input = value;

        Kdf.derive(work, input);
    }
    
    private void setInput(byte[] value) {

        input = value;
        
        Kdf.derive(work, input);
    }
    
    private byte[] getWork() {
        return work;
    }
    
    /**
     * Derives a new 32-byte output from the input and the given salt.
     */
    private byte[] computeDigest(byte[] salt) {
        // A new array is created on each call, so an output returned earlier is not overwritten.
        output = new byte[32];
        Kdf.derive(output, input, salt);
        return output;
    }
    
    private byte[] getInput() {
        return input;
    }
    
    private byte[] getOutput() {
        return output;
    }
    
}
