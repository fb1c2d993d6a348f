/*
 * Wraps a detected movement state as one of five enum constants, each with a fixed number from 1
 * to 5.
 */
package br.com.elnoza.tracking.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Recognition implements Serializable {

    @SerializedName("EstadoDeMovimentacao")
    private RecognitionEnum recognitionState;

    public Recognition(RecognitionEnum recognitionState) {
        this.recognitionState = recognitionState;
    }

    public RecognitionEnum getRecognitionState() {
        return recognitionState;
    }

    public void setRecognitionState(RecognitionEnum recognitionState) {
        this.recognitionState = recognitionState;
    }

    public enum RecognitionEnum {

        DRIVING(1),
        CYCLING(2),
        RUNNING(3),
        WALKING(4),
        STOPPED(5);

        /**
         * The report sender sends this number rather than the constant's name; for example WALKING
         * goes out as 4 under the EstadoDeMovimentacao key.
         */
        public int value;

        RecognitionEnum(int value) {
            this.value = value;
        }
    }
}
