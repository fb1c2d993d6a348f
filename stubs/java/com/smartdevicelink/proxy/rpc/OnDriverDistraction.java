// Stand-in for SmartDeviceLink's OnDriverDistraction notification (the car's head unit link).
package com.smartdevicelink.proxy.rpc;

public class OnDriverDistraction {
}
