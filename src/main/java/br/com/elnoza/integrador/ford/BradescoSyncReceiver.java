/*
 * Turns Bluetooth link, adapter-state and boot broadcasts into start, stop and reset calls on the
 * sync service, and does nothing when the configured protocol is TCP.
 */
package br.com.elnoza.integrador.ford;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BradescoSyncReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// PROTOCOL is "bluetooth", which never matches "tcp", so this branch always runs.
		if (! Configuration.PROTOCOL.equalsIgnoreCase("tcp")) {
		
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			
			// A device link that connects starts the service, and a link that drops stops it.
			if (intent.getAction().compareTo(BluetoothDevice.ACTION_ACL_CONNECTED) == 0) {
				BradescoSyncService.startService(context, intent);
			}
			else if (intent.getAction().compareTo(BluetoothDevice.ACTION_ACL_DISCONNECTED) == 0) {
				BradescoSyncService.stopService(context, intent);
			}
			else if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// The adapter turning off stops the service, and turning on resets it; other
				// states, or a missing extra read as -1, are ignored.
				if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_TURNING_OFF) {
					BradescoSyncService.stopService(context, intent);
				}
				else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_TURNING_ON) {
					BradescoSyncService.resetService(context, intent);
				}
			}
			else if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
		        // After boot, the service starts only if the device has a Bluetooth adapter.
		        if (mBluetoothAdapter != null) {
					BradescoSyncService.startService(context, intent);
		        }
			}
		}
        
	}

}
