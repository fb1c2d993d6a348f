// Stand-in for SmartDeviceLink's SoftButton RPC struct (the car's head unit link): a button on the
// head unit's screen.
package com.smartdevicelink.proxy.rpc;

import com.smartdevicelink.proxy.rpc.enums.SoftButtonType;

public class SoftButton {

    private Integer softButtonID;
    private String text;
    private SoftButtonType type;

    public void setSoftButtonID(Integer softButtonID) {
        this.softButtonID = softButtonID;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setType(SoftButtonType type) {
        this.type = type;
    }
}
