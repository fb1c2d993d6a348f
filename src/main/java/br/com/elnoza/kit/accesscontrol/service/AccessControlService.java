/*
 * Contract for the access-control operations, letting callers depend on it rather than on the
 * Retrofit-backed client. Every method declares IOException, which AccessControlClient uses for
 * both transport and server-side failures.
 */
package br.com.elnoza.kit.accesscontrol.service;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import br.com.elnoza.kit.accesscontrol.model.KeyRequest;
import br.com.elnoza.kit.accesscontrol.model.KeyResponse;
import br.com.elnoza.kit.accesscontrol.model.SessionRequest;
import br.com.elnoza.kit.accesscontrol.model.SessionResponse;
import br.com.elnoza.kit.accesscontrol.model.ValidateDeviceRequest;
import br.com.elnoza.kit.accesscontrol.model.ValidateDeviceResponse;

import java.io.IOException;

public interface AccessControlService {
    /**
     * appToken may be null here, whereas validateDevice requires it.
     */
    @Nullable
    SessionResponse requestSession(@Nullable String appToken, @NonNull String ctsid, @NonNull SessionRequest payload) throws IOException;

    @Nullable
    KeyResponse fetchServerPublicKey() throws IOException;

    @Nullable
    ValidateDeviceResponse validateDevice(@NonNull String appToken, @NonNull String ctsid, @NonNull ValidateDeviceRequest payload) throws IOException;

    /**
     * true signals success; AccessControlClient throws rather than returning false.
     */
    boolean sendPrivateKey(@NonNull KeyRequest payload) throws IOException;
}
