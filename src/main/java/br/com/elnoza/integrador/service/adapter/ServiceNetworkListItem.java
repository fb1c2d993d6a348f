/*
 * Custom list row that shows one Agencia as three text views: distance, address and a label made
 * from the agency number and name. setAgencia must be called after construction. It overwrites all
 * three views, so one row can be reused for another agency.
 */
package br.com.elnoza.integrador.service.adapter;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.service.obj.Agencia;

import java.text.DecimalFormat;

import org.apache.commons.lang3.text.WordUtils;

public class ServiceNetworkListItem extends LinearLayout {

    /**
     * One fractional digit, so a distance of 1.26 is shown as "1.3".
     */
    final DecimalFormat df = new DecimalFormat("0.0");

    private TextView distance;
    private TextView address;
    private TextView details;

    public ServiceNetworkListItem(Context context) {
        super(context);

        inflate(context, R.layout.adapter_service_network, this);

        distance = (TextView) findViewById(R.id.item_distance);
        address = (TextView) findViewById(R.id.item_address);
        details = (TextView) findViewById(R.id.item_details);
    }

    private Agencia agencia;

    public void setAgencia(Agencia agencia) {
        this.agencia = agencia;
        distance.setText(df.format(agencia.getDistancia()));
        // Lower-casing first lets capitalize fix all-caps data, e.g. "RUA DAS FLORES" becomes "Rua
        // Das Flores".
        address.setText(WordUtils.capitalize(agencia.getEndereco().toLowerCase()));
        // The number "0000" hides the number, so only the name shows. Otherwise "1234" and
        // "CENTRO" become "1234 - Centro".
        String agNumero = agencia.getAgenciaNumero().equals("0000") ? agencia.getNome() : agencia.getAgenciaNumero() + " - " + agencia.getNome();
        details.setText(WordUtils.capitalize(agNumero.toLowerCase()));
    }
}
