// Stand-in for SmartDeviceLink's DisplayType (the car's head unit link).
package com.smartdevicelink.proxy.rpc.enums;

public enum DisplayType {
    GEN3_8_INCH
}
