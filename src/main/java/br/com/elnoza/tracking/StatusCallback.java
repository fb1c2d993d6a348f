/*
 * Three no-argument notifications: feature enabled, feature disabled, or an error occurred.
 */
package br.com.elnoza.tracking;

public interface StatusCallback {

    void isEnable();
    void isDisable();
    void error();

}
