/*
 * Exercises the phone-to-SYNC link through broadcasts. @Before grants location permissions and
 * enables Bluetooth and the GPS provider. conecta sends ACL_CONNECTED, checks that
 * BradescoSyncService was started, builds it and returns the proxy held by the
 * BradescoSyncInterface singleton. Each test then selects panel commands and choices and inspects
 * the started intents. @After sends ACL_DISCONNECTED, expects the service to stop and the proxy to
 * be cleared. Every test must call conecta, because the teardown uses the service controller it
 * stores.
 */
package br.com.elnoza.integrador.ford;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.smartdevicelink.proxy.SdlProxyALM;
import com.smartdevicelink.proxy.rpc.Choice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import br.com.elnoza.integrador.MainActivity;

/** O celular conecta ao SYNC do carro por Bluetooth; o motorista usa os comandos no painel. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private Application app;
    private LocationManager lm;
    /**
     * Set by conecta and destroyed in desconecta.
     */
    private ServiceController<BradescoSyncService> servico;

    @Before
    public void aparelho() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** O carro desconecta: o serviço para e o painel é liberado. */
    @After
    public void desconecta() {
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        idle();
        // The disconnect broadcast must stop the service before the controller is destroyed.
        assertEquals(BradescoSyncService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        servico.destroy();
        assertNull(BradescoSyncInterface.getInstance().proxy);
    }

    @Test
    public void bdnMaisProximoDaListaAbreANavegacao() throws Exception {
        // o app já foi aberto uma vez: a Home deixou a base da rede de atendimento no aparelho
        Robolectric.buildActivity(MainActivity.class).setup();
        // A position near the first listed branch is simulated, so it comes first.
        SdlProxyALM painel = conecta();
        Location aqui = new Location(LocationManager.GPS_PROVIDER);
        aqui.setLatitude(-23.5640);
        aqui.setLongitude(-46.6530);
        aqui.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(aqui);

        painel.selectCommand(Command.ATM.getID());
        idle();
        StringBuilder lista = new StringBuilder();
        // Choice set 1000 holds the options; their ids start at 1001 and their names are numbered
        // from 1.
        for (Choice c : painel.choiceSets.get(1000)) {
            lista.append(c.getChoiceID()).append(' ').append(c.getMenuName()).append('\n');
        }
        assertEquals("1001 1) Autoatendimento Paulista\n1002 2) Autoatendimento Copacabana\n1003 3) Autoatendimento Savassi\n",
                lista.toString());
        painel.choose(1001);
        idle();
        Intent navegar = shadowOf(app).getNextStartedActivity();
        // Window focus is what makes LaunchNavigationActivity start the navigation intent. The
        // coordinates in the URI show float precision widened to double.
        LaunchNavigationActivity rota = Robolectric.buildActivity(LaunchNavigationActivity.class, navegar).setup()
                .windowFocusChanged(true).get();
        assertEquals("google.navigation:q=-23.562999725341797,-46.65399932861328",
                shadowOf(rota).getNextStartedActivity().getDataString());
    }

    @Test
    public void semGpsAvisaERecargaDiscaAOperadora() {
        // ACTION_CALL from the recharge choice needs CALL_PHONE.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        SdlProxyALM painel = conecta();

        // With no simulated location, the command shows the GPS message on the panel and creates
        // no choice set.
        painel.selectCommand(Command.ATM.getID());
        idle();
        assertEquals("Serviço de GPS\nIndisponível", painel.screens.get(painel.screens.size() - 1));
        assertNull(painel.choiceSets.get(1000));

        painel.selectCommand(Command.RECHARGE.getID());
        idle();
        assertEquals(3, painel.choiceSets.get(1000).size());
        // The first recharge choice dials *7000.
        painel.choose(1001);
        idle();
        Intent ligacao = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, ligacao.getAction());
        assertEquals("tel:*7000", ligacao.getDataString());
    }

    /** O celular conecta ao carro: o receptor liga o serviço, que registra os comandos no painel. */
    private SdlProxyALM conecta() {
        // Clearing earlier records makes the next started service the one this broadcast starts.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        idle();
        Intent iniciado = shadowOf(app).getNextStartedService();
        assertEquals(BradescoSyncService.class.getName(), iniciado.getComponent().getClassName());
        // Robolectric does not run the service on its own, so the controller creates it and
        // delivers the start with flags 0 and startId 1.
        servico = Robolectric.buildService(BradescoSyncService.class, iniciado).create().startCommand(0, 1);
        idle();
        SdlProxyALM painel = BradescoSyncInterface.getInstance().proxy;
        // Connecting registers exactly two panel commands, with ids 1 and 2.
        assertEquals("{1=Localizar BDN, 2=Recarga celular}", painel.commands.toString());
        return painel;
    }

    private static void idle() {
        // Runs every task posted to the main looper, which receivers and the service use.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
