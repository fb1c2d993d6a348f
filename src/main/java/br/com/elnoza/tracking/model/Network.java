/*
 * Holds a device's connection state as one of three enum constants, each paired with a lowercase
 * label: WIFI with "wifi", MOBILE with "mobile", NOT_CONNECTED with "offline".
 */
package br.com.elnoza.tracking.model;

import java.io.Serializable;

public class Network implements Serializable {
    private ConnectionTypeEnum connectionTypeEnum;

    public ConnectionTypeEnum getConnectionTypeEnum() {
        return connectionTypeEnum;
    }

    public void setConnectionTypeEnum(ConnectionTypeEnum connectionTypeEnum) {
        this.connectionTypeEnum = connectionTypeEnum;
    }

    public enum ConnectionTypeEnum {
        WIFI("wifi"),
        MOBILE("mobile"),
        NOT_CONNECTED("offline");

        private final String value;

        ConnectionTypeEnum(String value) {
            this.value = value;
        }
    }
}
