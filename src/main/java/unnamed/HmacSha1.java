package unnamed;

public final class HmacSha1 extends Hmac {
	/**
	 * SHA-1 keyed-hash message authentication code (HMAC).
	 */
	public HmacSha1() {
		super(new Sha1Digest());
	}
	
}
