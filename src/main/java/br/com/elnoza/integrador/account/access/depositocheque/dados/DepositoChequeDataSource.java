/*
 * Persists cheques and their images in the SQLite database defined by DepositoChequeSQLiteHelper.
 * Every public method opens the writable database through open(), runs its statements and calls
 * close(), so the database field is only valid between those two calls and no connection stays
 * open between calls. Cheque rows are always read with allTableChequesColumns and turned into
 * ChequeVO by cursorToChequeVO, which relies on that column order. Image bytes live in their own
 * table, are referenced by id from each cheque, and are read back in chunks. The two mover methods
 * look a cheque up by its OCR CMC7, change its state and send date, and write it back with
 * updateCheque.
 */
package br.com.elnoza.integrador.account.access.depositocheque.dados;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import br.com.elnoza.integrador.account.access.depositocheque.dados.ChequeVO.ChequeEstado;
import br.com.quatelio.cmc7.CMC7;
import br.com.quatelio.cmc7.CMC7StringParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DepositoChequeDataSource {
	
	private SQLiteDatabase database;
	private DepositoChequeSQLiteHelper dbHelper;
	
	/**
	 * cursorToChequeVO reads these columns by position, so this order and its index comments must
	 * stay in step with it.
	 */
	private String[] allTableChequesColumns = {
			DepositoChequeSQLiteHelper.COLUMN_ID_CHEQUE		// 0
			, DepositoChequeSQLiteHelper.COLUMN_CMC7OCR		// 1
			, DepositoChequeSQLiteHelper.COLUMN_CMC7USUARIO	// 2
			, DepositoChequeSQLiteHelper.COLUMN_VALOR_INTEIRO	// 3
			, DepositoChequeSQLiteHelper.COLUMN_VALOR_CENTAVOS	// 4
			, DepositoChequeSQLiteHelper.COLUMN_DESCRICAO	// 5
			, DepositoChequeSQLiteHelper.COLUMN_DATA_CAPTURA // 6
			, DepositoChequeSQLiteHelper.COLUMN_DATA_ENVIO // 7
			, DepositoChequeSQLiteHelper.COLUMN_ESTADO // 8
			, DepositoChequeSQLiteHelper.COLUMN_ID_IMG_FRENTE // 9
			, DepositoChequeSQLiteHelper.COLUMN_ID_IMG_FRENTE_BIN // 10
			, DepositoChequeSQLiteHelper.COLUMN_ID_IMG_VERSO // 11
			, DepositoChequeSQLiteHelper.COLUMN_ID_IMG_VERSO_BIN // 12
			, DepositoChequeSQLiteHelper.COLUMN_BYTES_IMG_PREVIEW // 13
		};

	CMC7StringParser cmc7Parser = new CMC7StringParser();

	public DepositoChequeDataSource(Context context) {
		dbHelper = new DepositoChequeSQLiteHelper(context);
	}

	/**
	 * Returns the new id_imagem to store in a ChequeVO image id field, or -1 when SQLite rejects
	 * the insert.
	 */
	public long createImagem(byte[] imagemBytes) {
		ContentValues values = new ContentValues();
		values.put(DepositoChequeSQLiteHelper.COLUMN_BYTES, imagemBytes);
		open();
		long insertId = database.insert(DepositoChequeSQLiteHelper.TABLE_IMAGENS, null, values);
		close();
		return insertId;
	}
	
	public byte[] getImagem(long idImagem) {
		byte[] imagem = null;
		open();
		
		// Asks only for the blob's length first, so the buffer can be sized before any bytes are
		// fetched.
		Cursor cursor = database.rawQuery(
				"SELECT LENGTH(" + DepositoChequeSQLiteHelper.COLUMN_BYTES + ") AS total_length FROM " +
				DepositoChequeSQLiteHelper.TABLE_IMAGENS + " WHERE " + DepositoChequeSQLiteHelper.COLUMN_ID_IMAGEM +
				" = ?",
				new String[] { String.valueOf(idImagem) }
		);
		// No row for that id returns null.
		if (cursor != null && !cursor.moveToFirst()) {
			cursor.close();
			close();
		} else if (cursor != null) {
			
			int totalLength = cursor.getInt(cursor.getColumnIndexOrThrow("total_length"));
			cursor.close();
			// A length of zero or less also returns null, without reading any chunks.
			if (totalLength <= 0) {
				close();
			}

			if (totalLength > 0) {
				
				imagem = new byte[totalLength];
				
				// Each query returns at most 512 KiB, keeping every result row far smaller than
				// the whole image.
				final int buffer = 512 * 1024;
				int i = 1;

				// SUBSTR é indexado a partir de 1; lê a imagem em blocos
				while (i <= totalLength) {
					try {
						cursor = database.rawQuery(
							"SELECT SUBSTR(" + DepositoChequeSQLiteHelper.COLUMN_BYTES + ", " + i + ", " + buffer + ") AS partial FROM " + 
							DepositoChequeSQLiteHelper.TABLE_IMAGENS +	" WHERE " + DepositoChequeSQLiteHelper.COLUMN_ID_IMAGEM +
							" = ?",
							new String[] { String.valueOf(idImagem) }
						);
						
						int columnBytes = cursor.getColumnIndexOrThrow("partial");
						cursor.moveToFirst();
						byte[] partial = cursor.getBlob(columnBytes);
						cursor.close();
						
						System.gc();
						
						for (int j = 0; j < partial.length; j++) {
							// SUBSTR positions start at 1 while the array starts at 0, hence the
							// minus one.
							imagem[i + j - 1] = partial[j];		
						}
	
						// Advancing by the bytes actually returned ends the loop exactly: for
						// 1,200,000 bytes the reads start at 1, 524289 and 1048577, and the last
						// one returns 151424 bytes, moving i to 1200001.
						i += partial.length;
						partial = null;
					} catch (Exception ex) {
						// Any failure while reading a chunk discards the partial array and returns
						// null rather than a truncated image.
						ex.printStackTrace();
						cursor.close();
						imagem = null;
						break;
					}
				}
				
				close();				
			}			
		}
		
		return imagem;
	}
	
	public void deleteImagensCheque(ChequeVO cheque) {
		if (cheque != null) {
			open();
			// Removes the rows for all four image ids in one statement; an id with no matching row
			// simply deletes nothing.
			String sql = "DELETE FROM " + DepositoChequeSQLiteHelper.TABLE_IMAGENS + " WHERE " + DepositoChequeSQLiteHelper.COLUMN_ID_IMAGEM + " IN (?, ?, ?, ?)";
			database.execSQL(sql, new String[] {
					Long.toString(cheque.getIdImagemFrente()), Long.toString(cheque.getIdImagemFrenteBin())
					, Long.toString(cheque.getIdImagemVerso()), Long.toString(cheque.getIdImagemVersoBin())
			});
			close();
		}
	}
	
	/**
	 * Inserts the cheque and returns a fresh object read back from the stored row, carrying the
	 * generated id; a null argument returns null.
	 */
	public ChequeVO createCheque(ChequeVO cheque) {
		ChequeVO novoCheque = null;
		if (cheque != null) {
			ContentValues values = new ContentValues();
			
			if (cheque.getCmc7OCR() != null)
				values.put(DepositoChequeSQLiteHelper.COLUMN_CMC7OCR, cheque.getCmc7OCR().toString());

			if (cheque.getCmc7Usuario() != null) {
				values.put(DepositoChequeSQLiteHelper.COLUMN_CMC7USUARIO,
					cheque.getCmc7Usuario().toString());
			}

			if (cheque.getValor() != null) {
				values.put(DepositoChequeSQLiteHelper.COLUMN_VALOR_INTEIRO,
					Integer.valueOf((cheque.getValor().getValorInteiro())));
				values.put(DepositoChequeSQLiteHelper.COLUMN_VALOR_CENTAVOS,
					Integer.valueOf(cheque.getValor().getValorCentavos()));
			}

			values.put(DepositoChequeSQLiteHelper.COLUMN_DESCRICAO, cheque.getDescricao());

			
			if (cheque.getDataCaptura() != null)
				values.put(DepositoChequeSQLiteHelper.COLUMN_DATA_CAPTURA, 
						Long.valueOf(cheque.getDataCaptura().getTime()));

			if (cheque.getDataEnvio() != null)
				values.put(DepositoChequeSQLiteHelper.COLUMN_DATA_ENVIO, 
						Long.valueOf(cheque.getDataEnvio().getTime()));

			// Estado is required here, because a null state throws before anything is written.
			values.put(DepositoChequeSQLiteHelper.COLUMN_ESTADO, cheque.getEstado().toInt());

			
			values.put(DepositoChequeSQLiteHelper.COLUMN_ID_IMG_FRENTE, 
					Long.valueOf(cheque.getIdImagemFrente()));
			values.put(DepositoChequeSQLiteHelper.COLUMN_ID_IMG_FRENTE_BIN, 
					Long.valueOf(cheque.getIdImagemFrenteBin()));
			values.put(DepositoChequeSQLiteHelper.COLUMN_ID_IMG_VERSO, 
					Long.valueOf(cheque.getIdImagemVerso()));
			values.put(DepositoChequeSQLiteHelper.COLUMN_ID_IMG_VERSO_BIN, 
					Long.valueOf(cheque.getIdImagemVersoBin()));
			values.put(DepositoChequeSQLiteHelper.COLUMN_BYTES_IMG_PREVIEW, 
					cheque.getBytesImagemPreview());
			
			open();
			// Insert returns -1 on failure, for example when cmc7_usuario duplicates an existing
			// row under its UNIQUE constraint; the query below then finds no row and the method
			// returns null.
			long idCheque = database.insert(DepositoChequeSQLiteHelper.TABLE_CHEQUES, null, values);

			// Recuperar a linha criada
			Cursor cursor = database.query(DepositoChequeSQLiteHelper.TABLE_CHEQUES, allTableChequesColumns,
					DepositoChequeSQLiteHelper.COLUMN_ID_CHEQUE + " = " + idCheque, null, null, null, null);
			cursor.moveToFirst();
			novoCheque = cursorToChequeVO(cursor);
			cursor.close();
			close();
		}
		return novoCheque;
	}

	/**
	 * Returns null when no row has that id, since cursorToChequeVO gives null for an empty cursor.
	 */
	public ChequeVO getChequeById(Long idCheque) {
		open();
		Cursor cursor = database.query(DepositoChequeSQLiteHelper.TABLE_CHEQUES, allTableChequesColumns,
				DepositoChequeSQLiteHelper.COLUMN_ID_CHEQUE + " = ?",
				new String[] { String.valueOf(idCheque) }, null, null, null);
		cursor.moveToFirst();
		ChequeVO novoCheque = cursorToChequeVO(cursor);
		cursor.close();
		close();
		return novoCheque;
	}
	
	/**
	 * Matches the OCR reading only, not the user-typed one, and returns the first row found when
	 * several share it.
	 */
	public ChequeVO getChequeByCmc7(String cmc7) {
		open();
		Cursor cursor = database.query(DepositoChequeSQLiteHelper.TABLE_CHEQUES, allTableChequesColumns,
				DepositoChequeSQLiteHelper.COLUMN_CMC7OCR + " = ?",
				new String[] { cmc7 }, null, null, null);
		cursor.moveToFirst();
		ChequeVO novoCheque = cursorToChequeVO(cursor);
		cursor.close();
		close();
		return novoCheque;
	}

	public List<ChequeVO> getAllCheques() {
		return getAllChequesComEstado(null);
	}

	public List<ChequeVO> getChequesNaoEnviados() {
		return getAllChequesComEstado(ChequeEstado.NAOENVIADO);
	}
	
	public List<ChequeVO> getChequesEnviados() {
		return getAllChequesComEstado(ChequeEstado.ENVIADO);
	}
	
	/**
	 * A null state lists every cheque; otherwise only that state. Both cases order by capture
	 * date, newest first, which the estado and data_captura index supports.
	 */
	private List<ChequeVO> getAllChequesComEstado(ChequeEstado estado) {
		List<ChequeVO> cheques = new ArrayList<ChequeVO>();
		open();
		Cursor cursor;
		if (estado != null) {
			cursor = database.query(DepositoChequeSQLiteHelper.TABLE_CHEQUES, allTableChequesColumns,
				DepositoChequeSQLiteHelper.COLUMN_ESTADO + " = ?",
				new String[] { String.valueOf(estado.toInt()) }, null, null, DepositoChequeSQLiteHelper.COLUMN_DATA_CAPTURA + " DESC");
		}
		else {
			cursor = database.query(DepositoChequeSQLiteHelper.TABLE_CHEQUES, allTableChequesColumns,
				null, null, null, null, DepositoChequeSQLiteHelper.COLUMN_DATA_CAPTURA + " DESC");
		}

		// An empty result leaves the cursor after the last row at once, so the method returns an
		// empty list.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ChequeVO cheque = cursorToChequeVO(cursor);
			cheques.add(cheque);
			cursor.moveToNext();
		}
		
		cursor.close();
		close();
		return cheques;
	}

	/**
	 * The cheque row is deleted and the connection closed before deleteImagensCheque, which opens
	 * and closes its own connection.
	 */
	public void deleteCheque(ChequeVO cheque) {
		if (cheque != null) {
			long id = cheque.getId();
			open();
			database.delete(DepositoChequeSQLiteHelper.TABLE_CHEQUES,
					DepositoChequeSQLiteHelper.COLUMN_ID_CHEQUE + " = " + id, null);
			close();
			deleteImagensCheque(cheque);
			// The EXCLUIDO state is set only on the passed object; the cheque row itself is
			// already gone.
			cheque.setStatus(ChequeEstado.EXCLUIDO);
		}
	}
	
	/**
	 * Returns the number of rows changed, 0 when no row has the cheque's id or the argument is
	 * null.
	 */
	public int updateCheque(ChequeVO cheque) {
		int updateCount = 0;
		if (cheque != null) {
			ContentValues values = new ContentValues();
			
			// Null CMC7s, value and dates are left out of the update, so those columns keep the
			// values already stored.
			if (cheque.getCmc7OCR() != null)
				values.put(DepositoChequeSQLiteHelper.COLUMN_CMC7OCR, cheque.getCmc7OCR().toString());
			
			if (cheque.getCmc7Usuario() != null){
				values.put(DepositoChequeSQLiteHelper.COLUMN_CMC7USUARIO,
					cheque.getCmc7Usuario().toString());
			}
			
			if (cheque.getValor() != null) {
				values.put(DepositoChequeSQLiteHelper.COLUMN_VALOR_INTEIRO,
					Integer.valueOf((cheque.getValor().getValorInteiro())));
				values.put(DepositoChequeSQLiteHelper.COLUMN_VALOR_CENTAVOS,
					Integer.valueOf(cheque.getValor().getValorCentavos()));
			}
			
			values.put(DepositoChequeSQLiteHelper.COLUMN_DESCRICAO, cheque.getDescricao());
			
			if (cheque.getDataCaptura() != null) {
				values.put(DepositoChequeSQLiteHelper.COLUMN_DATA_CAPTURA,
						Long.valueOf(cheque.getDataCaptura().getTime()));
			}
			
			if (cheque.getDataEnvio() != null) {
				values.put(DepositoChequeSQLiteHelper.COLUMN_DATA_ENVIO,
						Long.valueOf(cheque.getDataEnvio().getTime()));
			}

			values.put(DepositoChequeSQLiteHelper.COLUMN_ESTADO, cheque.getEstado().toInt());
			
			values.put(DepositoChequeSQLiteHelper.COLUMN_ID_IMG_FRENTE,
					Long.valueOf(cheque.getIdImagemFrente()));
			values.put(DepositoChequeSQLiteHelper.COLUMN_ID_IMG_FRENTE_BIN,
					Long.valueOf(cheque.getIdImagemFrenteBin()));
			values.put(DepositoChequeSQLiteHelper.COLUMN_ID_IMG_VERSO,
					Long.valueOf(cheque.getIdImagemVerso()));
			values.put(DepositoChequeSQLiteHelper.COLUMN_ID_IMG_VERSO_BIN,
					Long.valueOf(cheque.getIdImagemVersoBin()));
			values.put(DepositoChequeSQLiteHelper.COLUMN_BYTES_IMG_PREVIEW,
					cheque.getBytesImagemPreview());
			
			open();
			updateCount = database.update(DepositoChequeSQLiteHelper.TABLE_CHEQUES,
				values, DepositoChequeSQLiteHelper.COLUMN_ID_CHEQUE + " = ?",
				new String[] { String.valueOf(cheque.getId()) });
			close();
		}
		return updateCount;
	}

	/**
	 * Marks a not-yet-sent cheque as sent with the given date; a missing cheque or one in any
	 * other state returns 0 without writing.
	 */
	public int moverParaHistorico(String cmc7, Date dataEnvio) {
		int updateCount = 0;
		
		ChequeVO cheque = getChequeByCmc7(cmc7);
		if (cheque != null && cheque.getEstado() == ChequeEstado.NAOENVIADO) {
			cheque.setDataEnvio(dataEnvio);
			cheque.setStatus(ChequeEstado.ENVIADO);
			updateCount = updateCheque(cheque);
		}

		return updateCount;
	}
	
	/**
	 * Returns a cheque in any state to NAOENVIADO with a null send date, and returns 0 when no
	 * cheque matches the CMC7.
	 */
	public int moverParaLista(String cmc7, Date dataEnvio) {
		int updateCount = 0;
		
		ChequeVO cheque = getChequeByCmc7(cmc7);
		if (cheque != null) {
			cheque.setDataEnvio(null);
			cheque.setStatus(ChequeEstado.NAOENVIADO);
			updateCount = updateCheque(cheque);
		}
		
		return updateCount;
	}
	
	
	/***********************************************************************
	 * Métodos privados
	 * *********************************************************************
	 */
	private void open() throws SQLException {
	    // Creates the tables on first use through the helper's onCreate, or rebuilds them through
	    // onUpgrade when the version changes.
	    database = dbHelper.getWritableDatabase();
	}

	private void close() {
	    // Closing the helper closes the database, so the database field must not be used again
	    // until the next open().
	    dbHelper.close();
	}

	/**
	 * Builds a ChequeVO from the cursor's current row using the fixed column positions; a null or
	 * empty cursor gives null.
	 */
	private ChequeVO cursorToChequeVO(Cursor cursor) {
		ChequeVO cheque = null;
		
		if (cursor != null && cursor.getCount() > 0) {
			cheque = new ChequeVO();

			cheque.setId(cursor.getLong(0));
			cheque.setCmc7OCR(new CMC7(cursor.getString(1)));
			cheque.setCmc7Usuario(new CMC7(cursor.getString(2)));
			cheque.setValor(new ChequeValor(cursor.getInt(3), cursor.getInt(4)));
			cheque.setDescricao(cursor.getString(5));
			// A stored time of zero or less leaves the date null instead of creating an epoch-zero
			// Date.
			if (cursor.getLong(6) > 0)
				cheque.setDataCaptura(new Date(cursor.getLong(6)));
			if (cursor.getLong(7) > 0)
				cheque.setDataEnvio(new Date(cursor.getLong(7)));
			// An estado integer that matches no constant yields a null state.
			cheque.setStatus(ChequeVO.intToChequeEstado(cursor.getInt(8)));
			cheque.setIdImagemFrente(cursor.getLong(9));
			cheque.setIdImagemFrenteBin(cursor.getLong(10));
			cheque.setIdImagemVerso(cursor.getLong(11));
			cheque.setIdImagemVersoBin(cursor.getLong(12));
			cheque.setBytesImagemPreview(cursor.getBlob(13));
		}		
		return cheque;
	}}
