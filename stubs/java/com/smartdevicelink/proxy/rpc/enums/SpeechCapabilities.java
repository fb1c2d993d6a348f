// Stand-in for SmartDeviceLink's SpeechCapabilities (the car's head unit link).
package com.smartdevicelink.proxy.rpc.enums;

public enum SpeechCapabilities {
    TEXT
}
