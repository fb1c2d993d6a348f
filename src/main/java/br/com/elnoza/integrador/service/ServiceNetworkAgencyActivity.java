/*
 * Shows the details of one agency received as the Serializable extra "agencia". onCreate reads it,
 * and initView binds the views and hides the contact block for type "6". buildView then fills the
 * screen. It resolves the state, city and neighbourhood ids to names through DAOs, adds call,
 * e-mail and route actions when the data allows, and inflates one row per service of the agency.
 * The agency field is shared by all these steps and by the click listeners.
 */
package br.com.elnoza.integrador.service;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.service.database.BairroDAO;
import br.com.elnoza.integrador.service.database.CidadeDAO;
import br.com.elnoza.integrador.service.database.EstadoDAO;
import br.com.elnoza.integrador.service.database.ServicosDAO;
import br.com.elnoza.integrador.service.obj.Agencia;
import br.com.elnoza.integrador.service.obj.Servicos;
import br.com.elnoza.integrador.utils.ActivityBase;
import br.com.elnoza.integrador.utils.Strings;
import br.com.elnoza.integrador.utils.Util;

import java.util.List;

import org.apache.commons.lang3.text.WordUtils;

public class ServiceNetworkAgencyActivity extends ActivityBase {
    private TextView agencyCity, agencyNeighborhood, agencyAddress, agencyZipcode, agencyState, agencyTitle,
                      agencyPhone, agencyEmail, agencyTime, txtAgencyTime;
    /**
     * llDetails holds the phone and e-mail block and is hidden in several cases; nothing in this
     * class makes it visible again.
     */
    private LinearLayout agencyDial, agencyTraceRoute, agencySendEmail, agencyServices, llDetails;
    /**
     * Set in onCreate before initView, and read directly by initView, buildView and every
     * listener.
     */
    private Agencia agencia;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        agencia = (Agencia) getIntent().getSerializableExtra("agencia");
        initView();
    }

    /**
     * Inicializando componentes (views)
     */
    public void initView() {
        setContentView(R.layout.activity_service_network_agency);

        Toolbar toolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (null != getSupportActionBar()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(R.string.title_service_network);
        }

        agencyTitle = (TextView) findViewById(R.id.agency_title);
        agencyAddress = (TextView) findViewById(R.id.agency_address);
        agencyNeighborhood = (TextView) findViewById(R.id.agency_neighborhood);
        agencyZipcode = (TextView) findViewById(R.id.agency_zipcode);
        agencyState = (TextView) findViewById(R.id.agency_state);
        agencyCity = (TextView) findViewById(R.id.agency_city);
        txtAgencyTime = (TextView) findViewById(R.id.txt_agency_time);
        agencyTime = (TextView) findViewById(R.id.agency_time);
        agencyPhone = (TextView) findViewById(R.id.agency_phone);
        agencyEmail = (TextView) findViewById(R.id.agency_email);
        agencyDial = (LinearLayout) findViewById(R.id.agency_dial);
        agencySendEmail = (LinearLayout) findViewById(R.id.agency_send_email);
        agencyTraceRoute = (LinearLayout)findViewById(R.id.agency_trace_route);
        agencyServices = (LinearLayout) findViewById(R.id.agency_services);
        llDetails = (LinearLayout) findViewById(R.id.llDetails);

        // Type "6" hides the contact block here, and since buildView never sets it back to visible
        // it stays hidden.
        if (agencia.getTipoAgencia().equals("6")) {
            llDetails.setVisibility(View.GONE);
        }

        // Must run after every findViewById above, as it writes to all those views.
        buildView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }
        return retValue;
    }

    /**
     * Lets the anonymous listeners below reach this activity.
     */
    private Activity getActivity() {
        return this;
    }

    /**
     * Método que popula a tela com as informações da agência passadas por parâmetro
     */
    private void buildView() {
        // The agency stores only ids for state, city and neighbourhood; each DAO resolves one id
        // to a display name.
        String estado = new EstadoDAO(getActivity()).getById(agencia.getEstado()).getNome();
        String cidade = new CidadeDAO(getActivity()).getById(agencia.getCidade()).getName();
        String bairro = new BairroDAO(getActivity()).getById(agencia.getBairro()).getName();

        // Number "0000" (any case) shows just the name; otherwise number "1234" and name "Centro"
        // give "AG 1234 - Centro".
        agencyTitle.setText(((agencia.getAgenciaNumero().equalsIgnoreCase("0000")) ?
                agencia.getNome() : "AG " + agencia.getAgenciaNumero() + " - " + agencia.getNome()));
        agencyAddress.setText(agencia.getEndereco());
        agencyNeighborhood.setText(bairro);
        agencyZipcode.setText(agencia.getZipcode());
        agencyState.setText(estado.toUpperCase());
        agencyCity.setText(cidade);

        // The route action is made visible and wired only when both coordinates are non-zero.
        if (0 != agencia.getLatitude() && 0 != agencia.getLongitude()) {
            agencyTraceRoute.setVisibility(View.VISIBLE);
            agencyTraceRoute.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Checks run in order: GPS enabled, then online, then connection quality. Each
                    // failure shows its own dialog, and only when all pass does the map open.
                    if (Util.validaGPS(getActivity())) {
                        if (Util.isOnline(getBaseContext())) {
                            if (Util.checksConnectionQuality(getBaseContext())) {
                                navigate(agencia.getLatitude(), agencia.getLongitude());
                            } else {
                                Util.showDialogCustom(getActivity(), getString(R.string.titleConexao), getString(R.string.textConexao));
                            }
                        } else {
                            Util.showDialogCustom(getActivity(), null, "Você não está conectado à internet. Verifique sua conexão e tente de novo.");
                        }
                    } else {
                        Util.showAlertDialog(getActivity());
                    }
                }
           });
        }

        if (Strings.isNullOrWhite(agencia.getHorario())) {
            agencyTime.setVisibility(View.GONE);
            txtAgencyTime.setVisibility(View.GONE);
        } else {
            // Literal "hs" becomes "h", then the whole word "as" becomes "às"; for example "08hs
            // as 17hs" becomes "08h às 17h".
            agencyTime.setText(agencia.getHorario().replace("hs", "h").replaceAll("\\bas\\b", "às"));
        }

        // The contact block is hidden for type "2", when both e-mail and phone are blank, or for
        // agency number "0000"; otherwise phone and e-mail are handled one by one below.
        if (agencia.getTipoAgencia().equalsIgnoreCase("2")
                || ((Strings.isNullOrWhite(agencia.getEmail())
                        && Strings.isNullOrWhite(agencia.getTelefone())) || agencia.getAgenciaNumero().equalsIgnoreCase("0000"))) {
            llDetails.setVisibility(View.GONE);
        } else {
            if (Strings.isNullOrWhite(agencia.getTelefone())) {
                agencyPhone.setVisibility(View.GONE);
                agencyDial.setVisibility(View.GONE);
            } else {
                // The text shown comes from getContactPhone, while the dial action uses
                // getTelefone.
                agencyPhone.setText(agencia.getContactPhone());
                agencyDial.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ACTION_CALL dials at once, so it is used only with CALL_PHONE granted;
                        // otherwise messagePermission is shown with the phone title and message.
                        if (hasPermission(Manifest.permission.CALL_PHONE)) {
                            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + agencia.getTelefone()));
                            startActivity(callIntent);
                        } else {
                            messagePermission(getActivity(), Manifest.permission.CALL_PHONE, getString(R.string.telefone_titulo), getString(R.string.telefone_mensagem));
                        }
                    }
                });
            }

            if (Strings.isNullOrWhite(agencia.getEmail())) {
                agencyEmail.setVisibility(View.GONE);
                agencySendEmail.setVisibility(View.GONE);
            } else {
                agencyEmail.setText(agencia.getEmail());
                agencySendEmail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.setData(Uri.parse("mailto:"));
                        // The message/rfc822 type targets e-mail apps, and the address travels in
                        // EXTRA_EMAIL.
                        emailIntent.setType("message/rfc822");

                        String[] emailTo = {agencia.getEmail()};
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, emailTo);

                        try {
                            // A chooser lets the user pick the mail app; if none can handle the
                            // intent, a toast is shown instead.
                            startActivity(Intent.createChooser(emailIntent, "Enviar E-mail..."));
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(getActivity(), "Você não possui nenhum serviço de email instalado.",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }

        // Cleared first so that each build lists the services only once.
        agencyServices.removeAllViewsInLayout();
        // The agency id is narrowed to int for the services lookup.
        List<Servicos> listaServicos = new ServicosDAO(getActivity()).getServicos((int) agencia.getId());
        for (Servicos servico : listaServicos) {
            View viewService = View.inflate(this, R.layout.adapter_agencies_service, null);
            TextView tvService = (TextView) viewService.findViewById(R.id.tvService);
            ImageView ivService = (ImageView) viewService.findViewById(R.id.ivService);
            int image = servico.getResourceImage();
            // A resource id of 0 means the service has no icon, so the image view is hidden.
            if (0 == image) {
                ivService.setVisibility(View.GONE);
            } else {
                ivService.setImageResource(image);
            }
            // Lower-cased first so that capitalize yields, for example, "CAIXA ELETRONICO" as
            // "Caixa Eletronico".
            tvService.setText(WordUtils.capitalize(servico.getNome().toLowerCase()));
            agencyServices.addView(viewService);
        }
    }

    private void navigate(double latitude, double longitude) {
        Intent navigate = null;
        // For latitude -23.5 and longitude -46.6 this builds "geo:-23.5,-46.6?q=-23.5,-46.6"; the
        // q part asks the map app to mark that point.
        String uri = "geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude;

        navigate = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
        startActivity(navigate);
    }
}
