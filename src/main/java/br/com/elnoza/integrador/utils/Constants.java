/*
 * Holds the app's shared literal values. These are byte arrays under the TRUSTCENTER heading,
 * web-service endpoints and keys, and numeric codes that tag user types, banners, services and
 * activity results. It also holds remote and local names for cached lists and the SQL text run
 * against the local database. Nothing here is computed, so every change is a change to the literal
 * itself, and SQL strings take their inputs through ? markers bound by callers.
 */
package br.com.elnoza.integrador.utils;

public class Constants {

	// TRUSTCENTER
	public static final byte[] PPSE_SELECT 	    = { 0x00, (byte) 0xa4, 0x04, 0x00, 0x0e, 0x32, 0x50, 0x41, 0x59, 0x2e, 0x53, 0x59, 0x53, 0x2e, 0x44, 0x44, 0x46, 0x30, 0x31 };
	/**
	 * Each array is a fixed byte sequence, and changing any single byte yields a different
	 * message.
	 */
	public static final byte[] PPSE_SELECT_RESP = { (byte) 0x6f, 0x23, (byte) 0x84, 0x0e, 0x32, 0x50, 0x41, 0x59, 0x2e, 0x53, 0x59, 0x53, 0x2e, 0x44, 0x44, 0x46, 0x30, 0x31, (byte) 0xa5, 0x11, (byte) 0xbf, 0x0c, 0x0e, 0x61, 0x0c, 0x4f, 0x07, (byte) 0xf0, 0x00, 0x00, 0x00, 0x03, 0x00, 0x02, (byte) 0x87, 0x01, 0x01, (byte) 0x90, 0x00 };
	public static final byte[] AID_SELECT 	    = { 0x00, (byte) 0xa4, 0x04, 0x00, 0x07, (byte) 0xf0, 0x00, 0x00, 0x00, 0x03, 0x00, 0x02 };
	public static final byte[] OK				= { (byte) 0x90, 0x00 };

	// DEFINICOES
	public static final String WS_INFOMONEY_URL 		= "https://webservices.infomoney.com.br/InfoMobile/Mobile.asmx";
	public static final String WS_INFOMONEY_NAMESPACE 	= "http://tempuri.org/";
	public static final String WS_KEY_APPNAME = "br.com.elnoza.redbird";
	public static final String WS_KEY = "YOUR_WS_KEY";

	// WS ECONOMIA
	public static final String WS_ECONOMIA_URL         = "/extratorvignette/webservice/extratorvignette.asmx";
	public static final String WS_ECONOMIA_NAMESPACE 	= "https://www.bank.example/";
	public static final int WS_ECONOMIA_TYPE_OBTERBOLETIM 				= 7000;
	public static final int WS_ECONOMIA_TYPE_OBTERCALENDARIO 			= 7001;
	public static final int WS_ECONOMIA_TYPE_OBTERCONJUNTURA 			= 7002;
	public static final int WS_ECONOMIA_TYPE_OBTERDESTAQUEEXPRESSO 		= 7003;
	public static final int WS_ECONOMIA_TYPE_OBTEREXPECTATIVASDEMERCADO = 7004;
	public static final int WS_ECONOMIA_TYPE_OBTERINFORMESEMANAL 		= 7005;
	public static final int WS_ECONOMIA_TYPE_OBTEROFERTASPUBLICAS 		= 7006;
	public static final int WS_ECONOMIA_TYPE_OBTERPROJECOESCURTO 		= 7007;
	public static final int WS_ECONOMIA_TYPE_OBTERPROJECOESFOCUS 		= 7008;
	public static final int WS_ECONOMIA_TYPE_OBTERPROJECOESLONGO 		= 7009;
	public static final int WS_ECONOMIA_TYPE_TODOS 						= 7010;

	// DEFINICOES
	public static final String UA_CHEQUEV2 = " BradChequeV2";
	public static final String UA_ATIVACAO = " BradV43";

	// ATENDIMENTO SUPER PRIME
	public static final int NOTIFICATION_ID_VIDEO_ATENDIMENTO = 8520;

	/**
	 * USE_* codes are not a sequence: they are 0, 1, 5, 44 and 45. TYPE_SEARCH_UF to
	 * TYPE_SEARCH_BAIRRO continue at 46 to 48.
	 */
	public static final int USE_GPS   = 0;
	public static final int USE_ALL   = 1;
	public static final int USE_CEP   = 5;
	public static final int USE_ID    = 44;
	public static final int USE_REGION = 45;

	public static final int MAPDIALOGTIME = 5000;

	public static final int SplashScreen_TIMEOUT = 2500;
	
	/**
	 * 304 is the HTTP Not Modified status, returned when a conditional request finds the cached
	 * copy still current.
	 */
	public static final int HTTP_NOTMODIFIED = 304;

	/**
	 * Each full URL below repeats this base as its own literal rather than concatenating it, so
	 * editing cacheBase alone does not change them.
	 */
	public static final String cacheBase =
		"https://www.mobilebank.example/smartphone/App/pList/Android/Integrador/Varejo/";
	public static final String cacheTelefonesURL =
		"https://www.mobilebank.example/smartphone/App/pList/Android/Integrador/Varejo/TelefonesUteis.plist";
	public static final String cacheBannerURL =
		"https://www.mobilebank.example/smartphone/App/pList/Android/Integrador/Varejo/banners.plist";
	public static final String cacheAppsURL =
		"https://www.mobilebank.example/smartphone/App/pList/Android/Integrador/Varejo/apps.plist";
	/**
	 * Local file names for the cached lists. The apps file is apps_android.plist here, while the
	 * remote file is apps.plist.
	 */
	public static final String cacheFileTelefones = "TelefonesUteis.plist";
	public static final String cacheFileBanner = "banners.plist";
	public static final String cacheFileApps = "apps_android.plist";

	// Tipo de USUARIO
	public static final int TYPE_AGENCIA 	= 2;
	public static final int TYPE_PRIME 	    = 3;
	public static final int TYPE_ATENDIMENTO = 4; // Atendimento != PRIME
	public static final int TYPE_COTACOES 	= 10;
	public static final int TYPE_INDICES 	= 11;
	public static final int TYPE_INDICADORES = 12;
	public static final int TYPE_MOEDAS 	= 13;
	
	public static final int TYPE_SEARCH_UF   = 46;
	public static final int TYPE_SEARCH_CIDADE = 47;
	public static final int TYPE_SEARCH_BAIRRO = 48;

	// TIPO DE GALERIARECENTES
	public static final int BANNER_URL			= 1;
	public static final int BANNER_APPS		    = 2;
	public static final int BANNER_OPEN_ACTIVITY = 3;
	public static final int BANNER_VIDEO		 = 4;
	public static final int MAP_ROUTE			= 6000;
	public static final int MAP_SHOWPIN          = 6100;	
	public static final int NEWS				 = 1000;
	
	// TIPOS DE SERVICO
	public static final int SERVICE_AUTOATENDIMENTO = 1;
	public static final int SERVICE_DESBLOQUEIO = 2;
	public static final int SERVICE_MAQBDN = 3;
	public static final int SERVICE_CHEQUE = 4;
	public static final int SERVICE_DRIVETHRU = 5;
	public static final int SERVICE_NIKKEL = 6;
	public static final int SERVICE_CAMBIO = 7;
	public static final int SERVICE_APL = 8;
	public static final int SERVICE_BIOMETRIA = 9;
	public static final int SERVICE_DEFICIENTES = 10;
	public static final int SERVICE_DEPOSITO = 11;
	public static final int SERVICE_SALACOES = 12;
	public static final int SERVICE_CONTACTLESS = 15;

	
	// FINALIZA TODAS AS ACTITIES...
	public static final int CLOSE_ALL = 666;
	
	public static final String PDF = " PDF";
	
	/**
	 * Request codes 8881 to 8883, distinct from each other and from ActivityBase's
	 * PERMISSIONS_REQUEST_RETURN of 99.
	 */
	public static final int REQUEST_CAMERA_PROFILE = 8881;
	public static final int REQUEST_GALLERY_PROFILE = 8882;
	public static final int REQUEST_GALLERY = 8883;

	
	//Queries
	public static final String SQLGetBairroFromCidade = "select c.* from cidade b, bairro c where b.id=? and c.cidade_id=b.id order by c.nome";	
	public static final String SQLGetCidadeFromUF = "select * from cidade where cidade.estado_id=? order by nome";

	/**
	 * Joins agencia with its estado, cidade and bairro rows and renames their id and name columns
	 * to e_id/e_name, c_id/c_name and b_id/b_name, so they do not clash with agencia's own
	 * columns. Because these are inner joins, an agencia without all three matches is left out.
	 * The single parameter is a city id here and a state id in the ByUF twin.
	 */
	public static final String SQLGetPrimeByCidade = "select a.*, b.id as e_id, b.nome as e_name, c.id as c_id, c.nome as c_name, d.id as b_id, d.nome as b_name " + 
												 "from agencia a, estado b, cidade c, bairro d " + 
												 "where b.id=a.estado_id and c.id=a.cidade_id and d.id=a.bairro_id " +
												 "and a.type='PRIME' and a.cidade_id=? order by a.cidade_id";
	public static final String SQLGetPrimeByUF = "select a.*, b.id as e_id, b.nome as e_name, c.id as c_id, c.nome as c_name, d.id as b_id, d.nome as b_name " +
												 "from agencia a, estado b, cidade c, bairro d " + 
												 "where b.id=a.estado_id and c.id=a.cidade_id and d.id=a.bairro_id " +
												 "and a.type='PRIME' and a.estado_id=? order by a.estado_id";

    /**
     * Same joins and aliases as the PRIME queries, filtered on a.type='AGENCIA' instead.
     */
    public static final String SQLGetAgenciaByCidade = "select a.*, b.id as e_id, b.nome as e_name, c.id as c_id, c.nome as c_name, d.id as b_id, d.nome as b_name " + 
												 "from agencia a, estado b, cidade c, bairro d " + 
												 "where b.id=a.estado_id and c.id=a.cidade_id and d.id=a.bairro_id " +
												 "and a.type='AGENCIA' and a.cidade_id=? order by a.cidade_id";

	/**
	 * Same joins and column aliases over the bdn table, with no type filter.
	 */
	public static final String SQLGetMaqsByCidade = "select a.*, b.id as e_id, b.nome as e_name, c.id as c_id, c.nome as c_name, d.id as b_id, d.nome as b_name " + 
			 "from bdn a, estado b, cidade c, bairro d " + 
			 "where b.id=a.estado_id and c.id=a.cidade_id and d.id=a.bairro_id " +			 
			 "and a.cidade_id=? order by a.cidade_id";	
	public static final String SQLGetMaqsByUF = "select a.*, b.id as e_id, b.nome as e_name, c.id as c_id, c.nome as c_name, d.id as b_id, d.nome as b_name " +
			 "from bdn a, estado b, cidade c, bairro d " + 
			 "where b.id=a.estado_id and c.id=a.cidade_id and d.id=a.bairro_id " +			
			 "and a.estado_id=? order by a.estado_id";	
	
	public static final String SQLGetAgenciaByUF = "select a.*, b.id as e_id, b.nome as e_name, c.id as c_id, c.nome as c_name, d.id as b_id, d.nome as b_name " +
												 "from agencia a, estado b, cidade c, bairro d " + 
												 "where b.id=a.estado_id and c.id=a.cidade_id and d.id=a.bairro_id " +
												 "and a.type='AGENCIA' and a.estado_id=? order by a.estado_id";	
	
	/**
	 * The one parameter is an agencia id. Each service linked to that agencia comes back with its
	 * name.
	 */
	public static final String SQLGetServicosAgencia = "select a.servico_id, a.agencia_id, b.name " +												  
												  "from servicos_agencia a, servicos b " +
												  "where a.agencia_id=? and b.id=a.servico_id";	
	
	/**
	 * The bairro queries read agencia alone, without joins. They pick rows by tipo_segmento ('1'
	 * for Prime, '3' for Agencia) or tipo_agencia ('2' for Maqs) instead of the type text used in
	 * the city and UF queries.
	 */
	public static final String SQLGetPrimeByBairro = "select * from agencia where tipo_segmento='1' and bairro_id=?";
    public static final String SQLGetAgenciaByBairro = "select * from agencia where tipo_segmento='3' and bairro_id=?";
	public static final String SQLGetMaqsByBairro = "select * from agencia where tipo_agencia='2' and bairro_id=?";
	/**
	 * diff is cep minus the bound value; rows below -25000 are dropped, and the rest are sorted
	 * ascending and cut to 20. With a bound value of 1000000, cep 990000 gives -10000 and is kept,
	 * while 970000 gives -30000 and is excluded.
	 */
	public static final String SQLGetPrimeByCEP = "select agencia.*, (agencia.cep - ?001) as diff from agencia where agencia.tipo_segmento='1' and diff >= -25000 ORDER BY diff LIMIT 20";

	/**
	 * Same diff filter and limit as SQLGetPrimeByCEP, but with tipo_segmento '3'. The next query
	 * uses tipo_agencia '2' instead.
	 */
	public static final String SQLGetAgenciasByCEP = "select agencia.*, (agencia.cep - ?001) as diff from agencia where agencia.tipo_segmento='3' and diff >= -25000 ORDER BY diff LIMIT 20";
    public static final String SQLGetAutoAtendimentoByCEP = "select agencia.*, (agencia.cep - ?001) as diff from agencia where agencia.tipo_agencia='2' and diff >= -25000 ORDER BY diff LIMIT 20";

	/**
	 * SQLGetPrime and SQLGetAgenciasSequence1 require tipo_agencia '1' plus a segment. The All
	 * variants filter on segment only and sort by agencia_numero.
	 */
	public static final String SQLGetPrime = "select * from agencia where tipo_agencia='1' and tipo_segmento='1'";
	public static final String SQLGetAllPrime = "select * from agencia where tipo_segmento='1' order by agencia_numero";
	public static final String SQLGetAllAgenciasSequence1 = "select * from agencia where tipo_segmento='3' order by agencia_numero";
	public static final String SQLGetAgenciaById = "select * from agencia where tipo_agencia=1 and agencia_numero='?' order by agencia_numero";
	public static final String SQLGetAgenciasSequence1 = "select * from agencia where tipo_agencia='1' and tipo_segmento='3'";
	public static final String SQLGetPrimeById = "select * from agencia where tipo_agencia=1 and tipo_segmento=1 and agencia_numero='?' order by agencia_numero";
	public static final String SQLGetMaqsSequence1 = "select * from agencia where tipo_agencia='2'";
	public static final String SQLGetMaqsById = "select * from agencia where tipo_agencia=2 and id=? order by agencia_numero";
	/**
	 * id is the primary key, and grupo, descricao, valor and datahora must be supplied. frequencia
	 * and observacoes default to teste, while meses and semanas default to 0.
	 */
	public static final String SQLCREATETABLELembretes = "CREATE TABLE lembretes (\"id\" INTEGER PRIMARY KEY  NOT NULL , \"grupo\" INTEGER NOT NULL , \"descricao\" TEXT NOT NULL , \"valor\" TEXT NOT NULL , \"frequencia\" TEXT DEFAULT \"teste\", "
			+ "\"datahora\" INTEGER NOT NULL , \"meses\" INTEGER DEFAULT 0, \"semanas\" INTEGER DEFAULT 0, \"observacoes\" TEXT DEFAULT \"teste\")";
	/**
	 * IF EXISTS lets the drop run even when the table is absent, so drop-then-create also works on
	 * a fresh database.
	 */
	public static final String SQLDROPTABLELembretes = "DROP TABLE IF EXISTS lembretes";
	/**
	 * id autoincrements, and every other column is NOT NULL, so an insert must supply all five.
	 */
	public static final String SQLCREATETABLEFavoritos = "CREATE TABLE favoritos(id integer primary key autoincrement, arquivo string not null, datapub string not null, "
			+ "titulo string not null, descricao string not null, tipo int not null)";
	public static final String SQLDROPTableFavoritos = "DROP TABLE IF EXISTS favoritos";
	public static final String SQLGetFavoritoAll = "select * from favoritos order by id";
	public static final String SQLGetFavoritoById = "select * from favoritos where id=?" ;
	public static final String SQLGetFavoritoByNome = "select * from favoritos where arquivo ='?'" ;
	/**
	 * tipo is matched without quotes, so the bound value is compared as a number against the int
	 * column.
	 */
	public static final String SQLGetFavoritoByType = "select * from favoritos where tipo = ?" ;
	/**
	 * No id or key column is declared, and SQLGetConfigsFoneFacil returns every stored row.
	 */
	public static final String SQLCREATETABLEFoneFacil = "CREATE TABLE fonefacil(prefixCapitais string not null, prefixDemais string not null, prefixExterior string not null, "
			+ "qtdPausesCapitais int not null, qtdPausesDemais int not null, qtdPausesExterior int not null)";
	public static final String SQLDROPTABLEFoneFacil = "DROP TABLE IF EXISTS fonefacil";
	public static final String SQLGetConfigsFoneFacil = "select * from fonefacil";

}
