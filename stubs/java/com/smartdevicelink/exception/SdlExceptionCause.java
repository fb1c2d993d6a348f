// Stand-in for SmartDeviceLink's SdlExceptionCause (the car's head unit link).
package com.smartdevicelink.exception;

public enum SdlExceptionCause {
    BLUETOOTH_DISABLED,
    SDL_PROXY_CYCLED,
    SDL_PROXY_DISPOSED
}
