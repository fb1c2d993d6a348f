// Stand-in for SmartDeviceLink's SdlProxyALM (the car's head unit): no car is linked, so this
// proxy plays the head unit. On connecting it registers the app (HMI_NONE) and brings it to the
// screen (HMI_FULL); it keeps the commands, choice sets, screens and speech the app sends; the
// driver's side (selectCommand, pressButton, choose) hands the listener the matching callbacks.
// Callbacks arrive on the main thread. After dispose() every call throws.
package com.smartdevicelink.proxy;

import android.os.Handler;
import android.os.Looper;

import com.smartdevicelink.exception.SdlException;
import com.smartdevicelink.exception.SdlExceptionCause;
import com.smartdevicelink.proxy.interfaces.IProxyListenerALM;
import com.smartdevicelink.proxy.rpc.Choice;
import com.smartdevicelink.proxy.rpc.DisplayCapabilities;
import com.smartdevicelink.proxy.rpc.OnButtonPress;
import com.smartdevicelink.proxy.rpc.OnCommand;
import com.smartdevicelink.proxy.rpc.OnHMIStatus;
import com.smartdevicelink.proxy.rpc.PerformInteractionResponse;
import com.smartdevicelink.proxy.rpc.SoftButton;
import com.smartdevicelink.proxy.rpc.TTSChunk;
import com.smartdevicelink.proxy.rpc.enums.HMILevel;
import com.smartdevicelink.proxy.rpc.enums.InteractionMode;
import com.smartdevicelink.proxy.rpc.enums.Language;
import com.smartdevicelink.proxy.rpc.enums.TextAlignment;
import com.smartdevicelink.transport.TCPTransportConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class SdlProxyALM {

    /** Commands added (id to menu name), in order. */
    public final Map<Integer, String> commands = new LinkedHashMap<>();
    /** Choice sets created, by id. */
    public final Map<Integer, Vector<Choice>> choiceSets = new HashMap<>();
    /** Each screen shown, its two lines joined by a newline. */
    public final List<String> screens = new ArrayList<>();
    /** Each text spoken. */
    public final List<String> spoken = new ArrayList<>();

    private final IProxyListenerALM listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private List<Integer> pendingChoiceSets;
    private boolean disposed;

    public SdlProxyALM(IProxyListenerALM listener, String appName, String ngnMediaScreenAppName, Vector<String> vrSynonyms,
                       Boolean isMediaApp, Object sdlMsgVersion, Language languageDesired, Language hmiDisplayLanguageDesired,
                       String appID, String autoActivateID) throws SdlException {
        this.listener = listener;
        // The real proxy moves to HMI_NONE and then HMI_FULL only when the head unit registers and
        // activates the app; here no transport opens and both statuses are posted to the main
        // looper straight after construction.
        handler.post(new Runnable() {
            @Override
            public void run() {
                SdlProxyALM.this.listener.onOnHMIStatus(new OnHMIStatus(HMILevel.HMI_NONE));
                SdlProxyALM.this.listener.onOnHMIStatus(new OnHMIStatus(HMILevel.HMI_FULL));
            }
        });
    }

    public SdlProxyALM(IProxyListenerALM listener, String appName, String ngnMediaScreenAppName, Vector<String> vrSynonyms,
                       Boolean isMediaApp, Object sdlMsgVersion, Language languageDesired, Language hmiDisplayLanguageDesired,
                       String appID, String autoActivateID, Boolean callbackToUIThread, TCPTransportConfig transportConfig) throws SdlException {
        // callbackToUIThread and transportConfig are ignored, so callbacks always run on the main
        // thread and no TCP connection is made, whereas the real proxy connects to the configured
        // head unit.
        this(listener, appName, ngnMediaScreenAppName, vrSynonyms, isMediaApp, sdlMsgVersion, languageDesired,
                hmiDisplayLanguageDesired, appID, autoActivateID);
    }

    private void check() throws SdlException {
        if (disposed) {
            throw new SdlException("This object has been disposed", SdlExceptionCause.SDL_PROXY_DISPOSED);
        }
    }

    public void dispose() throws SdlException {
        check();
        disposed = true;
        handler.removeCallbacksAndMessages(null);
    }

    public DisplayCapabilities getDisplayCapabilities() throws SdlException {
        check();
        // Gives a new, empty capability object; the real proxy returns what the head unit reported
        // when the app registered.
        return new DisplayCapabilities();
    }

    public void show(String mainText1, String mainText2, TextAlignment alignment, Integer correlationID) throws SdlException {
        check();
        // The real proxy sends a Show request to the head unit; here only the two lines are
        // recorded, and the alignment and correlation id are dropped.
        screens.add(mainText1 + "\n" + mainText2);
    }

    public void show(String mainText1, String mainText2, String mainText3, String mainText4, String statusBar,
                     Vector<SoftButton> softButtons, Vector<String> customPresets, TextAlignment alignment,
                     Integer correlationID) throws SdlException {
        show(mainText1, mainText2, alignment, correlationID);
    }

    public void speak(String ttsText, Integer correlationID) throws SdlException {
        check();
        spoken.add(ttsText);
    }

    public void speak(Vector<TTSChunk> ttsChunks, Integer correlationID) throws SdlException {
        StringBuilder sb = new StringBuilder();
        for (TTSChunk chunk : ttsChunks) {
            sb.append(chunk.getText());
        }
        speak(sb.toString(), correlationID);
    }

    public void addCommand(Integer commandID, String menuText, Integer correlationID) throws SdlException {
        check();
        commands.put(commandID, menuText);
    }

    public void addCommand(Integer commandID, String menuText, Vector<String> vrCommands, Integer correlationID) throws SdlException {
        addCommand(commandID, menuText, correlationID);
    }

    public void createInteractionChoiceSet(Vector<Choice> choiceSet, Integer interactionChoiceSetID, Integer correlationID) throws SdlException {
        check();
        choiceSets.put(interactionChoiceSetID, choiceSet);
    }

    public void deleteInteractionChoiceSet(Integer interactionChoiceSetID, Integer correlationID) throws SdlException {
        check();
        choiceSets.remove(interactionChoiceSetID);
    }

    public void performInteraction(Vector<TTSChunk> initChunks, String displayText, Vector<Integer> interactionChoiceSetIDList,
                                   Vector<TTSChunk> helpChunks, Vector<TTSChunk> timeoutChunks, InteractionMode interactionMode,
                                   Integer timeout, Integer correlationID) throws SdlException {
        speak(initChunks, correlationID);
        // No PerformInteraction request goes out and no timeout runs: the interaction stays
        // pending until choose() answers it, while the real proxy's response comes from the head
        // unit.
        pendingChoiceSets = new ArrayList<>(interactionChoiceSetIDList);
    }

    public void performInteraction(String initPrompt, String displayText, Integer interactionChoiceSetID, String helpPrompt,
                                   String timeoutPrompt, InteractionMode interactionMode, Integer timeout,
                                   Integer correlationID) throws SdlException {
        speak(initPrompt, correlationID);
        pendingChoiceSets = Collections.singletonList(interactionChoiceSetID);
    }

    /** The driver chooses a command from the menu or by voice. */
    public void selectCommand(final int commandID) {
        if (commands.containsKey(commandID)) {
            post(new OnCommand(commandID));
        }
    }

    /**
     * The driver answers the pending interaction with a choice, or lets it time out (null). A
     * choice that is not in the interaction's sets is not offered and also ends it unsuccessfully.
     */
    public void choose(Integer choiceID) {
        if (pendingChoiceSets == null) {
            return;
        }
        boolean offered = false;
        for (Integer setID : pendingChoiceSets) {
            for (Choice c : choiceSets.containsKey(setID) ? choiceSets.get(setID) : new Vector<Choice>()) {
                offered |= c.getChoiceID().equals(choiceID);
            }
        }
        pendingChoiceSets = null;
        post(new PerformInteractionResponse(offered, offered ? choiceID : null));
    }

    private void post(final Object message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (message instanceof OnCommand) {
                    listener.onOnCommand((OnCommand) message);
                } else if (message instanceof OnButtonPress) {
                    listener.onOnButtonPress((OnButtonPress) message);
                } else {
                    listener.onPerformInteractionResponse((PerformInteractionResponse) message);
                }
            }
        });
    }
}
