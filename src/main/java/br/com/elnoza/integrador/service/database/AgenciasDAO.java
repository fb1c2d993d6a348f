/*
 * Builds SQL over the local agencia table and turns the rows into Agencia lists. The SearchType
 * given at construction picks one of six query families, and the AgencyType picks one of five row
 * filters inside it, so there are thirty templates. getAgencyList dispatches to a getBy method.
 * That method fills #EXTRA where the template has one, and getList substitutes the current device
 * coordinates before passing the query to the inherited fillList. Each row is mapped by fill,
 * which also computes a Haversine distance for nearby searches only. The search is fixed per
 * instance, so a different query needs a new DAO.
 */
package br.com.elnoza.integrador.service.database;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;

import br.com.elnoza.integrador.IntegradorApplication;
import br.com.elnoza.integrador.service.obj.Agencia;
import br.com.elnoza.integrador.service.obj.Haversine;

import java.util.Collections;
import java.util.List;

public class AgenciasDAO extends RedeAtendimentoDAO<Agencia> {

    /**
     * Row cap for every family except BY_ALL.
     */
    private static final int MIN_LIMIT = 30;
    /**
     * Row cap for the BY_ALL family only.
     */
    private static final int MAX_LIMIT = 200;

    /**
     * Every template orders by abs(lat delta) + abs(lon delta) in degrees, a cheap sum the
     * database can compute. For a device at -23.5, -46.6, a row at -23.4, -46.8 scores 0.1 + 0.2 =
     * 0.3. The parentheses keep a substituted negative coordinate a single operand. The NEAR
     * agency and prime filters also require tipo_agencia '1', which the other families do not.
     */
    private static final String SQL_NEAR_AGENCY = "SELECT * FROM agencia WHERE tipo_agencia = '1' AND tipo_segmento = '3' ORDER BY abs(latitude - (#LATITUDE)) + abs(longitude - (#LONGITUDE)) LIMIT " + MIN_LIMIT;
    private static final String SQL_NEAR_PRIME = "SELECT * FROM agencia WHERE tipo_agencia = '1' AND tipo_segmento = '1' ORDER BY abs(latitude - (#LATITUDE)) + abs(longitude - (#LONGITUDE)) LIMIT " + MIN_LIMIT;
    private static final String SQL_NEAR_SELF = "SELECT * FROM agencia WHERE tipo_agencia = '2' ORDER BY abs(latitude - (#LATITUDE)) + abs(longitude - (#LONGITUDE)) LIMIT " + MIN_LIMIT;
    private static final String SQL_NEAR_24 = "SELECT * FROM agencia WHERE tipo_agencia = '6' ORDER BY abs(latitude - (#LATITUDE)) + abs(longitude - (#LONGITUDE)) LIMIT " + MIN_LIMIT;
    private static final String SQL_NEAR_EXPRESSO = "SELECT * FROM agencia WHERE tipo_agencia = '3' ORDER BY abs(latitude - (#LATITUDE)) + abs(longitude - (#LONGITUDE)) LIMIT " + MIN_LIMIT;

    /**
     * #EXTRA is replaced by quotedExtra(), so the city id is compared as a quoted literal.
     */
    private static final String SQL_CITY_AGENCY = "SELECT * FROM agencia WHERE tipo_segmento = '3' AND cidade_id = #EXTRA ORDER BY abs(latitude - (#LATITUDE)) + abs(longitude - (#LONGITUDE)) LIMIT " + MIN_LIMIT;
    private static final String SQL_CITY_PRIME = "SELECT * FROM agencia WHERE tipo_segmento = '1' AND cidade_id = #EXTRA ORDER BY abs(latitude - (#LATITUDE)) + abs(longitude - (#LONGITUDE)) LIMIT " + MIN_LIMIT;
    private static final String SQL_CITY_SELF = "SELECT * FROM agencia WHERE tipo_agencia = '2' AND cidade_id = #EXTRA ORDER BY abs(latitude - (#LATITUDE)) + abs(longitude - (#LONGITUDE)) LIMIT " + MIN_LIMIT;
    private static final String SQL_CITY_24 = "SELECT * FROM agencia WHERE tipo_agencia = '6' AND cidade_id = #EXTRA ORDER BY abs(latitude - (#LATITUDE)) + abs(longitude - (#LONGITUDE)) LIMIT " + MIN_LIMIT;
    private static final String SQL_CITY_EXPRESSO = "SELECT * FROM agencia WHERE tipo_agencia = '3' AND cidade_id = #EXTRA ORDER BY abs(latitude - (#LATITUDE)) + abs(longitude - (#LONGITUDE)) LIMIT " + MIN_LIMIT;

    /**
     * The same ordering as the nearby family, but with the larger MAX_LIMIT cap.
     */
    private static final String SQL_ALL_AGENCY = "SELECT * FROM agencia WHERE tipo_segmento = '3' ORDER BY abs(latitude - (#LATITUDE)) + abs(longitude - (#LONGITUDE)) LIMIT " + MAX_LIMIT;
    private static final String SQL_ALL_PRIME = "SELECT * FROM agencia WHERE tipo_segmento = '1' ORDER BY abs(latitude - (#LATITUDE)) + abs(longitude - (#LONGITUDE)) LIMIT " + MAX_LIMIT;
    private static final String SQL_ALL_SELF = "SELECT * FROM agencia WHERE tipo_agencia = '2' ORDER BY abs(latitude - (#LATITUDE)) + abs(longitude - (#LONGITUDE)) LIMIT " + MAX_LIMIT;
    private static final String SQL_ALL_24 = "SELECT * FROM agencia WHERE tipo_agencia = '6' ORDER BY abs(latitude - (#LATITUDE)) + abs(longitude - (#LONGITUDE)) LIMIT " + MAX_LIMIT;
    private static final String SQL_ALL_EXPRESSO = "SELECT * FROM agencia WHERE tipo_agencia = '3' ORDER BY abs(latitude - (#LATITUDE)) + abs(longitude - (#LONGITUDE)) LIMIT " + MAX_LIMIT;

    /**
     * diff is the row cep minus the searched cep. With a search of '01310100', a row at 01305000
     * gives -5100 and is kept, while 01280000 gives -30100 and is dropped. Ascending diff puts the
     * lowest accepted ceps first, and coordinate distance breaks ties. The extra diff column is
     * ignored by fill.
     */
    private static final String SQL_ZIPCODE_AGENCY = "SELECT agencia.*, (agencia.cep - #EXTRA) AS diff FROM agencia WHERE agencia.tipo_segmento = '3' AND diff >= -25000 ORDER BY diff, abs(latitude - (#LATITUDE)) + abs(longitude - (#LONGITUDE)) LIMIT " + MIN_LIMIT;
    private static final String SQL_ZIPCODE_PRIME = "SELECT agencia.*, (agencia.cep - #EXTRA) AS diff FROM agencia WHERE agencia.tipo_segmento = '1' AND diff >= -25000 ORDER BY diff, abs(latitude - (#LATITUDE)) + abs(longitude - (#LONGITUDE)) LIMIT " + MIN_LIMIT;
    private static final String SQL_ZIPCODE_SELF = "SELECT agencia.*, (agencia.cep - #EXTRA) AS diff FROM agencia WHERE agencia.tipo_agencia = '2' AND diff >= -25000 ORDER BY diff, abs(latitude - (#LATITUDE)) + abs(longitude - (#LONGITUDE)) LIMIT " + MIN_LIMIT;
    private static final String SQL_ZIPCODE_24 = "SELECT agencia.*, (agencia.cep - #EXTRA) AS diff FROM agencia WHERE agencia.tipo_agencia = '6' AND diff >= -25000 ORDER BY diff, abs(latitude - (#LATITUDE)) + abs(longitude - (#LONGITUDE)) LIMIT " + MIN_LIMIT;
    private static final String SQL_ZIPCODE_EXPRESSO = "SELECT agencia.*, (agencia.cep - #EXTRA) AS diff FROM agencia WHERE agencia.tipo_agencia = '3' AND diff >= -25000 ORDER BY diff, abs(latitude - (#LATITUDE)) + abs(longitude - (#LONGITUDE)) LIMIT " + MIN_LIMIT;

    /**
     * The same shape as the city family, filtered on bairro_id instead of cidade_id.
     */
    private static final String SQL_NEIGBOORHOOD_AGENCY = "SELECT * FROM agencia WHERE tipo_segmento = '3' AND bairro_id = #EXTRA ORDER BY abs(latitude - (#LATITUDE)) + abs(longitude - (#LONGITUDE)) LIMIT " + MIN_LIMIT;
    private static final String SQL_NEIGBOORHOOD_PRIME = "SELECT * FROM agencia WHERE tipo_segmento = '1' AND bairro_id = #EXTRA ORDER BY abs(latitude - (#LATITUDE)) + abs(longitude - (#LONGITUDE)) LIMIT " + MIN_LIMIT;
    private static final String SQL_NEIGBOORHOOD_SELF = "SELECT * FROM agencia WHERE tipo_agencia = '2' AND bairro_id = #EXTRA ORDER BY abs(latitude - (#LATITUDE)) + abs(longitude - (#LONGITUDE)) LIMIT " + MIN_LIMIT;
    private static final String SQL_NEIGBOORHOOD_24 = "SELECT * FROM agencia WHERE tipo_agencia = '6' AND bairro_id = #EXTRA ORDER BY abs(latitude - (#LATITUDE)) + abs(longitude - (#LONGITUDE)) LIMIT " + MIN_LIMIT;
    private static final String SQL_NEIGBOORHOOD_EXPRESSO = "SELECT * FROM agencia WHERE tipo_agencia = '3' AND bairro_id = #EXTRA ORDER BY abs(latitude - (#LATITUDE)) + abs(longitude - (#LONGITUDE)) LIMIT " + MIN_LIMIT;

    /**
     * A substring match on agency_numero: a search of "12" matches both "0120" and "1234". Results
     * are sorted by number before distance. #EXTRA here is only quote-escaped, because the
     * template already supplies the surrounding quotes.
     */
    private static final String SQL_ID_AGENCY = "SELECT * FROM agencia WHERE tipo_segmento = 3 AND agencia_numero LIKE '%#EXTRA%' ORDER BY agencia_numero, abs(latitude - (#LATITUDE)) + abs(longitude - (#LONGITUDE)) LIMIT " + MIN_LIMIT;
    private static final String SQL_ID_PRIME = "SELECT * FROM agencia WHERE tipo_segmento = 1 AND agencia_numero LIKE '%#EXTRA%' ORDER BY agencia_numero, abs(latitude - (#LATITUDE)) + abs(longitude - (#LONGITUDE))  LIMIT " + MIN_LIMIT;
    private static final String SQL_ID_SELF = "SELECT * FROM agencia WHERE tipo_agencia = '2' AND agencia_numero LIKE '%#EXTRA%' ORDER BY agencia_numero, abs(latitude - (#LATITUDE)) + abs(longitude - (#LONGITUDE)) LIMIT " + MIN_LIMIT;
    private static final String SQL_ID_24 = "SELECT * FROM agencia WHERE tipo_agencia = '6' AND agencia_numero LIKE '%#EXTRA%' ORDER BY agencia_numero, abs(latitude - (#LATITUDE)) + abs(longitude - (#LONGITUDE)) LIMIT " + MIN_LIMIT;
    private static final String SQL_ID_EXPRESSO = "SELECT * FROM agencia WHERE tipo_agencia = '3' AND agencia_numero LIKE '%#EXTRA%' ORDER BY agencia_numero, abs(latitude - (#LATITUDE)) + abs(longitude - (#LONGITUDE)) LIMIT " + MIN_LIMIT;

    /**
     * Both selectors are set only in the constructors and decide which template getAgencyList
     * runs.
     */
    private AgencyType currentAgencyType;
    private SearchType currentSearchType;

    /**
     * Search value for the city, zipcode, neighbourhood and code families. It stays null with the
     * three-argument constructor, so those families then fail in escapedExtra.
     */
    private String extra;

    /**
     * Chooses the row filter. TYPE_AGENCIA and TYPE_PRIME filter on tipo_segmento, and the rest on
     * tipo_agencia.
     */
    public enum AgencyType {
        TYPE_AGENCIA,
        TYPE_PRIME,
        TYPE_ATENDIMENTO,
        TYPE_24HORAS,
        TYPE_EXPRESSO
    }

    /**
     * Chooses the query family. BY_NEAR is also the only mode where fill computes distances and
     * getList sorts.
     */
    public enum SearchType {
        BY_NEAR,
        BY_CITY,
        BY_ALL,
        BY_NEIGBOORHOOD,
        BY_CEP,
        BY_CODE
    }

    /**
     * Use for BY_NEAR and BY_ALL, whose templates have no #EXTRA.
     */
    public AgenciasDAO(Context context, AgencyType agencyType, SearchType searchType) {
        super(context);
        currentAgencyType = agencyType;
        currentSearchType = searchType;
    }

    /**
     * Needed for BY_CITY, BY_CEP, BY_NEIGBOORHOOD and BY_CODE, which all read extra.
     */
    public AgenciasDAO(Context context, AgencyType agencyType, SearchType searchType, String extra) {
        super(context);
        currentAgencyType = agencyType;
        currentSearchType = searchType;
        this.extra = extra;
    }

    /**
     * Get the generic formated cursor list based on the
     * current agency and search type.
     *
     * @return List of agencies formated
     */
    public List<Agencia> getAgencyList() {
        // Each case delegates to a method that switches again on currentAgencyType, so both enums
        // together select exactly one template.
        switch (currentSearchType) {
            case BY_NEAR:
                return getByNear();
            case BY_CITY:
                return getByCity();
            case BY_CEP:
                return getByZipcode();
            case BY_CODE:
                return getById();
            case BY_NEIGBOORHOOD:
                return getByNeighboorhood();
            case BY_ALL:
                return getAll();
            // Falls back to the inherited list without running any query.
            default:
                return list;
        }
    }

    /**
     * The widest search: no city or code filter, up to MAX_LIMIT rows by coordinate distance.
     */
    private List<Agencia> getAll() {
        switch (currentAgencyType) {
            case TYPE_AGENCIA:
                return getList(SQL_ALL_AGENCY);
            case TYPE_PRIME:
                return getList(SQL_ALL_PRIME);
            case TYPE_ATENDIMENTO:
                return getList(SQL_ALL_SELF);
            case TYPE_24HORAS:
                return getList(SQL_ALL_24);
            case TYPE_EXPRESSO:
                return getList(SQL_ALL_EXPRESSO);
            default:
                return list;
        }
    }

    /**
     * Only these results get real distances and a sort afterwards in getList.
     */
    private List<Agencia> getByNear() {
        switch (currentAgencyType) {
            case TYPE_AGENCIA:
                return getList(SQL_NEAR_AGENCY);
            case TYPE_PRIME:
                return getList(SQL_NEAR_PRIME);
            case TYPE_ATENDIMENTO:
                return getList(SQL_NEAR_SELF);
            case TYPE_24HORAS:
                return getList(SQL_NEAR_24);
            case TYPE_EXPRESSO:
                return getList(SQL_NEAR_EXPRESSO);
            default:
                return list;
        }
    }

    /**
     * Each case substitutes the quoted city id before getList adds coordinates, so #EXTRA is
     * replaced before the coordinate placeholders.
     */
    private List<Agencia> getByCity() {
        switch (currentAgencyType) {
            case TYPE_AGENCIA:
                return getList(SQL_CITY_AGENCY.replace("#EXTRA", quotedExtra()));
            case TYPE_PRIME:
                return getList(SQL_CITY_PRIME.replace("#EXTRA", quotedExtra()));
            case TYPE_ATENDIMENTO:
                return getList(SQL_CITY_SELF.replace("#EXTRA", quotedExtra()));
            case TYPE_24HORAS:
                return getList(SQL_CITY_24.replace("#EXTRA", quotedExtra()));
            case TYPE_EXPRESSO:
                return getList(SQL_CITY_EXPRESSO.replace("#EXTRA", quotedExtra()));
            default:
                return list;
        }
    }

    /**
     * The zipcode templates subtract the quoted value from cep, so extra should hold only the
     * numeric cep.
     */
    private List<Agencia> getByZipcode() {
        switch (currentAgencyType) {
            case TYPE_AGENCIA:
                return getList(SQL_ZIPCODE_AGENCY.replace("#EXTRA", quotedExtra()));
            case TYPE_PRIME:
                return getList(SQL_ZIPCODE_PRIME.replace("#EXTRA", quotedExtra()));
            case TYPE_ATENDIMENTO:
                return getList(SQL_ZIPCODE_SELF.replace("#EXTRA", quotedExtra()));
            case TYPE_24HORAS:
                return getList(SQL_ZIPCODE_24.replace("#EXTRA", quotedExtra()));
            case TYPE_EXPRESSO:
                return getList(SQL_ZIPCODE_EXPRESSO.replace("#EXTRA", quotedExtra()));
            default:
                return list;
        }
    }

    /**
     * Uses the unquoted escape, because the LIKE pattern in these templates is already inside
     * quotes.
     */
    private List<Agencia> getById() {
        switch (currentAgencyType) {
            case TYPE_AGENCIA:
                return getList(SQL_ID_AGENCY.replace("#EXTRA", escapedExtra()));
            case TYPE_PRIME:
                return getList(SQL_ID_PRIME.replace("#EXTRA", escapedExtra()));
            case TYPE_ATENDIMENTO:
                return getList(SQL_ID_SELF.replace("#EXTRA", escapedExtra()));
            case TYPE_24HORAS:
                return getList(SQL_ID_24.replace("#EXTRA", escapedExtra()));
            case TYPE_EXPRESSO:
                return getList(SQL_ID_EXPRESSO.replace("#EXTRA", escapedExtra()));
            default:
                return list;
        }
    }

    // Doubles single quotes so the search text stays inside the quoted LIKE pattern.
    private String escapedExtra() {
        // For example, "d'ouro" becomes "d''ouro". Throws if extra is null.
        return extra.replace("'", "''");
    }

    // Wraps the search value in a quoted SQL literal for the city, zipcode and neighbourhood filters.
    private String quotedExtra() {
        return "'" + escapedExtra() + "'";
    }

    /**
     * The same substitution pattern as getByCity, against bairro_id.
     */
    private List<Agencia> getByNeighboorhood() {
        switch (currentAgencyType) {
            case TYPE_AGENCIA:
                return getList(SQL_NEIGBOORHOOD_AGENCY.replace("#EXTRA", quotedExtra()));
            case TYPE_PRIME:
                return getList(SQL_NEIGBOORHOOD_PRIME.replace("#EXTRA", quotedExtra()));
            case TYPE_ATENDIMENTO:
                return getList(SQL_NEIGBOORHOOD_SELF.replace("#EXTRA", quotedExtra()));
            case TYPE_24HORAS:
                return getList(SQL_NEIGBOORHOOD_24.replace("#EXTRA", quotedExtra()));
            case TYPE_EXPRESSO:
                return getList(SQL_NEIGBOORHOOD_EXPRESSO.replace("#EXTRA", quotedExtra()));
            default:
                return list;
        }
    }

    /**
     * Requires the application to hold a non-null current location, since its coordinates are read
     * without a check. Double.toString writes a value such as -23.5 in plain decimal form.
     */
    private List<Agencia> getList(String query) {
        Location location = IntegradorApplication.getInstance().getLocation();
        fillList(query.replace("#LATITUDE", Double.toString(location.getLatitude())).replace("#LONGITUDE", Double.toString(location.getLongitude())));
        // Only BY_NEAR sorts again in Java, using Agencia's natural order, after fill has set the
        // true distances. Other modes keep the SQL order.
        if (currentSearchType == SearchType.BY_NEAR){
            Collections.sort(list);
        }
        return list;
    }

    /**
     * Maps a single cursor row. Columns are looked up by name, so extra selected columns such as
     * diff do no harm.
     */
    @Override
    protected Agencia fill(Cursor cursor) {
        Agencia agencia = new Agencia();

        agencia.setId(cursor.getLong(cursor.getColumnIndex("id")));
        agencia.setTelefone(cursor.getString(cursor.getColumnIndex("telefone")));
        agencia.setDdd(cursor.getInt(cursor.getColumnIndex("ddd")));
        agencia.setHorario(cursor.getString(cursor.getColumnIndex("horario")));

        agencia.setAgenciaNumero(cursor.getString(cursor.getColumnIndex("agencia_numero")));
        agencia.setNome(cursor.getString(cursor.getColumnIndex("nome")));
        agencia.setTipoAgencia(cursor.getString(cursor.getColumnIndex("tipo_agencia")));
        agencia.setTipoSegmento(cursor.getString(cursor.getColumnIndex("tipo_segmento")));

        agencia.setEndereco(cursor.getString(cursor.getColumnIndex("endereco")));
        // Coordinates are read as float, so they lose precision compared with the double device
        // location.
        agencia.setLatitude(cursor.getFloat(cursor.getColumnIndex("latitude")));
        agencia.setLongitude(cursor.getFloat(cursor.getColumnIndex("longitude")));
        agencia.setBairro(cursor.getInt(cursor.getColumnIndex("bairro_id")));
        agencia.setEstado(cursor.getString(cursor.getColumnIndex("estado_id")));
        agencia.setCidade(cursor.getInt(cursor.getColumnIndex("cidade_id")));
        agencia.setCep(cursor.getString(cursor.getColumnIndex("cep")));

        // Distance is computed only for nearby searches, so other modes leave distancia as fill
        // never sets it. The list row still formats it.
        if (currentSearchType == SearchType.BY_NEAR) {
            Location location = IntegradorApplication.getInstance().getLocation();
            // Measured from the device location, fetched again for each row, to this row's stored
            // coordinates.
            Haversine hv = new Haversine(location.getLatitude(), location.getLongitude(), agencia.getLatitude(), agencia.getLongitude());
            agencia.setDistancia(hv.calculate());
        }

        return agencia;
    }
}
