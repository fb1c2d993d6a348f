/*
 * Holds a hardware identity record of five fixed fields (8, 20, 4, 4 and 12 bytes, 48 in all),
 * read from a stream in that order and written back in the same order by getBytes. Equality and
 * hashing cover only the first four fields, so records that differ only in the reserved bytes or
 * the version compare equal. version is not part of the byte layout: it starts at structVersion
 * and is overwritten by the MobileId parser.
 */
package br.com.quatelio.seguranca.idvirtual.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class HardwareId {
	private int version;
	private final int structVersion = 1;
	private byte[] unique;
	private byte[] uniqueHwId;
	private byte[] model;
	private byte[] osVersion;
	private byte[] reserved;

	/**
	 * All arrays start zero-filled, so isEmpty() returns true until unique is given non-zero
	 * bytes.
	 */
	public HardwareId() {
		this.version = structVersion;
		this.unique = new byte[8];
		this.uniqueHwId = new byte[20];
		this.model = new byte[4];
		this.osVersion = new byte[4];
		this.reserved = new byte[12];
	}

	/**
	 * Reads the fields in layout order. Any read returning fewer bytes than the field size,
	 * whether at end of stream or from a partial read, raises an IOException naming the field and
	 * leaves the stream partly consumed.
	 */
	public HardwareId(InputStream is) throws IOException {
		this.version = structVersion;

		unique = new byte[8];
		if (is.read(unique) != 8) {
			throw new IOException("Bytes insuficientes(unique)");
		}

		uniqueHwId = new byte[20];
		if (is.read(uniqueHwId) != 20) {
			throw new IOException("Bytes insuficientes(uhwid)");
		}

		model = new byte[4];
		if (is.read(model) != 4) {
			throw new IOException("Bytes insuficientes(model)");
		}

		osVersion = new byte[4];
		if (is.read(osVersion) != 4) {
			throw new IOException("Bytes insuficientes(osVersion)");
		}

		reserved = new byte[12];
		if (is.read(reserved) != 12) {
			throw new IOException("Bytes insuficientes(reserved)");
		}
	}

	/**
	 * Compares unique, uniqueHwId, model and osVersion byte by byte; reserved and version are
	 * ignored.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final HardwareId other = (HardwareId) obj;
		for (int i = 0; i < unique.length; i++) {
			if (unique[i] != other.unique[i]) {
				return false;
			}
		}
		for (int i = 0; i < uniqueHwId.length; i++) {
			if (uniqueHwId[i] != other.uniqueHwId[i]) {
				return false;
			}
		}
		for (int i = 0; i < model.length; i++) {
			if (model[i] != other.model[i]) {
				return false;
			}
		}
		for (int i = 0; i < osVersion.length; i++) {
			if (osVersion[i] != other.osVersion[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Concatenates the five arrays in read order; with the default sizes the result is 48 bytes,
	 * but the setters can change those lengths.
	 */
	public byte[] getBytes() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		baos.write(unique);
		baos.write(uniqueHwId);
		baos.write(model);
		baos.write(osVersion);
		baos.write(reserved);

		return baos.toByteArray();
	}

	public byte[] getModel() {
		return model;
	}

	public byte[] getOsVersion() {
		return osVersion;
	}

	public byte[] getReserved() {
		return reserved;
	}

	public byte[] getUnique() {
		return unique;
	}

	public byte[] getUniqueHwId() {
		return uniqueHwId;
	}

	public int getVersion() {
		return version;
	}

	/**
	 * Adds up the bytes of each compared field and multiplies by 29 after each one, so all-zero
	 * fields give 7*29^4 = 4,950,967. It uses the same fields as equals, so equal records get
	 * equal hashes.
	 */
	@Override
	public int hashCode() {
		int hash = 7;
		for (int i = 0; i < unique.length; i++) {
			hash += unique[i];
		}
		hash *= 29;
		for (int i = 0; i < uniqueHwId.length; i++) {
			hash += uniqueHwId[i];
		}
		hash *= 29;
		for (int i = 0; i < model.length; i++) {
			hash += model[i];
		}
		hash *= 29;
		for (int i = 0; i < osVersion.length; i++) {
			hash += osVersion[i];
		}
		hash *= 29;
		return hash;
	}

	/**
	 * Only unique is inspected, and the record counts as empty when all of its bytes are zero.
	 */
	public boolean isEmpty() {
		int hit = 0;
		for (int i = 0; i < unique.length; i++) {
			if (unique[i] != 0) {
				hit++;
			}
		}
		return (hit == 0);
	}

	public void setModel(byte[] model) {
		this.model = model;
	}

	public void setOsVersion(byte[] osVersion) {
		this.osVersion = osVersion;
	}

	public void setReserved(byte[] reserved) {
		this.reserved = reserved;
	}

	public void setUnique(byte[] unique) {
		this.unique = unique;
	}

	public void setUniqueHwId(byte[] uniqueHwId) {
		this.uniqueHwId = uniqueHwId;
	}

	public void setVersion(int version) {
		this.version = version;
	}
}
