// Stand-in for SmartDeviceLink's IProxyListenerALM (the car's head unit link): the callbacks of the
// head unit that the app's SYNC module reacts to.
package com.smartdevicelink.proxy.interfaces;

import com.smartdevicelink.proxy.rpc.OnButtonPress;
import com.smartdevicelink.proxy.rpc.OnCommand;
import com.smartdevicelink.proxy.rpc.OnDriverDistraction;
import com.smartdevicelink.proxy.rpc.OnHMIStatus;
import com.smartdevicelink.proxy.rpc.PerformInteractionResponse;

public interface IProxyListenerALM {

    void onOnHMIStatus(OnHMIStatus notification);

    void onProxyClosed(String info, Exception e);

    void onOnCommand(OnCommand notification);

    void onOnButtonPress(OnButtonPress notification);

    void onOnDriverDistraction(OnDriverDistraction notification);

    void onPerformInteractionResponse(PerformInteractionResponse response);
}
