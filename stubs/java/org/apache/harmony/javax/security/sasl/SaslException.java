// Small working replacement for Apache Harmony's repackaged javax.security.sasl.SaslException.
package org.apache.harmony.javax.security.sasl;

import java.io.IOException;

public class SaslException extends IOException {

    private static final long serialVersionUID = 1L;

    public SaslException(String detail) {
        super(detail);
    }

    public SaslException(String detail, Throwable ex) {
        super(detail, ex);
    }
}
