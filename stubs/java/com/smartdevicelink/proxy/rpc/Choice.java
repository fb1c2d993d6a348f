// Stand-in for SmartDeviceLink's Choice RPC struct (the car's head unit link): one entry of a
// choice set.
package com.smartdevicelink.proxy.rpc;

import java.util.Vector;

public class Choice {

    private Integer choiceID;
    private String menuName;
    private Vector<String> vrCommands;

    public Integer getChoiceID() {
        return choiceID;
    }

    public void setChoiceID(Integer choiceID) {
        this.choiceID = choiceID;
    }

    public String getMenuName() {
        return menuName;
    }

    public void setMenuName(String menuName) {
        this.menuName = menuName;
    }

    public void setVrCommands(Vector<String> vrCommands) {
        this.vrCommands = vrCommands;
    }
}
