// Stand-in for Reprint's AuthenticationFailureReason (the fingerprint sensor, a device).
package com.github.ajalt.reprint.core;

public enum AuthenticationFailureReason {
    AUTHENTICATION_FAILED
}
