/*
 * Defines the table, column and index names shared with the data source and creates the SQLite
 * schema: a cheques table, an images table holding raw bytes, and an index on state and capture
 * date. Cheque rows point to image rows only through the four integer id columns; no foreign keys
 * link the tables. Any version change drops both tables and recreates them empty.
 */
package br.com.elnoza.integrador.account.access.depositocheque.dados;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DepositoChequeSQLiteHelper extends SQLiteOpenHelper {

	public static final String TABLE_IMAGENS 			= "imagens";
	public static final String COLUMN_ID_IMAGEM 		= "id_imagem";
	public static final String COLUMN_BYTES				= "bytes";
	
	public static final String TABLE_CHEQUES			= "cheques";
	/**
	 * Covers the state filter together with the capture-date ordering used when listing cheques.
	 */
	public static final String INDEX_ESTADO_DATA		= "index_estado_data";
	public static final String COLUMN_ID_CHEQUE			= "id_cheque";
	public static final String COLUMN_CMC7OCR			= "cmc7_ocr";
	public static final String COLUMN_CMC7USUARIO		= "cmc7_usuario";
	public static final String COLUMN_VALOR_INTEIRO		= "valor_inteiro";
	public static final String COLUMN_VALOR_CENTAVOS	= "valor_centavos";
	public static final String COLUMN_DESCRICAO			= "descricao";
	public static final String COLUMN_DATA_CAPTURA		= "data_captura";
	public static final String COLUMN_DATA_ENVIO		= "data_envio";
	public static final String COLUMN_ESTADO			= "estado";
	public static final String COLUMN_ID_IMG_FRENTE		= "id_img_frente";
    public static final String COLUMN_ID_IMG_FRENTE_BIN	= "id_img_frente_bin";
    public static final String COLUMN_ID_IMG_VERSO 		= "id_img_verso";
    public static final String COLUMN_ID_IMG_VERSO_BIN	= "id_img_verso_bin";
    public static final String COLUMN_BYTES_IMG_PREVIEW = "bytes_img_preview";
    
    private static final String DATABASE_NAME 			= "cheques.db";
    /**
     * Raising this number makes onUpgrade run on existing installs, which deletes every stored
     * cheque and image.
     */
    private static final int 	DATABASE_VERSION 		= 1;

    /**
     * cmc7_usuario is UNIQUE, so inserting a second cheque with the same user-entered CMC7 fails,
     * while rows with a null value do not conflict with each other in SQLite. The date columns
     * hold epoch milliseconds written as longs.
     */
    private static final String CREATE_TABLE_CHEQUES = "CREATE TABLE "
        + TABLE_CHEQUES + "(" + COLUMN_ID_CHEQUE + " INTEGER PRIMARY KEY AUTOINCREMENT, "
        + COLUMN_CMC7OCR + " TEXT, "
        + COLUMN_CMC7USUARIO + " TEXT UNIQUE, "
        + COLUMN_VALOR_INTEIRO + " INTEGER, "
        + COLUMN_VALOR_CENTAVOS + " INTEGER, "
        + COLUMN_DESCRICAO + " TEXT, "
        + COLUMN_DATA_CAPTURA + " REAL, "
        + COLUMN_DATA_ENVIO + " REAL, "
        + COLUMN_ESTADO + " INTEGER,"
        + COLUMN_ID_IMG_FRENTE + " INTEGER, "
        + COLUMN_ID_IMG_FRENTE_BIN + " INTEGER, "
        + COLUMN_ID_IMG_VERSO + " INTEGER, "
        + COLUMN_ID_IMG_VERSO_BIN + " INTEGER, "
        + COLUMN_BYTES_IMG_PREVIEW + " BLOB);";

    private static final String CREATE_TABLE_IMAGENS = "CREATE TABLE "
    		+ TABLE_IMAGENS + "(" + COLUMN_ID_IMAGEM + " INTEGER PRIMARY KEY AUTOINCREMENT, "
    		+ COLUMN_BYTES + " BLOB);";

    /**
     * IF NOT EXISTS means running this statement again does not fail when the index is already
     * present.
     */
    private static final String CREATE_INDEX = "CREATE INDEX IF NOT EXISTS " + INDEX_ESTADO_DATA + " ON "
    		+ TABLE_CHEQUES + " (" + COLUMN_ESTADO + ", " + COLUMN_DATA_CAPTURA + ");";
	
	public DepositoChequeSQLiteHelper(Context context) {
	    super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
	    database.execSQL(CREATE_TABLE_CHEQUES);
	    database.execSQL(CREATE_TABLE_IMAGENS);
	    database.execSQL(CREATE_INDEX);	    
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHEQUES);
	    db.execSQL("DROP TABLE IF EXISTS " + TABLE_IMAGENS);
	    onCreate(db);
	}

}
