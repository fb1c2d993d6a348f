// Stand-in for SmartDeviceLink's InteractionMode (the car's head unit link).
package com.smartdevicelink.proxy.rpc.enums;

public enum InteractionMode {
    BOTH
}
