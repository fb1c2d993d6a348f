// Stand-in for SmartDeviceLink's TTSChunk RPC struct (the car's head unit link): a piece of text
// for the head unit to speak.
package com.smartdevicelink.proxy.rpc;

import com.smartdevicelink.proxy.rpc.enums.SpeechCapabilities;

public class TTSChunk {

    private String text;
    private SpeechCapabilities type;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setType(SpeechCapabilities type) {
        this.type = type;
    }
}
