/*
 * Tests the service-network screens after the TrackingTest helpers have prepared the device before
 * each test. The first test checks the Home agency name, then opens the network from the menu and
 * accepts the database update, which writes a zip file. A near-me search then fills a result list
 * and map with seven points. Clicking markers gives travel times in two modes, and an info window
 * opens agency details with call and route intents. The second test checks CEP validation and the
 * state, city and neighbourhood search. Responses arrive on another thread, so helpers sleep and
 * idle until a TextView gets text or a map callback has run.
 */
package br.com.elnoza.integrador.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

import br.com.elnoza.integrador.MainActivity;
import br.com.elnoza.integrador.R;
import br.com.elnoza.tracking.TrackingTest;

/** Rede de atendimento pelo menu, com o aparelho (GPS, Wi-Fi) na Avenida Paulista. */
@RunWith(RobolectricTestRunner.class)
public class ServiceNetworkTest {

    /**
     * The application instance that receives the permissions and device setup before each test.
     */
    private Application app;

    /**
     * Runs before each test, so the granted permissions and whatever the TrackingTest helpers set
     * are in place before MainActivity first starts.
     */
    @Before
    public void aparelho() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE);
        TrackingTest.wifi(app);
        TrackingTest.naPaulista(app);
    }

    @Test
    public void pertoDeMimNoMapaRotaEDetalhes() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView naHome = (TextView) main.findViewById(R.id.tvNomeAgencia);
        // Waits until the Home card shows an agency name, expected to be the nearest one.
        esperar(naHome);
        assertEquals("Agência Paulista 0001", naHome.getText().toString());

        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.rede_de_atendimento));
        // a base semeada de raw/bank_ra é mais velha que a do stand-in: o usuário aceita atualizar
        File zip = new File(main.getFilesDir(), "databases/bank_ra.zip");
        // File.lastModified returns 0 when the file does not exist, so this asserts that no
        // updated zip is present before the user accepts.
        assertEquals(0, zip.lastModified());
        AlertDialog atualizar = null;
        // Polls up to 200 times at 20 ms for a support AlertDialog that is showing; the latest
        // dialog may be of another class or already closed.
        for (int i = 0; i < 200 && atualizar == null; i++) {
            Thread.sleep(20);
            idle();
            if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
                atualizar = (AlertDialog) ShadowDialog.getLatestDialog();
            }
        }
        // After accepting, it polls until the zip has a nonzero modification time, which means the
        // downloaded file was written.
        atualizar.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 200 && zip.lastModified() == 0; i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(zip.lastModified() > 0);
        View busca = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        // Choosing the agency type and then near-me starts the result activity, which the test
        // builds from the captured intent.
        busca.findViewById(R.id.type_agency).performClick();
        busca.findViewById(R.id.llNearMe).performClick();
        Intent resultado = shadowOf(main).getNextStartedActivity();

        ServiceNetworkResultActivity lista = Robolectric.buildActivity(ServiceNetworkResultActivity.class, resultado).setup().get();
        TextView tempo = (TextView) lista.findViewById(R.id.service_network_time);
        // The time label stays empty until results arrive, so filling it in marks the end of
        // loading.
        esperar(tempo);
        // as 6 agências da base semeada e a nova da base atualizada, da mais próxima à mais longe
        assertEquals(7, ((ListView) lista.findViewById(R.id.service_network_list)).getAdapter().getCount());
        // Markers follow the list order by distance, so index 0 is the nearest point.
        GoogleMap mapa = mapa(lista);
        assertEquals(7, mapa.getMarkers().size());
        assertEquals("0001 - Agência Paulista", mapa.getMarkers().get(0).getTitle());
        assertEquals("9990 - Agência Nova Praça", mapa.getMarkers().get(1).getTitle());

        Marker pinheiros = mapa.getMarkers().get(2);
        assertEquals("0002 - Agência Pinheiros", pinheiros.getTitle());
        // Clears the time label before each wait, so esperar blocks until the new route time
        // arrives instead of returning at once on the old text.
        mapa.clickMarker(pinheiros);
        tempo.setText("");
        esperar(tempo);
        assertEquals("Agência:", ((TextView) lista.findViewById(R.id.tvAgencieType)).getText().toString());
        // The default mode gives 49min to Pinheiros, and the car button gives 8min.
        assertEquals("49min", tempo.getText().toString());
        tempo.setText("");
        lista.findViewById(R.id.ibCar).performClick();
        esperar(tempo);
        assertEquals("8min", tempo.getText().toString());

        // Campinas fica a horas daqui: as unidades viram "h" e "min" sem perder dígitos
        Marker campinas = mapa.getMarkers().get(3);
        assertEquals("0004 - Agência Campinas Centro", campinas.getTitle());
        mapa.clickMarker(campinas);
        tempo.setText("");
        esperar(tempo);
        // Times longer than an hour are shown as hours plus minutes, for example 21h 54min, or 3h
        // 39min by car.
        assertEquals("21h 54min", tempo.getText().toString());
        tempo.setText("");
        lista.findViewById(R.id.ibCar).performClick();
        esperar(tempo);
        assertEquals("3h 39min", tempo.getText().toString());

        // Tapping a marker's info window starts the agency detail activity for that point.
        mapa.clickInfoWindow(pinheiros);
        ServiceNetworkAgencyActivity agencia = Robolectric.buildActivity(ServiceNetworkAgencyActivity.class,
                shadowOf(lista).getNextStartedActivity()).setup().get();
        assertEquals("AG 0002 - Agência Pinheiros", texto(agencia, R.id.agency_title));
        assertEquals("05422-001", texto(agencia, R.id.agency_zipcode));
        assertEquals("10h às 16h", texto(agencia, R.id.agency_time));
        assertEquals(3, ((ViewGroup) agencia.findViewById(R.id.agency_services)).getChildCount());
        // The dial button fires ACTION_CALL with a tel: URI of the agency number, and the
        // CALL_PHONE permission is granted in the setup.
        agencia.findViewById(R.id.agency_dial).performClick();
        Intent ligar = shadowOf(agencia).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, ligar.getAction());
        assertEquals("tel:30001002", ligar.getDataString());
        agencia.findViewById(R.id.agency_trace_route).performClick();
        // The route button opens a geo: URI whose coordinates start with -23.56 and -46.68,
        // followed by a query.
        assertTrue(shadowOf(agencia).getNextStartedActivity().getDataString().matches("geo:-23\\.56\\d*,-46\\.68\\d*\\?q=.*"));
    }

    @Test
    public void cepInvalidoCepEEstadoCidadeBairro() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.rede_de_atendimento));
        idle();
        View busca = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        // Clears earlier started activities, so the later null check only reflects what the
        // invalid CEP click started.
        shadowOf(main).clearNextStartedActivities();
        EditText cep = (EditText) busca.findViewById(R.id.ETCepCode);
        // A five-digit CEP is rejected with a toast and starts nothing, while the eight-digit one
        // opens results headed with the formatted CEP.
        cep.setText("01310");
        busca.findViewById(R.id.btn_search_number).performClick();
        assertEquals(main.getString(R.string.service_network_erro_search_number), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        cep.setText("01310150");
        busca.findViewById(R.id.btn_search_number).performClick();
        ServiceNetworkResultActivity porCep = Robolectric.buildActivity(ServiceNetworkResultActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("CEP: 01310-150", texto(porCep, R.id.service_network_detail));
        TextView tempo = (TextView) porCep.findViewById(R.id.service_network_time);
        esperar(tempo);
        assertEquals("0001 - Agência Paulista", mapa(porCep).getMarkers().get(0).getTitle());

        Spinner estado = (Spinner) busca.findViewById(R.id.SState);
        Spinner cidade = (Spinner) busca.findViewById(R.id.SCity);
        Spinner bairro = (Spinner) busca.findViewById(R.id.Sneighborhood);
        // Selection listeners run through the looper, so each setSelection is followed by idle
        // before the dependent spinner is read.
        estado.setSelection(26);
        idle();
        // Each dependent spinner starts with a header entry at index 0, so index 2 is the second
        // real option.
        assertEquals("[CIDADE, Campinas, São Paulo]", itens(cidade));
        cidade.setSelection(2);
        idle();
        assertEquals("[BAIRRO, BELA VISTA, PINHEIROS]", itens(bairro));
        bairro.setSelection(2);
        idle();
        busca.findViewById(R.id.btn_search_state).performClick();
        ServiceNetworkResultActivity porBairro = Robolectric.buildActivity(ServiceNetworkResultActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Pinheiros, São Paulo - SP", texto(porBairro, R.id.service_network_detail));
        esperar((TextView) porBairro.findViewById(R.id.service_network_time));
        // Searching by neighbourhood narrows the map down to the single Pinheiros agency.
        assertEquals(1, mapa(porBairro).getMarkers().size());
        assertEquals("0002 - Agência Pinheiros", mapa(porBairro).getMarkers().get(0).getTitle());
    }

    /**
     * Builds "[a, b, c]" by putting "[" before the first item and ", " before the others; an empty
     * adapter yields only "]".
     */
    private static String itens(Spinner spinner) {
        StringBuilder itens = new StringBuilder();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            itens.append(i == 0 ? "[" : ", ").append(spinner.getAdapter().getItem(i));
        }
        return itens.append("]").toString();
    }

    /**
     * getMapAsync delivers the map to a callback. A one-element array carries it out of the
     * anonymous class, and idle lets the callback run. It returns null if the callback has not
     * run.
     */
    private static GoogleMap mapa(ServiceNetworkResultActivity lista) {
        final GoogleMap[] mapa = new GoogleMap[1];
        ((SupportMapFragment) lista.getSupportFragmentManager().findFragmentById(R.id.service_network_map))
                .getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        mapa[0] = googleMap;
                    }
                });
        idle();
        return mapa[0];
    }

    private static String texto(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Espera a resposta do stand-in (outra thread) chegar ao texto. */
    private static void esperar(TextView texto) throws InterruptedException {
        // Polls up to 200 times at 20 ms. It returns without failing even if the text stays empty,
        // so the assertions after it catch a missing response.
        for (int i = 0; i < 200 && texto.getText().length() == 0; i++) {
            Thread.sleep(20);
            idle();
        }
    }

    private static void idle() {
        // Same 100 ms advance of the main looper as in the registration test.
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
    }
}
