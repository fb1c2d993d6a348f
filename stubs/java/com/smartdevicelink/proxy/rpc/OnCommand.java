// Stand-in for SmartDeviceLink's OnCommand notification (the car's head unit link): the driver
// chose a command, by menu or voice.
package com.smartdevicelink.proxy.rpc;

public class OnCommand {

    private final Integer cmdID;

    public OnCommand(Integer cmdID) {
        this.cmdID = cmdID;
    }

    public Integer getCmdID() {
        return cmdID;
    }
}
