package com.quaroro.acisionsdk.authentication.impl;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import javax.security.auth.callback.NameCallback;
import org.apache.harmony.javax.security.sasl.SaslClient;
import org.apache.harmony.javax.security.sasl.SaslException;

/**
 * This class implements a <tt>SaslClient</tt> for
 * anonymous SASL authentication.
 */
public class AnonymousSaslClient implements SaslClient {

    /**
     * completed flips to true once in evaluateChallenge and is never reset, so an instance serves
     * a single exchange.
     */
    private CallbackHandler cbh;
    private boolean completed = false;
    private String trace;

    /**
     * Creates a new <tt>AnonymousSaslClient</tt> using the
     * callback handler <tt>cbh</tt>.
     *  @param cbh The callback handler used to obtain the trace info.
     *  @throws SaslException If the trace info cannot be obtained.
     */
    public AnonymousSaslClient(CallbackHandler cbh) throws SaslException {
        this.cbh = cbh;
        // The handler is asked for the trace during construction, so cbh must be assigned first. A
        // handler that leaves the name unset gives a null trace.
        Object[] objects = getUserInfo();
        trace = (String) objects[0];
    }

    /**
     * Pre processes the challenge response.
     * Because this method does not consult
     * the server for a challenge before sending the data back,
     * the response is created from the user's trace info.
     *
     * @param challenge Initial SASL challenge data.
     * @return The created authentication string.
     * @throws SaslException If the UTF-8 encoding is unavailable.
     */
    public byte[] evaluateChallenge(byte[] challenge) throws SaslException {
        // A second call throws IllegalStateException, not SaslException. Callers catching only
        // SaslException will not handle it.
        if (completed) {
            throw new IllegalStateException(
                    "ANONYMOUS: authentication already completed");
        } else {
            // Set before encoding, so the client counts as complete even if encoding throws, and
            // it cannot be retried.
            completed = true;
            byte[] result = null;
            try {
                // A null trace sends an empty response. A trace of "a@b" sends 3 bytes, and each
                // non-ASCII character adds 2 to 4 bytes.
                result = trace == null ? new byte[0] : trace.getBytes("UTF8");
            } catch (UnsupportedEncodingException e) {
                throw new SaslException(
                        "ANONYMOUS: Cannot get UTF-8 encoding of ids", e);
            }
            return result;
        }
    }

    /**
     * Returns the name of this mechanism.
     *
     * @return The SASL mechanism name.
     */
    public String getMechanismName() {
        return "ANONYMOUS";
    }

    /**
     * Returns <code>true</code>, because this client sends
     * a response to the initial server challenge.
     *
     * @return <code>true</code>
     */
    public boolean hasInitialResponse() {
        return true;
    }

    /**
     * Returns <code>true</code> if authentication is complete.
     *
     * @return Boolean indicating if authentication is complete.
     */
    public boolean isComplete() {
        return completed;
    }

    /**
     * Unwraps a byte array received from the server.
     * This mechanism has no security layer, so an
     * <tt>IllegalStateException</tt> is always thrown.
     *
     * @param incoming The byte array to be unwrapped.
     * @param offset The offset of the data in the byte array.
     * @param len The length of the data in the byte array.
     * @return Never returns.
     * @exception IllegalStateException Always.
     */
    public byte[] unwrap(byte[] incoming, int offset, int len)
            throws SaslException {
        // There is no security layer, so wrap and unwrap always throw. Only the message depends on
        // whether authentication completed.
        if (completed) {
            throw new IllegalStateException(
                    "ANONYMOUS: this mechanism supports neither integrity "
                            + "nor privacy");
        } else {
            throw new IllegalStateException(
                    "ANONYMOUS: authentication not completed");
        }
    }

    /**
     * Wraps a byte array to be send to the server.
     * This mechanism has no security layer, so an
     * <tt>IllegalStateException</tt> is always thrown.
     *
     * @param outgoing The byte array to be wrapped.
     * @param offset The offset of the data in the byte array.
     * @param len The length of the data in the byte array.
     * @return Never returns.
     * @exception IllegalStateException Always.
     */
    public byte[] wrap(byte[] outgoing, int offset, int len)
            throws SaslException {
        if (completed) {
            throw new IllegalStateException(
                    "ANONYMOUS: this mechanism supports neither integrity "
                            + "nor privacy");
        } else {
            throw new IllegalStateException(
                    "ANONYMOUS: authentication not completed");
        }
    }

    /**
     * Returns the negotiated property. This method returns
     * <tt>"auth"</tt> when called with <tt>javax.security.sasl.qop</tt>.
     *
     * @param propName String name of the property to query.
     * @return The value of the negotiated property or <code>null</code>
     *         if the property doesn't exist.
     * @exception IllegalStateException If this authentication exchange
     *            has not completed.
     */
    public Object getNegotiatedProperty(String propName) {
        if (completed) {
            // Only the qop property is answered, and its value is always "auth". A null propName
            // throws NullPointerException.
            return propName.equals("javax.security.sasl.qop") ? "auth" : null;
        } else {
            throw new IllegalStateException("ANONYMOUS: authentication not completed");
        }
    }

    /**
     * Disposes the client.
     * Does nothing to clean up this client.
     *
     * @throws SaslException This is never thrown.
     */
    public void dispose() throws SaslException {
    }

    /**
     * Gets the user trace info using the callbackhandler.
     *
     */
    private Object[]getUserInfo()
            throws SaslException
    {
        try
        {
            // Trace info
            NameCallback ncb = new NameCallback(
                    "ANONYMOUS trace info (email or other text): ");

            // The handler must fill the NameCallback. Runtime exceptions from the handler pass
            // through unwrapped.
            cbh.handle( new Callback[]{ncb} );
            String trace = ncb.getName();

            // Single-element array; the constructor reads index 0 and casts it to String.
            return new Object[]{trace};

        }
        catch(IOException eio)
        {
            // Both checked failures are wrapped so that the constructor declares only
            // SaslException.
            throw new SaslException("Cannot get trace info", eio);
        }
        catch(UnsupportedCallbackException eue)
        {
            throw new SaslException("Cannot get trace info", eue);
        }
    }

}
