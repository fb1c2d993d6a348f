/*
 * Login flow callback: a hook before login starts, password success, final success with a private
 * key reference and token response, and failure.
 */
package br.com.elnoza.kit;

import br.com.elnoza.kit.oauth.model.AccessTokenResponse;

import java.security.Key;

public interface LoginCallback {
    void beforeInitLogin();
    void onPasswordSuccess();
    void onSuccess(Key clientPrivateKeyReference, AccessTokenResponse signInResponse);
    void onFail(Exception ex);

}
