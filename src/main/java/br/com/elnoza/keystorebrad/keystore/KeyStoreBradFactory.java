/*
 * Hands out one shared KeyStoreBradImpl, built on the first getInstance call and returned
 * unchanged on every later call.
 */
package br.com.elnoza.keystorebrad.keystore;

import br.com.elnoza.keystorebrad.keystore.icescreamsandwich.KeyStoreBradImpl;

public class KeyStoreBradFactory {
    private static KeyStoreBrad mKeyStoreInstance;

    public static KeyStoreBrad getInstance(int sdkVersion) throws Exception {

        if (null == mKeyStoreInstance) {
            mKeyStoreInstance = new KeyStoreBradImpl();

        }
        return mKeyStoreInstance;
    }
}
