package br.com.elnoza.integrador.ford;

import com.smartdevicelink.proxy.rpc.enums.HMILevel;

/**
 * Estado da tela de bloqueio exigida enquanto o app está em primeiro plano no painel do carro:
 * obrigatória em HMI_FULL/HMI_LIMITED, opcional em HMI_BACKGROUND, desligada sem conexão ou
 * enquanto a navegação ou a ligação de recarga estão no celular.
 */
public class LockScreenManager {

    private static HMILevel hmiLevel;
    private static boolean navigationRunning;
    private static boolean rechargeCalled;
    private static LockScreenStatus lockScreenStatus = LockScreenStatus.OFF;

    public static synchronized void setHMILevelState(HMILevel level) {
        hmiLevel = level;
    }

    public static synchronized void setNavigationRunning(boolean running) {
        navigationRunning = running;
        updateLockScreen();
    }

    public static synchronized void setRechargeCalled(boolean called) {
        rechargeCalled = called;
    }

    /** Recalcula o estado da tela de bloqueio a partir do nível do painel. */
    public static synchronized void updateLockScreen() {
        if (hmiLevel == null || hmiLevel == HMILevel.HMI_NONE || navigationRunning || rechargeCalled) {
            lockScreenStatus = LockScreenStatus.OFF;
        } else if (hmiLevel == HMILevel.HMI_BACKGROUND) {
            lockScreenStatus = LockScreenStatus.OPTIONAL;
        } else {
            lockScreenStatus = LockScreenStatus.REQUIRED;
        }
    }

    public static synchronized void clearLockScreen() {
        lockScreenStatus = LockScreenStatus.OFF;
    }

    public static synchronized LockScreenStatus getLockScreenStatus() {
        return lockScreenStatus;
    }
}
