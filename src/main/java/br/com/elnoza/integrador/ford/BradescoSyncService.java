/*
 * Passes the SYNC proxy lifecycle and every listener callback straight to the shared
 * BradescoSyncInterface singleton, so the service keeps no state of its own. onStartCommand hands
 * the service in as the proxy listener, and onDestroy finishes the proxy.
 */
package br.com.elnoza.integrador.ford;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.smartdevicelink.exception.SdlException;
import com.smartdevicelink.proxy.interfaces.IProxyListenerALM;
import com.smartdevicelink.proxy.rpc.OnButtonPress;
import com.smartdevicelink.proxy.rpc.OnCommand;
import com.smartdevicelink.proxy.rpc.OnDriverDistraction;
import com.smartdevicelink.proxy.rpc.OnHMIStatus;
import com.smartdevicelink.proxy.rpc.PerformInteractionResponse;

/**
 * Serviço que mantém a ligação com o SYNC enquanto há Bluetooth: ao iniciar cria o proxy de
 * BradescoSyncInterface com este serviço como ouvinte e repassa a ela cada aviso do painel; ao
 * parar encerra o proxy. Iniciado e parado por BradescoSyncReceiver.
 */
public class BradescoSyncService extends Service implements IProxyListenerALM {

    public static void startService(Context context, Intent intent) {
        context.startService(new Intent(context, BradescoSyncService.class));
    }

    public static void stopService(Context context, Intent intent) {
        context.stopService(new Intent(context, BradescoSyncService.class));
    }

    /**
     * Asks for a stop and then a start, so onDestroy finishes the current proxy and onStartCommand
     * runs initialize again.
     */
    public static void resetService(Context context, Intent intent) {
        stopService(context, intent);
        startService(context, intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        BradescoSyncInterface.getInstance().initialize(this);
        // START_STICKY lets the system recreate the service after killing it, and then
        // onStartCommand calls initialize again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        try {
            BradescoSyncInterface.getInstance().finish();
        } catch (SdlException e) {
            // A failing finish is printed and not rethrown, so super.onDestroy still runs.
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding returns no binder; the static helpers above only start and stop the service.
        return null;
    }

    @Override
    public void onOnHMIStatus(OnHMIStatus notification) {
        BradescoSyncInterface.getInstance().onOnHMIStatus(notification);
    }

    @Override
    public void onProxyClosed(String info, Exception e) {
        try {
            // The interface's onProxyClosed can throw SdlException, which this listener signature
            // does not allow, so it is caught and printed here.
            BradescoSyncInterface.getInstance().onProxyClosed(info, e);
        } catch (SdlException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onOnCommand(OnCommand notification) {
        BradescoSyncInterface.getInstance().onOnCommand(notification);
    }

    @Override
    public void onOnButtonPress(OnButtonPress notification) {
        BradescoSyncInterface.getInstance().onOnButtonPress(notification);
    }

    @Override
    public void onOnDriverDistraction(OnDriverDistraction notification) {
        BradescoSyncInterface.getInstance().onOnDriverDistraction(notification);
    }

    @Override
    public void onPerformInteractionResponse(PerformInteractionResponse response) {
        BradescoSyncInterface.getInstance().onPerformInteractionResponse(response);
    }
}
