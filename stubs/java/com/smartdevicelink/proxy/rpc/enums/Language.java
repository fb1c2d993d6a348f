// Stand-in for SmartDeviceLink's Language (the car's head unit link).
package com.smartdevicelink.proxy.rpc.enums;

public enum Language {
    PT_BR
}
