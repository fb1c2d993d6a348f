package com.quaroro.acisionsdk.messaging.groupchat;

import com.quaroro.acisionsdk.messaging.MessagingOptions;

/**
 * Chat message details to be sent along with a message
 * 
 */
public class GroupChatMessageSendOptions {
    /**
     * Every option starts as null, meaning unset. Only fields set through the setters carry a
     * value.
     */
    private String contentType = null;
    private String from = null;
    private MessagingOptions.DeliveryModes[] deliveryModes = null;
    /**
     * Boxed, so null (unset) stays distinct from an explicit 0.
     */
    private Integer ttl = null;
    private String notificationMessage = null;

    /**
     * Get content type
     * @return Content type (MIME format)
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * Set content type
     * @param contentType Content type (MIME format)
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * Get sender address
     * @return Sender address (i.e. MSISDN, shortcode)
     */
    public String getFrom() {
        return from;
    }

    /**
     * Set sender address
     * @param from Sender address (i.e. MSISDN, shortcode)
     */
    public void setFrom(String from) {
        this.from = from;
    }

    /**
     * Get delivery modes
     * @return Delivery modes
     */
    public MessagingOptions.DeliveryModes[] getDeliveryModes() {
        return deliveryModes;
    }

    /**
     * Set delivery modes
     * @param deliveryModes Delivery modes
     */
    public void setDeliveryModes(MessagingOptions.DeliveryModes[] deliveryModes) {
        // The array is kept as given and not copied. Later changes to the caller's array show
        // through getDeliveryModes.
        this.deliveryModes = deliveryModes;
    }

    /**
     * Get time-to-live
     * @return TTL
     */
    public Integer getTTL() {
        return ttl;
    }

    /**
     * Set time-to-live
     * @param ttl TTL
     */
    public void setTTL(Integer ttl) {
        this.ttl = ttl;
    }

    

    /**
     * Set a notification message
     * @param notificationMessage
     */
    public void setNotificationMessage(String notificationMessage) {
      this.notificationMessage = notificationMessage;
    }
    
    /**
     * get notification message
     * @return notificationMessage
     */
    public String getNotificationMessage() {
      return this.notificationMessage;
    }

}
