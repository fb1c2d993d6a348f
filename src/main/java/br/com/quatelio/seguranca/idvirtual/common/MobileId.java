/*
 * Models a fixed-layout mobile identity record that nests two HardwareId records, current and old,
 * and can be parsed from a stream or serialized by getBytes. The stream layout is version(2),
 * hash(20), two 48-byte HardwareId blocks, idSw(48), idSwOld(48), perks(1), wifiOrGps(49), two
 * 4-byte HardwareId versions, reserved(77) and sistema(1), for 350 bytes in all. Parsing stores
 * the two version integers in the nested records, and getBytes reads them back from there and
 * writes them in the same position.
 */
package br.com.quatelio.seguranca.idvirtual.common;

import br.com.quatelio.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MobileId {
	private byte[] version;
	private byte[] hash;
	private byte[] wifiOrGps;
	private byte[] perks;
	private HardwareId idHw;
	private HardwareId idHwOld;
	private byte[] idSw;
	private byte[] idSwOld;
	private byte[] reserved;
	private byte[] sistema;

	/**
	 * Zero-filled arrays with the same sizes the parser reads, plus two empty HardwareId records.
	 */
	public MobileId() {
		this.reserved = new byte[77];
		this.idHw = new HardwareId();
		this.idHwOld = new HardwareId();
		this.version = new byte[2];
		this.hash = new byte[20];
		this.idSw = new byte[48];
		this.idSwOld = new byte[48];
		this.perks = new byte[1];
		this.wifiOrGps = new byte[49];
		this.sistema = new byte[1];
	}

	/**
	 * Each field must arrive in full from a single read call; a short read at any step throws
	 * IOException and leaves the stream partly consumed.
	 */
	public MobileId(InputStream is) throws IOException {
		this.version = new byte[2];
		if (is.read(version) != 2) {
			throw new IOException(
					"Bytes insuficientes(version)");
		}

		this.hash = new byte[20];
		if (is.read(hash) != 20) {
			throw new IOException("Bytes insuficientes(hash)");
		}
		// The nested constructors consume 48 bytes each and throw on their own short reads.
		this.idHw = new HardwareId(is);
		this.idHwOld = new HardwareId(is);

		this.idSw = new byte[48];
		if (is.read(idSw) != 48) {
			throw new IOException("Bytes insuficientes(idHw)");
		}

		this.idSwOld = new byte[48];
		if (is.read(idSwOld) != 48) {
			throw new IOException("Bytes insuficientes(idHwOld)");
		}

		this.perks = new byte[1];
		if (is.read(perks) != 1) {
			throw new IOException("Bytes insuficientes(perks)");
		}

		this.wifiOrGps = new byte[49];
		if (is.read(wifiOrGps) != 49) {
			throw new IOException("Bytes insuficientes(wifiOrGps)");
		}

		// The same 4-byte buffer serves both version integers, since each is converted before the
		// next read overwrites it.
		byte[] integer = new byte[4];
		if (is.read(integer) != 4) {
			throw new IOException("Bytes insuficientes(idHwVersion)");
		}
		// The version integers come after the software ids in the stream, but they are stored on
		// the HardwareId objects rather than in this class.
		idHw.setVersion(ByteUtils.getIntegerFromLE(integer));

		if (is.read(integer) != 4) {
			throw new IOException("Bytes insuficientes(idHwOldVersion)");
		}
		idHwOld.setVersion(ByteUtils.getIntegerFromLE(integer));

		this.reserved = new byte[77];
		if (is.read(reserved) != 77) {
			throw new IOException("Bytes insuficientes(reserved)");
		}

		this.sistema = new byte[1];
		if (is.read(sistema) != 1) {
			throw new IOException("Bytes insuficientes(sistema)");
		}
	}

	/**
	 * Writes the fields in parse order. A write with a fixed count throws
	 * IndexOutOfBoundsException if a setter supplied a shorter array, and writes only the first
	 * bytes of a longer one.
	 */
	public byte[] getBytes() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(version, 0, 2);
		baos.write(hash, 0, 20);
		// Nested records are written whole, so their length follows their own arrays rather than a
		// fixed count.
		baos.write(idHw.getBytes());
		baos.write(idHwOld.getBytes());
		baos.write(idSw, 0, 48);
		baos.write(idSwOld, 0, 48);
		baos.write(perks, 0, 1);
		baos.write(wifiOrGps, 0, 49);
		// The versions are read from the nested records, where the parser stored them.
		baos.write(ByteUtils.getBEIntegerArray(idHw.getVersion()));
		baos.write(ByteUtils.getBEIntegerArray(idHwOld.getVersion()));
		baos.write(reserved, 0, 77);
		baos.write(sistema, 0, 1);

		return baos.toByteArray();
	}

	public byte[] getHash() {
		return hash;
	}

	public HardwareId getIdHw() {
		return idHw;
	}

	public HardwareId getIdHwOld() {
		return idHwOld;
	}

	public byte[] getIdSw() {
		return idSw;
	}

	public byte[] getIdSwOld() {
		return idSwOld;
	}

	public byte[] getPerks() {
		return perks;
	}

	public byte[] getReserved() {
		return reserved;
	}

	public byte[] getSistema() {
		return sistema;
	}

	public byte[] getVersion() {
		return version;
	}

	public byte[] getWifiOrGps() {
		return wifiOrGps;
	}

	public void setHash(byte[] hash) {
		this.hash = hash;
	}

	public void setIdHw(HardwareId idHw) {
		this.idHw = idHw;
	}

	public void setIdHwOld(HardwareId idHwOld) {
		this.idHwOld = idHwOld;
	}

	public void setIdSw(byte[] idSw) {
		this.idSw = idSw;
	}

	public void setIdSwOld(byte[] idSwOld) {
		this.idSwOld = idSwOld;
	}

	public void setPerks(byte[] perks) {
		this.perks = perks;
	}

	public void setReserved(byte[] reserved) {
		this.reserved = reserved;
	}

	public void setSistema(byte[] sistema) {
		this.sistema = sistema;
	}

	public void setVersion(byte[] version) {
		this.version = version;
	}

	public void setWifiOrGps(byte[] wifiOrGps) {
		this.wifiOrGps = wifiOrGps;
	}
}
