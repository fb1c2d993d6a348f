package sec;

/**
 * Message authentication code computed in steps.
 */
public interface Mac {

    /** Starts a new computation. */
    void reset();

    void update(byte[] bytes);

    void update(byte[] bytes, int bytesToUse);

    /** Ends the computation. */
    void doFinal();

    /** Copies the first {@code macSize} bytes of the MAC, ending the computation if needed. */
    void getMac(byte[] mac, int macSize);
}
