package com.quaroro.acisionsdk.messaging;

import java.util.ArrayList;

/**
 * MessagingOptions encapsulates various Messaging options, such as delivery modes.
 */
public class MessagingOptions {
    /**
     * Default order used when setDeliveryModes is never called. deliveryModeStrings turns it into
     * ["immediate", "push", "offline"].
     */
    private DeliveryModes[] deliveryModes = { DeliveryModes.IMMEDIATE, DeliveryModes.PUSH, DeliveryModes.OFFLINE };
    private String notificationMessage;

    /**
     * List of delivery options for outbound messages.  The ordering or lack thereof for delivery mechanisms.
     */
    public enum DeliveryModes {
        IMMEDIATE("immediate"),
        PUSH("push"),
        OFFLINE("offline"),
        FALLBACK("fallback"),
        PUSHONLY("pushOnly");

        private String string;

        /**
         * The string is what toString and deliveryModeStrings produce, so renaming a constant
         * leaves it unchanged but editing the literal changes it. Note the camel case in
         * "pushOnly".
         */
        DeliveryModes(String name) {
            string = name;
        }

        @Override
        public String toString() {
            return string;
        }
    }

    /**
     * Gets the delivery modes for sent messages.  This is set globally for the entire messaging object.
     * Default is "IMMEDIATE, PUSH, OFFLINE".
     * @return delivery modes
     */
    public DeliveryModes[] getDeliveryModes() {
        // Returns the stored array itself, so writes into it change these options.
        return deliveryModes;
    }

    /**
     * Sets the delivery modes for sent messages.  This is set globally for the entire messaging object.
     * Defaults values are "IMMEDIATE, PUSH, OFFLINE".
     * @param modes delivery modes to set {@link DeliveryModes}
     */
    public void setDeliveryModes(DeliveryModes[] modes) {
        // The array reference is kept as given; null is accepted here.
        deliveryModes = modes;
    }

    /**
     * Retrieves the notification message which is sent with an outbound message.  It is often used with
     * sending data messages like files.
     * @return the current notification message currently set
     */
    public String getNotificationMessage() {
        return notificationMessage;
    }

    /**
     * Sets the notification message to use when sending outbound messages.
     * @param notificationMessage notifaction message to send.
     */
    public void setNotificationMessage(String notificationMessage) {
        this.notificationMessage = notificationMessage;
    }

    /**
     * Returns the delivery modes as their string values.
     * @param deliveryModesToUse array of modes set {@link DeliveryModes}
     * @return The list of strings of the given delivery modes
     */
    public static ArrayList<String> deliveryModeStrings(DeliveryModes[] deliveryModesToUse) {
        ArrayList<String> deliveryModesStr = new ArrayList<String>();

        // Order is kept and an empty array gives an empty list. A null array or a null element
        // throws NullPointerException.
        for(DeliveryModes deliveryMode : deliveryModesToUse) {
            deliveryModesStr.add(deliveryMode.toString());
        }

        return deliveryModesStr;
    }
}
