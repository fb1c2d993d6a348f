// Stand-in for SmartDeviceLink's TCPTransportConfig (the car's head unit link): where a head unit
// emulator listens; the stand-in proxy connects to no address.
package com.smartdevicelink.transport;

public class TCPTransportConfig {

    public TCPTransportConfig(int port, String ipAddress, boolean autoReconnect) {
    }
}
