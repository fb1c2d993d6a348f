/*
 * MAC contract: reset, then update calls, then doFinal, then getTag to copy out the result.
 */
package unnamed;

public interface MacEngine {
	void reset();

	void update(byte[] in);

	void update(byte[] in, int len);

	void doFinal();

	void getTag(byte[] out, int len);
}
