/*
 * Holds one captured cheque as a serializable value object that DepositoChequeDataSource writes to
 * and reads from the cheques table. It carries two CMC7 readings, the amount, a description,
 * capture and send dates, the ids of four rows in the images table, preview bytes and a state. The
 * nested state enum holds the integer stored in the estado column, and a static reverse map turns
 * that integer back into the enum when a row is read.
 */
package br.com.elnoza.integrador.account.access.depositocheque.dados;

import android.util.SparseArray;

import br.com.quatelio.cmc7.CMC7;

import java.io.Serializable;
import java.util.Date;

public class ChequeVO implements Serializable {

	private static final long serialVersionUID = -308049216605190461L;
	
	private long id;
	private CMC7 cmc7OCR;
	private CMC7 cmc7Usuario;
	private ChequeValor valor;
	private String descricao;
	private Date dataCaptura;
	private Date dataEnvio;
	/**
	 * These four ids are id_imagem keys in the images table, and deleting a cheque through the
	 * data source removes all four of those image rows.
	 */
	private long idImagemFrente;
	private long idImagemFrenteBin;
	private long idImagemVerso;
	private long idImagemVersoBin;
	private byte[] bytesImagemPreview;
	private ChequeEstado estado;

	// Enum para representar todos os status possíveis de um cheque
	public enum ChequeEstado {

		/**
		 * These integers are what gets persisted, so changing one makes rows already stored map to
		 * a different state or to none; EXCLUIDO is only set on the object after deletion and is
		 * not written by the data source's delete.
		 */
		NAOENVIADO(0), ENVIADO(1), ACEITO(3), RECUSADO(5), EXCLUIDO(-1);
		
		private final int valorInteiro;
		
		private ChequeEstado(int valorInteiro) {
			this.valorInteiro = valorInteiro;
		}
		
		public int toInt() {
			return valorInteiro;
		}
	
	}
	
	// Mapeamento reverso para consultar o estado do cheque a partir do inteiro
	private static final SparseArray<ChequeEstado> intToChequeEstado;
	static {
		// Filled once at class load from every constant, so each toInt value maps back to its own
		// constant.
		intToChequeEstado = new SparseArray<ChequeEstado>();
        for (ChequeEstado type : ChequeEstado.values()) {
            intToChequeEstado.put(type.toInt(), type);
        }
	}
	
	/**
	 * Returns null for an integer that no constant uses, e.g. 2 or 4, so a row holding such a
	 * value is read back with a null estado.
	 */
	public static ChequeEstado intToChequeEstado(int i) {
		return intToChequeEstado.get(Integer.valueOf(i));
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public CMC7 getCmc7OCR() {
		return cmc7OCR;
	}

	public void setCmc7OCR(CMC7 cmc7ocr) {
		this.cmc7OCR = cmc7ocr;
	}
	
	public CMC7 getCmc7Usuario() {
		return cmc7Usuario;
	}

	public void setCmc7Usuario(CMC7 cmc7Usuario) {
		this.cmc7Usuario = cmc7Usuario;
	}

	public ChequeValor getValor() {
		return valor;
	}

	public void setValor(ChequeValor valor) {
		this.valor = valor;
	}

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public Date getDataCaptura() {
		return dataCaptura;
	}

	public void setDataCaptura(Date dataCaptura) {
		this.dataCaptura = dataCaptura;
	}

	public Date getDataEnvio() {
		return dataEnvio;
	}

	public void setDataEnvio(Date dataEnvio) {
		this.dataEnvio = dataEnvio;
	}

	public long getIdImagemFrente() {
		return idImagemFrente;
	}

	public void setIdImagemFrente(long idImagemFrente) {
		this.idImagemFrente = idImagemFrente;
	}

	public long getIdImagemFrenteBin() {
		return idImagemFrenteBin;
	}

	public void setIdImagemFrenteBin(long idImagemFrenteBin) {
		this.idImagemFrenteBin = idImagemFrenteBin;
	}

	public long getIdImagemVerso() {
		return idImagemVerso;
	}

	public void setIdImagemVerso(long idImagemVerso) {
		this.idImagemVerso = idImagemVerso;
	}

	public long getIdImagemVersoBin() {
		return idImagemVersoBin;
	}

	public void setIdImagemVersoBin(long idImagemVersoBin) {
		this.idImagemVersoBin = idImagemVersoBin;
	}

	public byte[] getBytesImagemPreview() {
		return bytesImagemPreview;
	}

	public void setBytesImagemPreview(byte[] bytesImagemPreview) {
		this.bytesImagemPreview = bytesImagemPreview;
	}

	public ChequeEstado getEstado() {
		return estado;
	}

	/**
	 * This is the setter for the estado field despite its name; the data source uses it for every
	 * state change.
	 */
	public void setStatus(ChequeEstado estado) {
		this.estado = estado;
	}
	
}
