package com.quaroro.acisionsdk.messaging;

import java.util.Map;

/**
 * Options for one outbound message. Every option starts as null, meaning unset: the messaging
 * defaults then apply (sender = primary address, delivery modes from setOptions).
 */
public class MessagingSendOptions {
    private String contentType = null;
    private String from = null;
    private String subject = null;
    private Map<String, ?> data = null;
    private MessagingOptions.DeliveryModes[] deliveryModes = null;
    private Integer ttl = null;
    private String notificationMessage = null;

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * @return Extra data sent with the message as a JSON object
     */
    public Map<String, ?> getData() {
        return data;
    }

    /**
     * @param data Extra data sent with the message as a JSON object
     */
    public void setData(Map<String, ?> data) {
        this.data = data;
    }

    public MessagingOptions.DeliveryModes[] getDeliveryModes() {
        return deliveryModes;
    }

    public void setDeliveryModes(MessagingOptions.DeliveryModes[] deliveryModes) {
        this.deliveryModes = deliveryModes;
    }

    public Integer getTTL() {
        return ttl;
    }

    public void setTTL(Integer ttl) {
        this.ttl = ttl;
    }

    public String getNotificationMessage() {
        return notificationMessage;
    }

    public void setNotificationMessage(String notificationMessage) {
        this.notificationMessage = notificationMessage;
    }
}
