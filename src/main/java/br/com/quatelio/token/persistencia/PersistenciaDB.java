package br.com.quatelio.token.persistencia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import br.com.quatelio.token.Configuracao;
import br.com.quatelio.token.Perfil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import sec.EaxEnvelope;
import unnamed.FullConfiguracao;
import unnamed.LightConfiguracao;
import unnamed.SecureRandomUtil;

/**
 * Salva o perfil em um banco local.
 */
public class PersistenciaDB implements Persistencia {
	private static final int DB_VERSION = 2;

	private static final String DB_NAME = "token.db";

	private static final String TABLE_NAME = "perfis";

	private static final String COLUMN_NOME = "nome";
	private static final String COLUMN_DATA = "data";

	/**
	 * Sql para criar a tabela de perfis.
	 */
	private static final String CREATE_TABLE_SQL = "create table "
			+ TABLE_NAME + "( _id integer primary key autoincrement, "
			+ COLUMN_NOME + " text not null, " + COLUMN_DATA
			+ " blob not null);";

	private DatabaseHelper2 dbHelper;

	private boolean upgraded = false;

	/**
	 * Opening the database here runs onCreate or onUpgrade at once, so upgraded() reflects a
	 * version change before the first carregar.
	 */
	public PersistenciaDB(final Context context) {
		dbHelper = new DatabaseHelper2(context);
		// Abre e fecha o banco no construtor.
		dbHelper.getReadableDatabase().close();
	}

	/**
	 * A null or blank suffix becomes "_NEW"; any other suffix is trimmed and appended, e.g. " x "
	 * gives "token.dbx".
	 */
	public PersistenciaDB(final Context context, final String sufixo) {
		final String sufixoVerificado = (sufixo == null) ? "_NEW"
				: sufixo.trim().isEmpty() ? "_NEW" : sufixo.trim();
		dbHelper = new DatabaseHelper2(context, DB_NAME + sufixoVerificado);
		// Abre e fecha o banco no construtor.
		dbHelper.getReadableDatabase().close();
	}

	/**
	 * Shared by salvar and renomear. A profile with an idPersistencia updates that row, both name
	 * and data; without one a new row is inserted.
	 */
	private SaveResult saveProfile(final Perfil perfil, final String nomePerfil, final byte[] chaveDados) {
		boolean success = true;

		// Obtem os dados da configuracao do perfil.
		final byte[] configuracaoEmBytes = perfil.getConfiguracao().byteData();

		// Encripta os dados.
		final byte[] chave = new byte[16];
		// The first 16 bytes of chaveDados become the envelope key, so chaveDados must be at least
		// 16 bytes long.
		System.arraycopy(chaveDados, 0, chave, 0, 16);
		// The output is 128 bytes longer than the input. carregar subtracts the same 128, so both
		// sizes must change together.
		final byte[] configuracaoCriptografada = new byte[configuracaoEmBytes.length + 128];
		EaxEnvelope.sealMessage(configuracaoEmBytes,
				configuracaoCriptografada, chave, SecureRandomUtil.randomBytes(96),
				SecureRandomUtil.randomBytes(16));

		// Cria os valores para a insercao/atualizacao.
		final ContentValues values = new ContentValues();
		values.put(COLUMN_NOME, nomePerfil);
		values.put(COLUMN_DATA, configuracaoCriptografada);

		// Verifica se deve inserir ou atualizar.
		Long idPersistencia = perfil.getIdPersistencia();
		// A non-null id selects update; a null id selects insert.
		final boolean atualizar = idPersistencia != null;

		// Abre e salva o perfil.
		final SQLiteDatabase db = dbHelper.getWritableDatabase();

		db.beginTransaction();
		try {
			if (atualizar) {
				final int rowsUpdated = db.update(TABLE_NAME, values, "_id=?", new String[]
						{ idPersistencia.toString() });
				// If no row has this id, the transaction still commits and success is false.
				if (rowsUpdated != 1) {
					success = false;
				}
			} else {
				// insert returns -1 on failure, and that value comes back as the id with success
				// false.
				idPersistencia = new Long(db.insert(TABLE_NAME, null, values));
				if (idPersistencia < 0) {
					success = false;
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}

		return new SaveResult(idPersistencia, success);
	}

	/**
	 * Removes only the default file, not a database created with a suffix.
	 */
	public static boolean deleteDatabase(final Context context) {
		return context.deleteDatabase(DB_NAME);
	}

	@Override
	public LoadResult carregar(final Perfil perfil, final byte[] chaveDados) throws IOException {
		Long idPersistencia = null;

		final SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Every row with the profile name is read. The id of the last row wins, and data keeps the
		// last configuration that decrypted.
		final Cursor c = db.query(TABLE_NAME, new String[]
				{ COLUMN_DATA, "_id" }, COLUMN_NOME + "=?", new String[]
				{ perfil.getNome() }, null, null, null);
		Configuracao data = null;
		try {
		while (c.moveToNext()) {
			final byte[] dadosEncriptados = c.getBlob(0);
			// A null blob ends the scan early, leaving the id of the previous row.
			if (dadosEncriptados == null) {
				break;
			}
			// Descriptografa.
			final byte[] chave = new byte[16];
			System.arraycopy(chaveDados, 0, chave, 0, 16);
			final byte[] dadosDescriptografado = new byte[dadosEncriptados.length - 128];
			if (EaxEnvelope.open(dadosEncriptados, dadosDescriptografado,
					chave)) {
				// After a schema version change the bytes are read as FullConfiguracao, otherwise
				// as LightConfiguracao.
				data = upgraded ? new FullConfiguracao(dadosDescriptografado) : new LightConfiguracao(dadosDescriptografado, false);
			}
			idPersistencia = c.getLong(1);
		}
		} finally {
			c.close();
			db.close();
		}

		// Both fields are null when no row matched.
		return new LoadResult(idPersistencia, data);
	}

	@Override
	public boolean del(final Perfil perfil) {
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Deletes every row with that name; returns true if at least one was removed.
		final int rowsDeleted = db.delete(TABLE_NAME, COLUMN_NOME + "=?", new String[]
				{ perfil.getNome() });
		db.close();
		return rowsDeleted > 0;
	}

	@Override
	public String[] perfis() {
		// Lista os nomes dos perfis no banco.
		final SQLiteDatabase db = dbHelper.getReadableDatabase();
		final Cursor c = db.query(TABLE_NAME, new String[]
				{ COLUMN_NOME }, null, null, null, null, null);
		final List<String> perfis = new ArrayList<String>();
		while (c.moveToNext()) {
			perfis.add(c.getString(0));
		}
		c.close();
		db.close();

		return perfis.toArray(new String[perfis.size()]);
	}

	@Override
	public boolean renomear(final Perfil perfil, final String novoNome, final byte[] chaveDados) {
		// Salva o perfil.
		return saveProfile(perfil, novoNome, chaveDados).success;
	}

	@Override
	public void resetUpgrade() {
		upgraded = false;
	}

	@Override
	public SaveResult salvar(final Perfil perfil, final byte[] chaveDados) {
		// Salva a confguracao
		return saveProfile(perfil, perfil.getNome(), chaveDados);
	}

	@Override
	public boolean upgraded() {
		return upgraded;
	}

	/**
	 * A classe DatabaseHelper2 é utilizada para criar a tabela de perfis.
	 */
	final class DatabaseHelper2 extends SQLiteOpenHelper {

		/**
		 *Construtor default.
		 * @param context contexto da aplicacao.
		 */
		public DatabaseHelper2(final Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		/**
		 * Construtor especial.
		 * @param context contexto da aplicacao.
		 * @param dbName nome do banco.
		 */
		public DatabaseHelper2(final Context context, final String dbName) {
			super(context, dbName, null, DB_VERSION);
		}

		/**
		 * Chamado para criar a tabela de perfis. Caso a criacao falhar, a
		 * transacao nao e validada e ocorrera um problema de acesso ao banco de
		 * tokens.
		 */
		@Override
		public final void onCreate(final SQLiteDatabase db) {
			db.beginTransaction();
			try {
				db.execSQL(CREATE_TABLE_SQL);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

		/**
		 * Chamado se a versao do banco for alterada. Marca que houve upgrade.
		 */
		@Override
		public final void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
			// Only sets the flag and leaves the table as is. carregar uses the flag to pick the
			// configuration type, and it stays set until resetUpgrade.
			upgraded = true;
		}
	}
}
