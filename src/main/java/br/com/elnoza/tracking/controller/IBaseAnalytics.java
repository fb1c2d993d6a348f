/*
 * Event and screen tracking contract: events carry a category, an action, a label and optionally a
 * value.
 */
package br.com.elnoza.tracking.controller;

public interface IBaseAnalytics {
    void trackEvent(String category, String action, String label);
    void trackEvent(String category, String action, String label, String value);
    void trackScreen(String screenName, String... args);
}
