// Stand-in for SmartDeviceLink's SoftButtonType (the car's head unit link).
package com.smartdevicelink.proxy.rpc.enums;

public enum SoftButtonType {
    SBT_BOTH
}
