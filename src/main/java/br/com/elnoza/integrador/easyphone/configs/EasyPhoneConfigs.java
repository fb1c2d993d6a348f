/*
 * Holds the dialing settings for three call categories: a prefix string and a pause count each for
 * capitals, other places and abroad. Instances come from defaults, from plain values, or from six
 * EditText fields of a form. The static helpers hand them to EasyPhoneConfigsDAO, which keeps them
 * in a single table row. Each helper builds a new DAO because every DAO call closes its database
 * when it finishes.
 */
package br.com.elnoza.integrador.easyphone.configs;

import android.content.Context;
import android.widget.EditText;

import br.com.elnoza.integrador.utils.Strings;

public class EasyPhoneConfigs {

    private String prefixoCapitais;
    private String prefixoDemais;
    private String prefixoExterior;
    private int qtdPausesCapitais;
    private int qtdPausesDemais;
    private int qtdPausesExterior;

    /**
     * Pause count the no-argument constructor gives each category; the EditText constructor uses 0
     * for a blank field instead.
     */
    public static final int DEFAULT_PAUSES = 5;

    /**
     * Defaults used when nothing is stored: EasyPhoneConfigsDAO.get returns this object when its
     * table has no rows. Every prefix is "0" and every pause count is DEFAULT_PAUSES.
     */
    public EasyPhoneConfigs() {
        prefixoCapitais = "0";
        prefixoDemais = "0";
        prefixoExterior = "0";
        qtdPausesCapitais = DEFAULT_PAUSES;
        qtdPausesDemais = DEFAULT_PAUSES;
        qtdPausesExterior = DEFAULT_PAUSES;
    }

    public EasyPhoneConfigs(String prefixoCapitais, String prefixoDemais, String prefixoExterior,
            int qtdPausesCapitais, int qtdPausesDemais, int qtdPausesExterior) {
        this.prefixoCapitais = prefixoCapitais;
        this.prefixoDemais = prefixoDemais;
        this.prefixoExterior = prefixoExterior;
        this.qtdPausesCapitais = qtdPausesCapitais;
        this.qtdPausesDemais = qtdPausesDemais;
        this.qtdPausesExterior = qtdPausesExterior;
    }

    /**
     * Reads a form's fields as they stand. Prefixes are taken verbatim, even when empty. A pause
     * field that Strings.isNullOrWhite reports blank becomes 0; otherwise its text goes through
     * Integer.parseInt, which throws NumberFormatException for text such as "5a" or a number
     * beyond int range.
     */
    public EasyPhoneConfigs(EditText prefixoCapitais, EditText prefixoDemais, EditText prefixoExterior,
            EditText qtdPausesCapitais, EditText qtdPausesDemais, EditText qtdPausesExterior) {
        this.prefixoCapitais = prefixoCapitais.getText().toString();
        this.prefixoDemais = prefixoDemais.getText().toString();
        this.prefixoExterior = prefixoExterior.getText().toString();
        this.qtdPausesCapitais = Strings.isNullOrWhite(qtdPausesCapitais) ? 0 :
            Integer.parseInt(qtdPausesCapitais.getText().toString());
        this.qtdPausesDemais = Strings.isNullOrWhite(qtdPausesDemais) ? 0 :
            Integer.parseInt(qtdPausesDemais.getText().toString());
        this.qtdPausesExterior = Strings.isNullOrWhite(qtdPausesExterior) ? 0 :
            Integer.parseInt(qtdPausesExterior.getText().toString());
    }

    public String getPrefixoCapitais() {
        return prefixoCapitais;
    }

    public void setPrefixoCapitais(String prefixoCapitais) {
        this.prefixoCapitais = prefixoCapitais;
    }

    public String getPrefixoDemais() {
        return prefixoDemais;
    }

    public void setPrefixoDemais(String prefixoDemais) {
        this.prefixoDemais = prefixoDemais;
    }

    public String getPrefixoExterior() {
        return prefixoExterior;
    }

    public void setPrefixoExterior(String prefixoExterior) {
        this.prefixoExterior = prefixoExterior;
    }

    public int getQtdPausesCapitais() {
        return qtdPausesCapitais;
    }

    public void setQtdPausesCapitais(int qtdPausesCapitais) {
        this.qtdPausesCapitais = qtdPausesCapitais;
    }

    public int getQtdPausesDemais() {
        return qtdPausesDemais;
    }

    public void setQtdPausesDemais(int qtdPausesDemais) {
        this.qtdPausesDemais = qtdPausesDemais;
    }

    public int getQtdPausesExterior() {
        return qtdPausesExterior;
    }

    public void setQtdPausesExterior(int qtdPausesExterior) {
        this.qtdPausesExterior = qtdPausesExterior;
    }

    /**
     * Stores the settings by inserting the first row or overwriting the existing one; see
     * EasyPhoneConfigsDAO.addOrUpdate.
     */
    public static void savePrefixesAndBreaks(Context context, EasyPhoneConfigs easyPhoneConfigs) {
        new EasyPhoneConfigsDAO(context).addOrUpdate(easyPhoneConfigs);
    }

    /**
     * Returns the stored settings, or the defaults of the no-argument constructor when none have
     * been saved.
     */
    public static EasyPhoneConfigs getPrefixesAndBreaks(Context context) {
        return new EasyPhoneConfigsDAO(context).get();
    }
}
