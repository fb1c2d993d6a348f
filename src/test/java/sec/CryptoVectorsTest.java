/*
 * Checks the cipher, MAC, hash and key-agreement classes of sec against published vectors, and
 * pairs most of them with a class from unnamed that must give the same bytes. hex(String) turns
 * hex text into byte arrays, and hex(byte[]) turns results back into lowercase hex, so expected
 * values are compared as strings. The EAX check builds its expected tag with omac, a CMAC helper.
 * Further checks cover split input, a 12-byte nonce, a flipped tag bit and a keystream fed in two
 * pieces.
 */
package sec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.math.BigInteger;
import java.util.Arrays;

import org.junit.Test;

import unnamed.AeadCipher;
import unnamed.ByteUtils2;
import unnamed.CtrKeystream;
import unnamed.GhashMac;
import unnamed.KeyedCipher;
import unnamed.RijndaelCipher;
import unnamed.Sha1Digest;

/** Published test vectors for the crypto primitives of sec/ and unnamed/. */
public class CryptoVectorsTest {

    private static byte[] hex(String s) {
        // Prefixing "1" keeps leading zero digits. For example, "00ff" parses as 0x100ff, whose
        // byte array is 01 00 ff, and copying from index 1 gives 00 ff.
        byte[] b = new BigInteger("1" + s, 16).toByteArray();
        byte[] r = new byte[s.length() / 2];
        System.arraycopy(b, 1, r, 0, r.length);
        return r;
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            // Masking with 0xff makes each byte a non-negative int, so it prints as exactly two
            // lowercase digits, matching the expected strings.
            s.append(String.format("%02x", x & 0xff));
        }
        return s.toString();
    }

    /** FIPS-197 C.1 and C.3. Both classes name the forward cipher decryptBlock. */
    @Test
    public void aes() {
        int[] pt = new int[4];
        int[] ct = new int[4];
        int[] back = new int[4];
        byte[] out = new byte[16];
        // The plaintext is held as four ints, the form both ciphers' block methods take. writeInts
        // turns each result back into 16 bytes for the hex comparison.
        ByteUtils2.readInts(hex("00112233445566778899aabbccddeeff"), pt);
        String[][] v = { { "000102030405060708090a0b0c0d0e0f", "69c4e0d86a7b0430d8cdb78070b4c55a" },
                { "000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f", "8ea2b7ca516745bfeafc49904b496089" } };
        // There is one case with a 16-byte key and one with a 32-byte key. The key length passed
        // to init comes from the decoded key.
        for (String[] c : v) {
            AesCipher aes = new AesCipher();
            // Both directions run on this instance, so it is prepared for both.
            aes.init(hex(c[0]), hex(c[0]).length, BlockCipher.FLAG_PREPARE_BOTH);
            // The assertions fix the data flow: this call must leave the published ciphertext in
            // ct, and encryptBlock must then turn ct back into the plaintext, held in back.
            aes.decryptBlock(pt, ct);
            ByteUtils2.writeInts(ct, out);
            assertEquals(c[1], hex(out));
            aes.encryptBlock(back, ct);
            assertArrayEquals(pt, back);
            RijndaelCipher rijndael = new RijndaelCipher();
            rijndael.init(hex(c[0]), hex(c[0]).length, unnamed.BlockCipher.FLAG_BOTH);
            rijndael.decryptBlock(pt, ct);
            ByteUtils2.writeInts(ct, out);
            assertEquals(c[1], hex(out));
            rijndael.encryptBlock(back, ct);
            assertArrayEquals(pt, back);
        }
    }

    /** RFC 4493 examples 1, 2 and 3 (empty, one block, partial last block). */
    @Test
    public void cmac() {
        byte[] key = hex("2b7e151628aed2a6abf7158809cf4f3c");
        String[][] v = { { "", "bb1d6929e95937287fa37d129b756746" },
                { "6bc1bee22e409f96e93d7e117393172a", "070a16b46b4d4144f79bdd9dd04a287c" },
                { "6bc1bee22e409f96e93d7e117393172aae2d8a571e03ac9c9eb76fac45af8e5130c81c46a35ce411",
                        "dfa66747de9ae63030ca32611497c827" } };
        // Every case builds a new cipher and MAC, so no state carries between vectors, and both
        // MAC classes must produce the same RFC 4493 tags.
        for (String[] c : v) {
            byte[] tag = new byte[16];
            AesCipher aes = new AesCipher();
            aes.init(key, 16, BlockCipher.FLAG_PREPARE_ENCRYPT);
            Cmac cmac = new Cmac(aes);
            cmac.reset();
            cmac.update(hex(c[0]));
            cmac.getMac(tag, 16);
            assertEquals(c[1], hex(tag));
            RijndaelCipher rijndael = new RijndaelCipher();
            rijndael.init(key, 16, unnamed.BlockCipher.FLAG_ENCRYPT);
            // GhashMac is held to the same CMAC tags as Cmac.
            GhashMac ghash = new GhashMac(rijndael);
            ghash.reset();
            ghash.update(hex(c[0]));
            ghash.getTag(tag, 16);
            assertEquals(c[1], hex(tag));
        }
        // the last message in two pieces, the first shorter than a block
        byte[] m = hex(v[2][0]), tag = new byte[16];
        RijndaelCipher rijndael = new RijndaelCipher();
        rijndael.init(key, 16, unnamed.BlockCipher.FLAG_ENCRYPT);
        GhashMac ghash = new GhashMac(rijndael);
        ghash.reset();
        // The first five bytes leave a partial block buffered, so the second update must complete
        // it before moving on. The 40-byte message splits into 16, 16 and 8 bytes, so it ends in a
        // partial last block.
        ghash.update(Arrays.copyOf(m, 5));
        ghash.update(Arrays.copyOfRange(m, 5, m.length));
        ghash.getTag(tag, 16);
        assertEquals(v[2][1], hex(tag));
        // KeyedCipher authenticates every UTF-8 byte of a string
        KeyedCipher k = new KeyedCipher();
        // The two strings differ only in their last character. Because "é" takes two UTF-8 bytes,
        // each string is three bytes long but only two chars, so a length counted in chars would
        // stop before the byte that differs.
        assertNotEquals(k.encryptString("é1"), k.encryptString("é2"));
    }

    private static byte[] omac(byte[] key, int t, byte[] data) {
        AesCipher aes = new AesCipher();
        aes.init(key, 16, BlockCipher.FLAG_PREPARE_ENCRYPT);
        Cmac cmac = new Cmac(aes);
        cmac.reset();
        // The first block is fifteen zero bytes followed by t, which turns this into OMAC^t as EAX
        // uses it. The data then follows in the same MAC run.
        cmac.update(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) t });
        cmac.update(data);
        byte[] r = new byte[16];
        cmac.getMac(r, 16);
        return r;
    }

    /**
     * EAX paper vectors 2 and 3. EaxMode takes no header, so the header's OMAC term of the
     * published tag is swapped for the empty header's.
     */
    @Test
    public void eax() {
        String[][] v = { { "F7FB", "91945D3F4DCBEE0BF45EF52255F095A4", "BECAF043B0A23D843194BA972C66DEBD", "FA3BFD4806EB53FA",
                "19DD5C4C9331049D0BDAB0277408F67967E5" },
                { "1A47CB4933", "01F74AD64077F2E704C0F60ADA3DD523", "70C3DB4F0D26368400A10ED05D2BFF5E", "234A3463C1264AC6",
                        "D851D5BAE03A59F238A23E39199DC9266626C40F80" } };
        for (String[] c : v) {
            byte[] msg = hex(c[0]), key = hex(c[1]), nonce = hex(c[2]), pub = hex(c[4]);
            byte[] tag = new byte[16];
            // h1 is OMAC^1 of the published header, and h0 is OMAC^1 of an empty header; t is 1 in
            // both.
            byte[] h1 = omac(key, 1, hex(c[3])), h0 = omac(key, 1, new byte[0]);
            for (int i = 0; i < 16; i++) {
                // The published output is the ciphertext followed by the tag, so the tag starts at
                // msg.length: bytes 2 to 17 for the 2-byte message and 5 to 20 for the 5-byte one.
                // XOR with h1 removes the header term, and XOR with h0 puts in the empty header's
                // term.
                tag[i] = (byte) (pub[msg.length + i] ^ h1[i] ^ h0[i]);
            }
            byte[] ct = new byte[msg.length];
            byte[] meuTag = new byte[16];
            EaxMode eax = new EaxMode();
            eax.init(key, new AesCipher());
            eax.encrypt(nonce, 16, msg, msg.length, ct, meuTag);
            // The ciphertext does not depend on the header, so it must match the published prefix
            // unchanged.
            assertEquals(hex(pub).substring(0, 2 * msg.length), hex(ct));
            assertArrayEquals(tag, meuTag);
            byte[] back = new byte[msg.length];
            // Each encrypt and decrypt in this test runs on a freshly initialised instance with a
            // new AesCipher.
            eax.init(key, new AesCipher());
            assertEquals(true, eax.decrypt(nonce, ct, ct.length, meuTag, back));
            assertArrayEquals(msg, back);
            // Flipping the low bit of one tag byte must make decrypt return false.
            meuTag[0] ^= 1;
            eax.init(key, new AesCipher());
            assertEquals(false, eax.decrypt(nonce, ct, ct.length, meuTag, back));
        }
        // a 12-byte nonce, in both EAX classes
        byte[] key = hex(v[0][1]), nonce = new byte[12], msg = hex(v[1][0]);
        byte[] ct = new byte[msg.length], tag = new byte[16], back = new byte[msg.length];
        EaxMode eax = new EaxMode();
        eax.init(key, new AesCipher());
        eax.encrypt(nonce, 12, msg, msg.length, ct, tag);
        eax.init(key, new AesCipher());
        assertEquals(true, eax.decrypt(nonce, ct, ct.length, tag, back));
        // AeadCipher takes a key length and a RijndaelCipher. ct, tag and back are reused from the
        // EaxMode run and overwritten.
        AeadCipher aead = new AeadCipher();
        aead.init(key, 16, new RijndaelCipher());
        aead.encrypt(nonce, 12, msg, msg.length, ct, tag);
        aead.init(key, 16, new RijndaelCipher());
        assertEquals(true, aead.decrypt(nonce, ct, ct.length, tag, back));
        assertArrayEquals(msg, back);
        // the CTR stream gives the same bytes whether the data comes whole or in two pieces
        RijndaelCipher rijndael = new RijndaelCipher();
        rijndael.init(key, 16, unnamed.BlockCipher.FLAG_ENCRYPT);
        // Both streams are built the same way on one cipher, so they must start at the same
        // position. Feeding them zero input makes their output the raw keystream.
        CtrKeystream inteiro = new CtrKeystream(rijndael), partes = new CtrKeystream(rijndael);
        byte[] um = new byte[16], dois = new byte[16], fim = new byte[11];
        inteiro.process(new byte[16], 16, um);
        partes.process(new byte[5], 5, dois);
        partes.process(new byte[11], 11, fim);
        // Places the 11-byte tail after the 5-byte head to rebuild 16 bytes, which must equal the
        // single call. This holds only if the stream carries its position across calls.
        System.arraycopy(fim, 0, dois, 5, 11);
        assertArrayEquals(um, dois);
    }

    /** FIPS 180 examples, one and two blocks. */
    @Test
    public void sha1() {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", hex(Sha1Digest.hashMessage("abc".getBytes())));
        // 56 bytes, plus the 0x80 padding byte and the 8-byte length, come to 65. That is more
        // than one 64-byte block, so this input needs two.
        assertEquals("84983e441c3bd26ebaae4aa1f95129e5e54670f1",
                hex(Sha1Digest.hashMessage("abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq".getBytes())));
    }

    /** RFC 2202 cases 1 and 2, and RFC 4226 HOTP values for counters 0 and 1. */
    @Test
    public void hmacSha1() {
        byte[][][] v = { { hex("0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b"), "Hi There".getBytes(),
                hex("b617318655057264e28bc0b6fb378c8ef146be00") },
                { "Jefe".getBytes(), "what do ya want for nothing?".getBytes(), hex("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79") } };
        for (byte[][] c : v) {
            byte[] mac = new byte[20];
            unnamed.HmacSha1 h = new unnamed.HmacSha1();
            // Both keys are shorter than SHA-1's 64-byte block.
            h.init(c[0], c[0].length);
            h.update(c[1], c[1].length);
            h.doFinal(mac);
            assertArrayEquals(c[2], mac);
            HmacSha1 s = new HmacSha1();
            // sec's HmacSha1 is driven without an init call: the test fills the key array and
            // keyLength directly, then runs startInner, update and finish in that order.
            System.arraycopy(c[0], 0, s.key, 0, c[0].length);
            s.keyLength = c[0].length;
            s.startInner();
            s.update(c[1], c[1].length);
            s.finish(mac);
            assertArrayEquals(c[2], mac);
        }
        // Six-digit codes from the 20-byte ASCII secret.
        assertEquals("755224", unnamed.Hotp.generateOtp("12345678901234567890".getBytes(), 0, 6));
        assertEquals("287082", unnamed.Hotp.generateOtp("12345678901234567890".getBytes(), 1, 6));
    }

    /** RFC 7748 section 6.1: Alice's public key and the shared secret. */
    @Test
    public void x25519() {
        byte[] out = new byte[32];
        // With only a scalar, Kdf.derive writes the public key into out. With the peer's public
        // key as a third argument, it writes the shared secret instead.
        Kdf.derive(out, hex("77076d0a7318a57d3c16c17251b26645df4c2f87ebc0992ab177fba51db92c2a"));
        assertEquals("8520f0098930a754748b7ddcb43ef75a0dbf3a0d26381af4eba4a98eaa9b4e6a", hex(out));
        Kdf.derive(out, hex("77076d0a7318a57d3c16c17251b26645df4c2f87ebc0992ab177fba51db92c2a"),
                hex("de9edb7d7b7dc1b4d35b61c2ece435373f8343c85b78674dadfc7e146f882b4f"));
        assertEquals("4a5d9d5ba4ce2de1728e3bf480350f25e07e21c947d19e3376f09b3c1e161742", hex(out));
    }
}
