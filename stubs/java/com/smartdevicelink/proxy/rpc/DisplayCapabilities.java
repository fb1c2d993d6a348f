// Stand-in for SmartDeviceLink's DisplayCapabilities RPC struct (the car's head unit link): what
// the head unit's screen offers; this one is a plain text display.
package com.smartdevicelink.proxy.rpc;

import com.smartdevicelink.proxy.rpc.enums.DisplayType;

import java.util.ArrayList;
import java.util.List;

public class DisplayCapabilities {

    public DisplayType getDisplayType() {
        return null;
    }

    public List<TextField> getTextFields() {
        return new ArrayList<>();
    }

    public List<String> getTemplatesAvailable() {
        return new ArrayList<>();
    }

    public Boolean getGraphicSupported() {
        return Boolean.FALSE;
    }
}
