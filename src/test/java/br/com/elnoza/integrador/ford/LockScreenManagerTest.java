/*
 * Checks that the lock screen status follows the HMI level: REQUIRED at HMI_FULL, OPTIONAL at
 * HMI_BACKGROUND, and OFF while navigation runs.
 */
package br.com.elnoza.integrador.ford;

import static org.junit.Assert.assertEquals;

import com.smartdevicelink.proxy.rpc.enums.HMILevel;

import org.junit.Test;

/** Tela de bloqueio: obrigatória com o app em primeiro plano no painel, não durante a navegação. */
public class LockScreenManagerTest {

    @Test
    public void estadoSegueONivelDoPainel() {
        // LockScreenManager keeps its state in static fields, so each flag is set explicitly
        // before asserting.
        LockScreenManager.setNavigationRunning(false);
        LockScreenManager.setRechargeCalled(false);
        LockScreenManager.setHMILevelState(HMILevel.HMI_FULL);
        LockScreenManager.updateLockScreen();
        assertEquals(LockScreenStatus.REQUIRED, LockScreenManager.getLockScreenStatus());

        LockScreenManager.setHMILevelState(HMILevel.HMI_BACKGROUND);
        LockScreenManager.updateLockScreen();
        assertEquals(LockScreenStatus.OPTIONAL, LockScreenManager.getLockScreenStatus());

        LockScreenManager.setHMILevelState(HMILevel.HMI_FULL);
        LockScreenManager.setNavigationRunning(true);
        // OFF appears without calling updateLockScreen, so getLockScreenStatus checks the
        // navigation flag directly.
        assertEquals(LockScreenStatus.OFF, LockScreenManager.getLockScreenStatus());
        // The flag is reset because static state outlives this test.
        LockScreenManager.setNavigationRunning(false);
    }
}
