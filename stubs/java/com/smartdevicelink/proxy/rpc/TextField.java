// Stand-in for SmartDeviceLink's TextField RPC struct (the car's head unit link): a text field the
// head unit's display has.
package com.smartdevicelink.proxy.rpc;

public class TextField {
}
