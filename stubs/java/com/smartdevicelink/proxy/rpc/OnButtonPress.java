// Stand-in for SmartDeviceLink's OnButtonPress notification (the car's head unit link): the driver
// pressed a soft button.
package com.smartdevicelink.proxy.rpc;

public class OnButtonPress {

    private final Integer customButtonName;

    public OnButtonPress(Integer customButtonName) {
        this.customButtonName = customButtonName;
    }

    public Integer getCustomButtonName() {
        return customButtonName;
    }
}
