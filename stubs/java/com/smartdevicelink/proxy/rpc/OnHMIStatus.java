// Stand-in for SmartDeviceLink's OnHMIStatus notification (the car's head unit link): the level
// the app's interface has on the head unit.
package com.smartdevicelink.proxy.rpc;

import com.smartdevicelink.proxy.rpc.enums.HMILevel;

public class OnHMIStatus {

    private final HMILevel hmiLevel;

    public OnHMIStatus(HMILevel hmiLevel) {
        this.hmiLevel = hmiLevel;
    }

    public HMILevel getHmiLevel() {
        return hmiLevel;
    }
}
