// Stand-in for SmartDeviceLink's TextAlignment (the car's head unit link).
package com.smartdevicelink.proxy.rpc.enums;

public enum TextAlignment {
    CENTERED
}
