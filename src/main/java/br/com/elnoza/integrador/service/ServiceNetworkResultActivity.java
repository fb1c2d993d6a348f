/*
 * Shows the results of a service-network search on a map and in a list. The search parameters
 * arrive as an AgencySearchHelper in the launching Intent. Once the map is ready and location
 * permission is granted, the first my-location fix is stored in IntegradorApplication and triggers
 * getAgencies. That method queries AgenciasDAO, computes distances, places markers, fills the list
 * adapter and shows the first agency in the footer. Filling the footer selects walking mode, which
 * requests a travel time from Directions; the reply comes back through the Handler, whose text is
 * translated to Portuguese units and compacted by textFormatted.
 */
package br.com.elnoza.integrador.service;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.elnoza.integrador.IntegradorApplication;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.service.adapter.ServiceNetworkListAdapter;
import br.com.elnoza.integrador.service.database.AgenciasDAO;
import br.com.elnoza.integrador.service.database.BairroDAO;
import br.com.elnoza.integrador.service.database.CidadeDAO;
import br.com.elnoza.integrador.service.database.EstadoDAO;
import br.com.elnoza.integrador.service.obj.Agencia;
import br.com.elnoza.integrador.service.obj.AgencySearchHelper;
import br.com.elnoza.integrador.service.obj.Bairro;
import br.com.elnoza.integrador.service.obj.Cidade;
import br.com.elnoza.integrador.service.obj.Directions;
import br.com.elnoza.integrador.service.obj.Estado;
import br.com.elnoza.integrador.service.obj.Haversine;
import br.com.elnoza.integrador.ui.Sizes;
import br.com.elnoza.integrador.utils.ActivityBase;
import br.com.elnoza.integrador.utils.Strings;
import br.com.elnoza.integrador.utils.Util;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.text.WordUtils;

public class ServiceNetworkResultActivity extends ActivityBase implements
        OnMapReadyCallback {

    /**
     * Search parameters read from the "searchHelper" Intent extra in onCreate; its agency type is
     * changed in place by the type menu, and its search type and extra drive both the query and
     * the header text.
     */
    private AgencySearchHelper agencySearchHelper;
    private TextView tvResultType;
    private TextView tvResultDetail;
    private ImageView icMap;
    private ImageView icList;
    private ImageView icAgencyIndicator;
    private SupportMapFragment supportMapFragment;
    private GoogleMap mGoogleMap;
    private ImageView icServiceNetworkSearch;
    private ImageButton ibWalking;
    private ImageButton ibCar;
    private ImageButton ibRoute;
    private TextView serviceNetworkTypeTitle;
    private LinearLayout serviceNetworkType;
    private LinearLayout serviceNetworkTypeList;
    private TextView tvTime;
    private TextView tvAddress;
    private TextView tvNeighborhood;
    private TextView tvPhone;
    private ListView agencyListView;
    private LinearLayout serviceNetworkFooter;
    /**
     * Holds this activity so anonymous listeners can pass it where an Activity is expected.
     */
    private Activity activity;
    /**
     * Agency currently shown in the footer, set by fillFooter; directions, navigation and the
     * camera target all read it, so it must be set before clickFooterType acts on a non-empty
     * list.
     */
    private Agencia agencia;
    /**
     * Set after the first location fix has loaded agencies, so later fixes do not reload; cleared
     * when an info window opens the detail screen, so the next fix after returning reloads.
     */
    private boolean isFilled;

    /**
     * Null until getAgencies runs, which is why view toggles and footer clicks check for null as
     * well as empty.
     */
    private List<Agencia> agencyList;

    /**
     * Maps each map marker back to its agency for marker and info-window clicks; entries are added
     * in getAgencies.
     */
    private AbstractMap<Marker, Agencia> markerList = new HashMap<>();

	private TextView tvAgencieType;
    /**
     * Permission checked by hasPermission in onCreate and onMapPosition and passed to
     * messagePermission.
     */
    String locationPermission = Manifest.permission.ACCESS_COARSE_LOCATION;
    boolean boolPermission = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.activity_service_network_result);

        // The progress dialog opened here is only closed by hideProgressDialog at the end of
        // getAgencies; without permission, a message is shown instead.
        if (hasPermission(locationPermission)) {
            showProgressDialog();
        } else {
            messagePermission(this, locationPermission, getString(R.string.localizacao_titulo), getString(R.string.localizacao_mensagem));
        }


        // Must be read before init, because getTypeTitle and create dereference it immediately.
        agencySearchHelper = (AgencySearchHelper) getIntent().getSerializableExtra("searchHelper");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // A tap anywhere on the toolbar hides the keyboard and behaves like the back key.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.hideKeyboard(ServiceNetworkResultActivity.this);
                onBackPressed();
            }
        });

        // Show the Up button in the action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(R.string.title_service_network);
        }

        // Binds views and listeners, sets the header text and starts the asynchronous map load;
        // agencies are only fetched later, from the location callback.
        init();
    }

    /**
     * Finds every view, wires the type menu, view toggles and footer buttons, requests the map
     * asynchronously and fills the header through changeView and create.
     */
    private void init() {

        tvResultType            = (TextView) findViewById(R.id.service_network_title);
        tvResultDetail          = (TextView) findViewById(R.id.service_network_detail);

        icMap                   = (ImageView) findViewById(R.id.ic_service_network_map);
        icList                  = (ImageView) findViewById(R.id.ic_service_network_list);
        icAgencyIndicator 		= (ImageView) findViewById(R.id.ic_agency_indicator);
        serviceNetworkTypeTitle = (TextView) findViewById(R.id.service_network_type_title);
        serviceNetworkType 		= (LinearLayout) findViewById(R.id.service_network_type);
        serviceNetworkTypeList 	= (LinearLayout) findViewById(R.id.service_network_type_list);
        icServiceNetworkSearch  = (ImageView) findViewById(R.id.ic_service_network_search);

        TextView typeAgency 	= (TextView) findViewById(R.id.type_agency);
        TextView typePrime 		= (TextView) findViewById(R.id.type_prime);
        TextView typeSelf 		= (TextView) findViewById(R.id.type_self);
        TextView type24 		= (TextView) findViewById(R.id.type_24);
        TextView typeOthers		= (TextView) findViewById(R.id.type_others);

        // Each type label reloads the results for its agency type; note that the "self" label maps
        // to TYPE_ATENDIMENTO and "others" to TYPE_EXPRESSO.
        typeAgency.setOnClickListener(getTypeClick(AgenciasDAO.AgencyType.TYPE_AGENCIA));
        typePrime.setOnClickListener(getTypeClick(AgenciasDAO.AgencyType.TYPE_PRIME));
        typeSelf.setOnClickListener(getTypeClick(AgenciasDAO.AgencyType.TYPE_ATENDIMENTO));
        type24.setOnClickListener(getTypeClick(AgenciasDAO.AgencyType.TYPE_24HORAS));
        typeOthers.setOnClickListener(getTypeClick(AgenciasDAO.AgencyType.TYPE_EXPRESSO));

        serviceNetworkTypeTitle.setText(getTypeTitle().toUpperCase());

        tvTime                  = (TextView) findViewById(R.id.service_network_time);
        tvAgencieType			= (TextView) findViewById(R.id.tvAgencieType);
        tvAddress               = (TextView) findViewById(R.id.service_network_address);
        tvNeighborhood          = (TextView) findViewById(R.id.service_network_neighborhood);
        tvPhone                 = (TextView) findViewById(R.id.service_network_phone);

        agencyListView          = (ListView) findViewById(R.id.service_network_list);
        serviceNetworkFooter    = (LinearLayout) findViewById(R.id.service_network_footer);

        ibWalking               = (ImageButton) findViewById(R.id.ibWalking);
        ibCar                   = (ImageButton) findViewById(R.id.ibCar);
        ibRoute                 = (ImageButton) findViewById(R.id.ibRoute);

        supportMapFragment      = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.service_network_map);
        // onMapReady receives the map later; until then mGoogleMap stays null, and code that
        // touches the map checks for that.
        supportMapFragment.getMapAsync(this);

        serviceNetworkType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the type list by its current visibility; expand and collapse also swap
                // the indicator icon.
                if (serviceNetworkTypeList.isShown()) {
                    collapse();
                } else {
                    expand();
                }
            }
        });

        // Recomputed on every layout pass so the map's top and bottom padding track the footer
        // height plus 10dp, keeping markers and map controls clear of the footer; any failure is
        // ignored.
        serviceNetworkFooter.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mGoogleMap != null) {
                    try {
                        int padding =  Sizes.getInstance(ServiceNetworkResultActivity.this).getDip(10);
                        mGoogleMap.setPadding(padding, serviceNetworkFooter.getHeight() + padding, padding, serviceNetworkFooter.getHeight() + padding);
                    } catch (Exception ignored) {}
                }
            }
        });

        icServiceNetworkSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // One shared listener serves all three footer buttons; clickFooterType tells them apart by
        // view id.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickFooterType(view);
            }
        };

        ibWalking.setOnClickListener(onClickListener);
        ibCar.setOnClickListener(onClickListener);
        ibRoute.setOnClickListener(onClickListener);

        // changeView only installs click listeners; create writes the header from the search type.
        changeView();
        create();
    }

    /**
     * Needs mGoogleMap ready and a non-null application location; callers ensure both, either by
     * storing the fix first or by checking before calling.
     */
    private void getAgencies() {
        // Removes the markers of any previous load before new ones are added.
        mGoogleMap.clear();
        Location lastLocation = IntegradorApplication.getInstance().getLocation();

        // A near search is built without the extra value; every other search type passes getExtra,
        // such as an id, a CEP or a code.
        if (agencySearchHelper.getSearchType() == AgenciasDAO.SearchType.BY_NEAR) {
            agencyList      = new AgenciasDAO(this, agencySearchHelper.getAgencyType(),
                    AgenciasDAO.SearchType.BY_NEAR)
                    .getAgencyList();
        } else {
            agencyList      = new AgenciasDAO(this, agencySearchHelper.getAgencyType(),
                    agencySearchHelper.getSearchType(),
                    agencySearchHelper.getExtra())
                    .getAgencyList();
        }


        for (Agencia ag : agencyList) {
            // Great-circle distance from the last known position to the agency, stored on the
            // agency object.
            Haversine hv = new Haversine(lastLocation.getLatitude(),
                    lastLocation.getLongitude(),
                    ag.getLatitude(),
                    ag.getLongitude());
            ag.setDistancia(hv.calculate());


            LatLng latlng 	= new LatLng(ag.getLatitude(), ag.getLongitude());
            // Agencies numbered "0000" are titled by name alone; others read, for example, "1234 -
            // Centro".
            String markerTitle = (ag.getAgenciaNumero().equals("0000") ? ag.getNome() : ag.getAgenciaNumero() + " - " + ag.getNome());
            Marker marker 	= mGoogleMap.addMarker(new MarkerOptions()
                            .position(latlng)
                            .icon(BitmapDescriptorFactory.fromResource(ag.getPinResource()))
                            .title(markerTitle)
                            .snippet(ag.getEndereco())
            );
            markerList.put(marker, ag);
        }

        agencyListView.setAdapter(new ServiceNetworkListAdapter(this, agencyList));

        // A non-empty result shows its first agency in the footer, which also sets the agencia
        // field used for the camera below; an empty result hides the footer and shows a not-found
        // dialog.
        if(!agencyList.isEmpty()){
            fillFooter(agencyList.get(0));
        } else {
            serviceNetworkFooter.setVisibility(View.GONE);
            String mensagem = getString(R.string.dialog_mensagem_agencia_nao_encontrada);
            Util.showDialogCustom(this, null, mensagem);
        }

        hideProgressDialog();

        // Opening the detail screen clears isFilled, so the next location fix after returning
        // reloads the results.
        mGoogleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {

                isFilled = false;
                Intent intentService = new Intent(ServiceNetworkResultActivity.this, ServiceNetworkAgencyActivity.class);
                intentService.putExtra("agencia", markerList.get(marker));
               startActivity(intentService);

            }
        });

        mGoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Returning false keeps the map's default behaviour, so the info window still
                // opens and the camera still moves to the marker.
                fillFooter(markerList.get(marker));
                return false;
            }
        });

        // Animate (Zoom - Camera)
        Location location = IntegradorApplication.getInstance().getLocation();
        // With results, the camera zooms to the footer agency at level 15; with none, it zooms to
        // the user's position.
        if(zoomCameraInAgency()){
            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(agencia.getLatitude(), agencia.getLongitude()), 15.0f));
        } else {
            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 15.0f));
        }

    }

    /**
     * Builds the listener for one agency-type label. With either coarse or fine location granted,
     * it sets the new type on the search helper and updates the title. It reloads only when the
     * map and a location already exist; without permission it shows the permission message. The
     * type list collapses in every case.
     */
    private View.OnClickListener getTypeClick(final AgenciasDAO.AgencyType agencyType) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

				if (hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION) || hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
					showProgressDialog();
					agencySearchHelper.setAgencyType(agencyType);
					serviceNetworkTypeTitle.setText(getTypeTitle().toUpperCase());
					if (mGoogleMap != null && IntegradorApplication.getInstance().getLocation() != null) {
						getAgencies();
					}
				} else {
					messagePermission(activity, locationPermission, getResources().getString(R.string.localizacao_titulo), getResources().getString(R.string.localizacao_mensagem));
				}

                collapse();
            }
        };
    }

    /**
     * Maps the helper's agency type to its display string; any type without its own case falls
     * back to the agency label.
     */
    private String getTypeTitle() {
        String tipoAgencia = "";

        switch (agencySearchHelper.getAgencyType()) {
            case TYPE_AGENCIA:
                tipoAgencia = getString(R.string.service_network_type_agency);
                break;
            case TYPE_PRIME:
                tipoAgencia = getString(R.string.service_network_type_prime);
                break;
            case TYPE_24HORAS:
                tipoAgencia = getString(R.string.service_network_type_24);
                break;
            case TYPE_ATENDIMENTO:
                tipoAgencia = getString(R.string.service_network_type_self);
                break;
            case TYPE_EXPRESSO:
                tipoAgencia = getString(R.string.service_network_type_express);
                break;
            default:
                tipoAgencia = getString(R.string.service_network_type_agency);
                break;
        }

        return tipoAgencia;
    }

    /**
     * Switches between map mode and list mode by swapping which toggle icon is visible with the
     * map and list views.
     */
    private void changeView(){
        icMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                icList.setVisibility(View.VISIBLE);

                supportMapFragment.getView().setVisibility(View.VISIBLE);
                // In map mode the footer returns only when there are results, matching
                // getAgencies, which hides it on an empty list.
                if (agencyList != null && !agencyList.isEmpty()){
                    serviceNetworkFooter.setVisibility(View.VISIBLE);
                }

                icMap.setVisibility(View.GONE);

                agencyListView.setVisibility(View.GONE);
            }
        });

        icList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                icList.setVisibility(View.GONE);

                supportMapFragment.getView().setVisibility(View.GONE);
                serviceNetworkFooter.setVisibility(View.GONE);

                icMap.setVisibility(View.VISIBLE);

                agencyListView.setVisibility(View.VISIBLE);
                icServiceNetworkSearch.setVisibility(View.VISIBLE);

                // For CEP searches the detail line is rewritten as five digits, a hyphen and the
                // rest, e.g. "01310100" becomes "CEP: 01310-100"; this expects at least five
                // characters.
                if(agencySearchHelper.getSearchType() == AgenciasDAO.SearchType.BY_CEP) {
                    String zipCode = agencySearchHelper.getExtra();
                    if (!Strings.isNullOrWhite(zipCode)) {
                        tvResultDetail.setText("CEP: " + zipCode.substring(0, 5) + "-" + zipCode.substring(5));
                    }
                }
            }
        });
    }

    /**
     * Highlights the tapped footer button and resets the other two, then acts for the current
     * agencia. Walking and car start a Directions request whose answer arrives at the handler as a
     * message; the route button opens an external map app. Nothing is requested when no location
     * is stored, and any exception is logged.
     */
    public void clickFooterType(View view) {

        // With no results there is no agency to route to, so only a toast is shown.
        if (agencyList == null || agencyList.size() == 0) {
            Toast.makeText(ServiceNetworkResultActivity.this, R.string.service_network_result_no_agencies, Toast.LENGTH_LONG).show();
            return;
        }

        int padding = Sizes.getInstance(this).getDip(5);

        // Each button compares its own id with the tapped view's id, so exactly one of the three
        // gets the highlighted resources.
        ibWalking.setImageResource(view.getId() == ibWalking.getId() ? R.mipmap.ic_walking_click : R.drawable.bmp_walking);
        ibWalking.setBackgroundDrawable(getResources().getDrawable(view.getId() == ibWalking.getId() ? R.drawable.left_around_red : R.drawable.left_around_white));
        ibWalking.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        ibWalking.setPadding(padding, padding, padding, padding);

        ibCar.setImageResource(view.getId() == ibCar.getId() ? R.mipmap.ic_car_click : R.drawable.bmp_car);
        ibCar.setBackgroundColor(view.getId() == ibCar.getId() ? getResources().getColor(R.color.floating) : Color.parseColor("#FFFFFF"));
        ibCar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        ibCar.setPadding(padding, padding, padding, padding);

        ibRoute.setImageResource(view.getId() == ibRoute.getId() ? R.mipmap.ic_route_click : R.drawable.bmp_route);
        ibRoute.setBackgroundDrawable(getResources().getDrawable(view.getId() == ibRoute.getId() ? R.drawable.right_around_red : R.drawable.right_around_white));
        ibRoute.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        ibRoute.setPadding(padding, padding, padding, padding);

        try {
            Location lastLocation = IntegradorApplication.getInstance().getLocation();

            if (lastLocation != null) {
                if(view.getId() == ibWalking.getId() ) {

                    new Directions(this, "walking", new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()),
                            new LatLng(agencia.getLatitude(), agencia.getLongitude()), handler);
                } else if(view.getId() == ibCar.getId() ){
                    new Directions(this,"driving", new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()),
                            new LatLng(agencia.getLatitude(), agencia.getLongitude()),handler);

                } else {
                    navigate(agencia.getLatitude(), agencia.getLongitude());
                }
            }
        } catch (Exception ex) {
            Log.e(ServiceNetworkResultActivity.class.toString(), "Error in search agency");
        }
    }

    /**
     * Receives the travel-time reply from Directions. Offline, it shows a prompt in the time
     * field; with a poor connection, it shows a dialog. Only messages with what equal to 0 and
     * non-blank text update the time.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
			if (Util.isOnline(getBaseContext())) {
				if (Util.checksConnectionQuality(getBaseContext())) {
					if (msg.what == 0) {
						String texto = msg.obj.toString().trim();
						if (!Strings.isNullOrWhite(texto)) {
							// Each replacement runs on the output of the ones before it, so a
							// plural unit is rewritten before its singular is checked. E.g. "1
							// hour 5 mins" becomes "1 h 5 min".
							String value = texto.replace("years", "anos").replace("year", "ano").replace("months", "meses").replace("month", "mês").replace("weeks", "sem").replace("week", "sem").replace("days", "dias").replace("day", "dia").replace("hours", "h").replace("hour", "h").replace("minutes", "min").replace("mins", "min").replace("minute", "min").replace("seconds", "seg").replace("second", "seg");
							tvTime.setText(ServiceNetworkResultActivity.this.textFormatted(value));
						}
					}
				} else {
					Util.showDialogCustom(ServiceNetworkResultActivity.this, getString(R.string.titleConexao), getString(R.string.textConexao));
				}
			} else {
				tvTime.setText("Ative a internet...");
			}
        }
    };

    // Removes the spaces that follow a digit, joining each number to its unit
    public String textFormatted(String value){

        // Example: "1 h 5 min" has spaces at 1, 3 and 5. The space at 1 follows "1" and is
        // dropped, giving "1h 5 min". The space at 3 shifts to 2, follows "h" and stays. The space
        // at 5 shifts to 4, follows "5" and is dropped, giving "1h 5min".
        try {
            List<Integer> location = getListSpace(value);
            // Counts removed spaces; each removal shortens the string by one, so later positions
            // from the original scan are moved left by this amount.
            int subtract = 0;
            for(int i=0; i<location.size(); i++){
                int position = location.get(i)-subtract;
                String v = value.substring(position-1, position);
                if(isNumeric(v)) {
                    String before = value.substring(0, position).trim();
                    String after = value.substring(position + 1).trim();
                    value = before + after;
                    subtract++;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Returns the index of every single space character in ascending order, e.g. "1 h 5" gives [1,
     * 3].
     */
    public List<Integer> getListSpace(String text){
        List<Integer> location = new ArrayList<Integer>();
        Pattern p = Pattern.compile(" ");
        Matcher m = p.matcher(text);
        while(m.find()) {
            location.add(m.start(0));
        }
        return location;
    }

    /**
     * True when every character is a digit; an empty string also returns true, because the loop
     * never runs.
     */
    public boolean isNumeric(String str){
        for (char c : str.toCharArray()) {
            if (!Character.isDigit(c)) return false;
        }
        return true;
    }

    private void navigate(double latitude, double longitude) {

        // Builds a geo URI with the same coordinates as centre and query, e.g.
        // "geo:-23.5,-46.6?q=-23.5,-46.6", and hands it to whichever app handles ACTION_VIEW for
        // it.
        String geoUri = "geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude;
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri));
        startActivity(mapIntent);
    }

    /**
     * Sets the header title and detail line from the search type. Neighbourhood and city searches
     * resolve their extra as a database id through the DAO chain up to the state; CEP and code
     * searches print the extra directly. Search types without a case leave the header as laid out.
     */
    private void create() {

        switch (agencySearchHelper.getSearchType()) {
            case BY_ALL:
                tvResultType.setText(R.string.service_network_result_all_agencies);
                tvResultDetail.setVisibility(View.GONE);
                break;

            case BY_NEAR:
                tvResultType.setText(R.string.service_network_result_near);
                tvResultDetail.setVisibility(View.GONE);
                break;

            case BY_NEIGBOORHOOD:
                tvResultType.setText(R.string.service_network_result_located_at);
                tvResultDetail.setVisibility(View.VISIBLE);
                // The extra is a neighbourhood id; its city and then that city's state are looked
                // up to build "Neighbourhood, City - UF".
                Bairro bairro = new BairroDAO(this).getById(Integer.valueOf(agencySearchHelper.getExtra()));
                Cidade cidade = new CidadeDAO(this).getById(bairro.getCidade_id());
                Estado estado = new EstadoDAO(this).getById(cidade.getEstado_id());
                tvResultDetail.setText(bairro.getName().trim() + ", " + cidade.getName().trim() + " - " + estado.getUF());
                break;

            case BY_CITY:
                tvResultType.setText(R.string.service_network_result_located_at);
                tvResultDetail.setVisibility(View.VISIBLE);
                Cidade vCidade = new CidadeDAO(this).getById(Integer.parseInt(agencySearchHelper.getExtra()));
                Estado eEstado = new EstadoDAO(this).getById(vCidade.getEstado_id());
                tvResultDetail.setText(vCidade.getName().trim() + " - " + eEstado.getUF());
                break;

            case BY_CEP:
                tvResultType.setText(R.string.service_network_result_located_at);
                tvResultDetail.setVisibility(View.VISIBLE);

                String zipCode = agencySearchHelper.getExtra();
                tvResultDetail.setText("CEP: " + zipCode.substring(0, 5) + "-" + zipCode.substring(5));
                break;

            case BY_CODE:
                tvResultType.setText(R.string.service_network_result_located_at);
                tvResultDetail.setVisibility(View.VISIBLE);
                tvResultDetail.setText("Código: " + agencySearchHelper.getExtra());
                break;
        }
    }

    /**
     * Shows an agency's address, neighbourhood, state and phone in the footer and makes it the
     * current agencia. It then selects walking mode, which also requests a new walking time.
     */
    private void fillFooter(Agencia agencia) {

        // The label says "nearest" only when this agency has the same id as the first list entry.
        tvAgencieType.setText(getType(agencia.getId() == agencyList.get(0).getId()));
        this.agencia = agencia;

        Bairro bairroResult    = new BairroDAO(this).getById(agencia.getBairro());
        String estado = new EstadoDAO(this).getById(agencia.getEstado()).getUF().trim();
        tvAddress.setText(WordUtils.capitalize(agencia.getEndereco().toLowerCase()));
        // WordUtils capitalises each word, so a neighbourhood "CENTRO" in state "sp" shows as
        // "Centro - SP"; without a neighbourhood name, only the state is shown.
        tvNeighborhood.setText(WordUtils.capitalize(bairroResult != null && !Strings.isNullOrWhite(bairroResult.getName()) ? bairroResult.getName().toLowerCase()+ " - " +estado.toUpperCase() : estado.toUpperCase()));

        // Visibility depends on getTelefone, while the displayed text comes from getContactPhone.
        if (Strings.isNullOrWhite(agencia.getTelefone())) {
            tvPhone.setVisibility(View.GONE);
        } else {
            tvPhone.setText(agencia.getContactPhone());
            tvPhone.setVisibility(View.VISIBLE);
        }

        clickFooterType(ibWalking);
        serviceNetworkFooter.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the footer label for the current agency type, with a gendered "nearest" suffix when
     * closer is true. For example, TYPE_24HORAS with closer true gives "Banco 24h mais próximo:",
     * and any other type gives "Agência:".
     */
    private String getType(boolean closer) {
        String value = "Agência";
        switch (agencySearchHelper.getAgencyType()) {
            case TYPE_AGENCIA:
            case TYPE_PRIME:
                value = (closer ? String.format("%s mais próxim%s", "Agência", "a") : "Agência");
                break;

            case TYPE_24HORAS:
                value = (closer ? String.format("%s mais próxim%s", "Banco 24h", "o") : "Banco 24h");
                break;

            case TYPE_ATENDIMENTO:
                value = (closer ? String.format("%s mais próxim%s", "Máquina", "a") : "Máquina");
                break;

            case TYPE_EXPRESSO:
                value = (closer ? String.format("%s mais próxim%s", "Correspondente", "o") : "Correspondente");
                break;
        }

        return value + ":";
    }

    /**
     * Measures the list's full height, starts it at 0 and grows it in step with the animation. At
     * the end the height is set to WRAP_CONTENT so later content changes resize it. The duration
     * equals the height in dp as milliseconds, e.g. 300px at density 2 lasts 150ms.
     */
    private void expand() {
        icAgencyIndicator.setImageResource(R.mipmap.ic_less);
        serviceNetworkTypeList.measure(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final int targetHeight = serviceNetworkTypeList.getMeasuredHeight();

        serviceNetworkTypeList.getLayoutParams().height = 0;
        serviceNetworkTypeList.setVisibility(View.VISIBLE);
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                serviceNetworkTypeList.getLayoutParams().height = interpolatedTime == 1
                        ? LinearLayout.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);
                serviceNetworkTypeList.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        animation.setDuration((int) (targetHeight / serviceNetworkTypeList.getContext().getResources().getDisplayMetrics().density));
        serviceNetworkTypeList.startAnimation(animation);
    }

    private void collapse() {
        icAgencyIndicator.setImageResource(R.mipmap.ic_plus);
        // Uses the height from the last measure; the list shrinks linearly and is set to GONE on
        // the final frame, and expand resets the height to 0 before showing it again.
        final int initialHeight = serviceNetworkTypeList.getMeasuredHeight();

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    serviceNetworkTypeList.setVisibility(View.GONE);
                } else {
                    serviceNetworkTypeList.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    serviceNetworkTypeList.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Collapse speed of 1dp/ms
        animation.setDuration((int) (initialHeight / serviceNetworkTypeList.getContext().getResources().getDisplayMetrics().density));
        serviceNetworkTypeList.startAnimation(animation);
    }

    @Override
    public void onDestroy() {
        // Removes the map fragment explicitly and only logs if the transaction fails; my-location
        // is turned off before the activity is torn down.
        if (supportMapFragment != null) {
            try {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.remove(supportMapFragment);
                ft.commit();
            } catch (Exception e) {
                Log.d(ServiceNetworkResultActivity.class.toString(), "onDestroyView() - Remove Map error");
            }
        }
        stopMyLocation();
        super.onDestroy();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Keeps the map for later calls and hides the built-in my-location button before location
        // tracking starts.
        mGoogleMap = googleMap;
        mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);

        onMapPosition();
    }

    /**
     * Turns on the map's my-location layer and registers the listener that loads agencies on the
     * first fix, but only when hasPermission passes and both fine and coarse location are granted.
     * With hasPermission passing but a grant missing, both permissions are requested. Also called
     * from onResume and after the permission result.
     */
    public void onMapPosition(){
        if(hasPermission(locationPermission)) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (mGoogleMap != null) {
                    mGoogleMap.setMyLocationEnabled(true);

                    mGoogleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                        @Override
                        public void onMyLocationChange(Location location) {
                            // Stores the fix in the application before getAgencies, which reads it
                            // from there for distances and the camera.
                            if (!isFilled) {
                                IntegradorApplication.getInstance().setLocation(location);
                                getAgencies();
                                isFilled = true;
                            }
                        }
                    });
                }
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSIONS_REQUEST_RETURN);
            }
        } else {
            if(boolPermission) {
                boolPermission = true;
                messagePermission(this, locationPermission, getResources().getString(R.string.localizacao_titulo), getResources().getString(R.string.localizacao_mensagem));
            }
        }
    }

    @Override public void onRequestPermissionsResult (int requestCode, String permissions[], int[] grantResults) {
        // Retries only when both requested permissions were granted; the non-short-circuit &
        // evaluates both sides but gives the same result as &&.
        if (requestCode == PERMISSIONS_REQUEST_RETURN && grantResults.length >= 2 && (grantResults[0] == PackageManager.PERMISSION_GRANTED & grantResults[1] == PackageManager.PERMISSION_GRANTED)){
            onMapPosition();
        }
    }

    /**
     * True when the last load returned at least one agency, in which case the footer has already
     * set agencia for the camera.
     */
    private boolean zoomCameraInAgency(){
        if(agencyList != null && agencyList.size() > 0){
            return true;
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The Up arrow closes this screen.
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registers location tracking on return, but only once the map exists; before that,
        // onMapReady does it.
        if (mGoogleMap != null)
            onMapPosition();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Location tracking stops whenever the screen is not in the foreground.
        stopMyLocation();
    }

    private void stopMyLocation() {
        // Disables the layer only when it is on and a location permission is still granted, since
        // setMyLocationEnabled requires one.
        if (mGoogleMap != null && mGoogleMap.isMyLocationEnabled())
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                mGoogleMap.setMyLocationEnabled(false);
    }
}
