// Replacement for the SDK's native library quaroro-jni (not available here), loaded as Robolectric
// shadows the way the host loads native code: the interface version of this replacement.
package com.quaroro.jni;

import com.quaroro.acisionsdk.impl.NDK;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NDK.class)
public class ShadowNDK {

    @Implementation
    protected static String getInterfaceVersionNDK() {
        return "8.1";
    }
}
