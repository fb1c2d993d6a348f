/*
 * Builds a fixed in-memory list of states instead of reading the database: an entry labeled
 * "ESTADO" with number 0, followed by 27 states. Each state has a two-letter code, a name taken
 * from the string resources and a number equal to its position in the list. getAll returns that
 * list, and getById looks an entry up by that position.
 */
package br.com.elnoza.integrador.service.database;

import android.content.Context;

import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.service.obj.Estado;

import java.util.ArrayList;
import java.util.List;

/**
 * informação genérica para a escolhe de estado a ser pesquisado
 */

public class EstadoDAO{
    /**
     * This is only the starting capacity; the constructor adds 28 entries, and the list grows
     * beyond it.
     */
    public List<Estado> lista =  new ArrayList<>(27) ;

    /**
     * The Context is used only to read the state names from string resources. Each number passed
     * to Estado matches the entry's index in lista, and getById depends on that.
     */
    public EstadoDAO(Context context) {
        // Entry 0 uses the literal "ESTADO" as both code and name and is not read from resources.
        lista.add(new Estado( "ESTADO", "ESTADO", 0     )   );
        lista.add(new Estado( "AC"    , context.getString(R.string.AC)    , 1     )   );
        lista.add(new Estado( "AL"    , context.getString(R.string.AL)    , 2     )   );
        lista.add(new Estado( "AM"    , context.getString(R.string.AM)    , 3     )   );
        lista.add(new Estado( "AP"    , context.getString(R.string.AP)    , 4     )   );
        lista.add(new Estado( "BA"    , context.getString(R.string.BA)    , 5     )   );
        lista.add(new Estado( "CE"    , context.getString(R.string.CE)    , 6     )   );
        lista.add(new Estado( "DF"    , context.getString(R.string.DF)    , 7     )   );
        lista.add(new Estado( "ES"    , context.getString(R.string.ES)    , 8     )   );
        lista.add(new Estado( "GO"    , context.getString(R.string.GO)    , 9     )   );
        lista.add(new Estado( "MA"    , context.getString(R.string.MA)    , 10    )   );
        lista.add(new Estado( "MG"    , context.getString(R.string.MG)    , 11    )   );
        lista.add(new Estado( "MS"    , context.getString(R.string.MS)    , 12    )   );
        lista.add(new Estado( "MT"    , context.getString(R.string.MT)    , 13    )   );
        lista.add(new Estado( "PA"    , context.getString(R.string.PA)    , 14    )   );
        lista.add(new Estado( "PB"    , context.getString(R.string.PB)    , 15    )   );
        lista.add(new Estado( "PE"    , context.getString(R.string.PE)    , 16    )   );
        lista.add(new Estado( "PI"    , context.getString(R.string.PI)    , 17    )   );
        lista.add(new Estado( "PR"    , context.getString(R.string.PR)    , 18    )   );
        lista.add(new Estado( "RJ"    , context.getString(R.string.RJ)    , 19    )   );
        lista.add(new Estado( "RN"    , context.getString(R.string.RN)    , 20    )   );
        lista.add(new Estado( "RO"    , context.getString(R.string.RO)    , 21    )   );
        lista.add(new Estado( "RR"    , context.getString(R.string.RR)    , 22    )   );
        lista.add(new Estado( "RS"    , context.getString(R.string.RS)    , 23    )   );
        lista.add(new Estado( "SC"    , context.getString(R.string.SC)    , 24    )   );
        lista.add(new Estado( "SE"    , context.getString(R.string.SE)    , 25    )   );
        lista.add(new Estado( "SP"    , context.getString(R.string.SP)    , 26    )   );
        lista.add(new Estado( "TO"    , context.getString(R.string.TO)    , 27    )   );
    }

    /**
     * Returns lista itself, not a copy, so any change a caller makes is also seen by getById.
     */
    public List<Estado> getAll() {
        return lista;
    }

    /**
     * Reads the text as a list index. "5" returns entry 5 (code BA), and "0" returns the ESTADO
     * entry. Text that is not a number throws NumberFormatException, and numbers outside 0..27
     * throw IndexOutOfBoundsException.
     */
    public Estado getById(String estado) {
        /* O iD do estado na verdade é a ordem que ele aparece na lista.
        Então da primeira até a 28 tem o estado correspondente */
        return lista.get(Integer.parseInt(estado));
    }
}
