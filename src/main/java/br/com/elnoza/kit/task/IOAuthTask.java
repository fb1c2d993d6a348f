/*
 * Declares login steps: checking a password from a SessionRequest, checking a security key,
 * authenticating with a request and password, and exposing a key. Each step has a blocking form
 * returning a nullable response and an async form reporting to a LoginCallback.
 */
package br.com.elnoza.kit.task;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import br.com.elnoza.kit.LoginCallback;
import br.com.elnoza.kit.accesscontrol.model.SessionRequest;
import br.com.elnoza.kit.accesscontrol.model.SessionResponse;
import br.com.elnoza.kit.oauth.model.AccessTokenResponse;

import java.security.Key;

public interface IOAuthTask {
    @Nullable
    SessionResponse validatePassword(@NonNull SessionRequest request);

    void validatePasswordAsync(@NonNull SessionRequest request, @NonNull LoginCallback callback);

    @Nullable
    AccessTokenResponse validateSecurityKey(@NonNull String securityKey);

    void validateSecurityKeyAsync(@NonNull String securityKey, @NonNull LoginCallback callback);

    @Nullable
    AccessTokenResponse authenticateUser(@NonNull SessionRequest request, @NonNull String password);

    void authenticateUserAsync(@NonNull SessionRequest request, @NonNull String password,
                               @NonNull LoginCallback callback);

    /**
     * May return null; the Key it returns has the same type that the statement and card tasks take
     * as aesKey.
     */
    @Nullable
    Key getAESKey();
}
