package unnamed;

public interface MacEngine {
	void reset();

	void update5(byte[] in);

	void update4(byte[] in, int len);

	void doFinal();

	void getTag2(byte[] out, int len);
}
