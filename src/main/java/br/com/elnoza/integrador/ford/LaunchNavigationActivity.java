/*
 * Wakes the device and shows over the lock screen to start turn-by-turn navigation to the
 * coordinates in the "coordenadas" extra. onCreate only sets the window flags and builds a
 * google.navigation view intent. That intent is launched when the window gains focus, then
 * LockScreenManager is told navigation is running and the activity finishes.
 */
package br.com.elnoza.integrador.ford;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;

import br.com.elnoza.integrador.utils.ActivityBase;

/**
 * Activity que inicia a navegação
 */
public class LaunchNavigationActivity extends ActivityBase{

    private Intent navigationIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);
        
        // These flags let the window appear over the keyguard and wake the screen, so the launch
        // also works while the device is locked.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        
        String coordenadas = getIntent().getStringExtra("coordenadas");

        navigationIntent = new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse("google.navigation:q=" + coordenadas));
        // NEW_TASK starts navigation in its own task, and REORDER_TO_FRONT brings an existing
        // instance forward instead of stacking a new one.
        navigationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        navigationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	}


    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
        {
            if(navigationIntent != null)
            {
                startActivity(navigationIntent);

                LockScreenManager.setNavigationRunning(true);
            }
            finish();
        }
        else
        {
            // On focus loss the lock-screen flags are removed, so the window no longer overrides
            // the keyguard.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
}
