// Stand-in for SmartDeviceLink's PerformInteractionResponse (the car's head unit link): the
// driver's answer to an interaction; unsuccessful when it timed out or was cancelled.
package com.smartdevicelink.proxy.rpc;

public class PerformInteractionResponse {

    private final Boolean success;
    private final Integer choiceID;

    public PerformInteractionResponse(Boolean success, Integer choiceID) {
        this.success = success;
        this.choiceID = choiceID;
    }

    public Boolean getSuccess() {
        return success;
    }

    public Integer getChoiceID() {
        return choiceID;
    }
}
