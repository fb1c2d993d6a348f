// Stand-in for SmartDeviceLink's SdlException (the car's head unit link).
package com.smartdevicelink.exception;

public class SdlException extends Exception {

    private final SdlExceptionCause cause;

    public SdlException(String message, SdlExceptionCause cause) {
        super(message);
        this.cause = cause;
    }

    public SdlExceptionCause getSdlExceptionCause() {
        return cause;
    }
}
