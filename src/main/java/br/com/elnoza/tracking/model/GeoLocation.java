package br.com.elnoza.tracking.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Posição do aparelho no relatório. O construtor recebe a longitude antes da latitude.
 */
public class GeoLocation implements Serializable {

    @SerializedName("longitude")
    private final Double longitude;
    @SerializedName("latitude")
    private final Double latitude;

    public GeoLocation(Double longitude, Double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }
}
