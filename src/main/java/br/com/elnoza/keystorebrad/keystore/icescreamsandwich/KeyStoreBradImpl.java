/*
 * Generates one 2048-bit RSA key pair, keeps it in a keystore file in the app's private storage,
 * and uses it to encrypt text to Base64 and decrypt it back. createKeys must run first: it sets
 * the Context and the default-type KeyStore that the other methods read, loads the file, and
 * generates and saves a pair only when both entries are not already there. Each key is stored as
 * its encoded bytes turned into Base64 text inside a secret-key entry, and getKey reverses that
 * before KeyFactory rebuilds the RSA key. encrypt and decrypt wrap any failure in
 * RuntimeException.
 */
package br.com.elnoza.keystorebrad.keystore.icescreamsandwich;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import br.com.elnoza.keystorebrad.keystore.KeyStoreBrad;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class KeyStoreBradImpl implements KeyStoreBrad {

    private static final String TAG = KeyStoreBradImpl.class.getSimpleName();

    /**
     * Every call reads and writes these two fixed aliases; the alias arguments of the public
     * methods do not pick entries.
     */
    private static final String KEY_PRIVATE = KEY_BRAD_KEY_STORE + "_PRIVATE";
    private static final String KEY_PUBLIC = KEY_BRAD_KEY_STORE + "_PUBLIC";

    /**
     * Both fields are set only by createKeys; before that call, getKey works on a null store and
     * encrypt or decrypt ends in RuntimeException.
     */
    private Context mContext;
    private KeyStore mKeyStore;

    @Override
    public void createKeys(Context context, String alias) throws NoSuchProviderException,
            InvalidAlgorithmParameterException, NoSuchAlgorithmException,
            InvalidKeySpecException, CertificateException, KeyStoreException, IOException {
        mContext = context;
        mKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        if (!isSigningKey(alias)) {
            createKeysIceCream(alias);
        }
    }

    @Override
    public String encrypt(String alias, String text) {
        try {
            // A missing public entry gives null here rather than an exception.
            PublicKey publicKey = getPublicKey();

            Cipher cipher = getCipher();
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // getBytes uses the platform charset, as does the String built in decrypt. PKCS#1
            // padding caps input at key size minus 11 bytes: 256 - 11 = 245 bytes for a 2048-bit
            // key.
            return Base64.encodeToString(cipher.doFinal
                    (text.getBytes()), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String decrypt(String alias, String text) {
        try {
            PrivateKey privateKey =  getPrivateKey();
            Cipher cipher = getCipher();
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            // A 2048-bit key gives a 256-byte ciphertext, which NO_WRAP Base64 carries as 344
            // characters (86 groups of 4); decode turns those back into the 256 bytes doFinal
            // expects.
            return new String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private PrivateKey getPrivateKey() throws UnrecoverableEntryException, NoSuchAlgorithmException, KeyStoreException, InvalidKeySpecException {
        byte[] keyBytes = getKey(KEY_PRIVATE);

        if (keyBytes == null) {
            return null;
        }

        // The stored bytes are the PKCS#8 form that the generated private key's getEncoded
        // produced.
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
        KeyFactory fact = KeyFactory.getInstance(TYPE_RSA);
        return fact.generatePrivate(keySpec);
    }

    private PublicKey getPublicKey() throws UnrecoverableEntryException, NoSuchAlgorithmException, KeyStoreException, InvalidKeySpecException {
        byte[] keyBytes = getKey(KEY_PUBLIC);

        if (keyBytes == null) {
            return null;
        }

        // RSA public keys encode as X.509 SubjectPublicKeyInfo, so this spec reverses getEncoded
        // from key creation.
        X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance(TYPE_RSA);

        return keyFactory.generatePublic(spec);
    }

    private byte[] getKey(String keyName) throws UnrecoverableEntryException, NoSuchAlgorithmException, KeyStoreException {
        byte[] keyBytes = null;
        // Same empty password that saveSecreteKey writes with.
        KeyStore.ProtectionParameter pp = new KeyStore.PasswordProtection(new char[0]);
        javax.crypto.spec.SecretKeySpec keySpec;
        // getEntry returns null for an absent alias; the cast relies on saveSecreteKey having
        // written a secret-key entry.
        KeyStore.SecretKeyEntry secretKeyEntry =
                (KeyStore.SecretKeyEntry) mKeyStore.getEntry(keyName, pp);
        if (secretKeyEntry != null) {
            keySpec = (javax.crypto.spec.SecretKeySpec)
                    secretKeyEntry.getSecretKey();
            // getEncoded returns the Base64 text bytes that saveSecreteKey stored; DEFAULT
            // decoding accepts the line breaks DEFAULT encoding inserted, giving back the DER key.
            keyBytes = Base64.decode(keySpec.getEncoded(), Base64.DEFAULT);
        } else
            Log.e(TAG, "Failed to read keystore entry " + keyName);
        return keyBytes;
    }

    private Cipher getCipher() throws NoSuchPaddingException, NoSuchAlgorithmException {
        // Builds "RSA/NONE/PKCS1Padding" from the interface constants; a new Cipher on each call
        // keeps encrypt and decrypt from sharing cipher state.
        return Cipher.getInstance(String.format("%s/%s/%s", TYPE_RSA, BLOCKING_MODE, PADDING_TYPE));
    }

    private boolean loadKeyStore() {
        FileInputStream inputStream = null;
        boolean result = false;
        try {
            // On first run no store has been saved yet, so this throws FileNotFoundException and
            // the method returns false, letting the caller start an empty store.
            inputStream = mContext.openFileInput(KEY_BRAD_KEY_STORE);
            // A null password loads the entries without checking the store's integrity.
            mKeyStore.load(inputStream, null);
            result = true;
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    private boolean saveKeyStore(){
        boolean result = false;
        FileOutputStream fos = null;
        try {
            // MODE_PRIVATE replaces the whole file with the current store.
            fos = mContext.openFileOutput(KEY_BRAD_KEY_STORE, Context.MODE_PRIVATE);
            // Written with a null password, the same one loadKeyStore reads with.
            mKeyStore.store(fos, null);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        return result;
    }

    private void createKeysIceCream(String alias)
            throws NoSuchAlgorithmException,
            InvalidKeySpecException, KeyStoreException, IOException, CertificateException {

        // A KeyStore must be loaded before setEntry; if the file cannot be read, load(null) starts
        // an empty store instead.
        if(!loadKeyStore()) {
            mKeyStore.load(null);
        }

        KeyPairGenerator kpGenerator = KeyPairGenerator
                .getInstance(TYPE_RSA);
        // 2048 bits gives a 256-byte modulus, which fixes the 256-byte ciphertext size and the
        // 245-byte plain-text cap in encrypt.
        kpGenerator.initialize(2048);
        KeyPair kp = kpGenerator.generateKeyPair();
        try {
            Log.d(TAG, "Public Key is: " + kp.getPublic().toString());
            // Both entries go in before a single save, so the file gains the pair together; a
            // KeyStoreException here is only printed, and createKeys returns normally.
            saveSecreteKey(KEY_PUBLIC, kp.getPublic());
            saveSecreteKey(KEY_PRIVATE, kp.getPrivate());
            saveKeyStore();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
    }

    private void saveSecreteKey(String keyName, Key rsaKey)
            throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {

        // The entry holds these Base64 text bytes, not the raw DER bytes, so getKey must
        // Base64-decode what it reads back.
        String encodedKey = Base64.encodeToString(rsaKey.getEncoded(),
                Base64.DEFAULT);

        SecretKeySpec signingKey = new SecretKeySpec(encodedKey.getBytes(),
                TYPE_RSA);
        KeyStore.SecretKeyEntry sEntry = new KeyStore.SecretKeyEntry(
                signingKey);

        // Empty, not null: a BKS store reads either alike, and a PKCS12 store refuses null.
        KeyStore.ProtectionParameter pp = new KeyStore.PasswordProtection(new char[0]);

        // setEntry replaces any entry already under keyName, so a rerun writes over the old pair.
        mKeyStore.setEntry(keyName, sEntry, pp);

    }

    private boolean isSigningKey(String tokenKey) throws KeyStoreException {
        // Reloads the store from the file; a store holding only one of the two entries counts as
        // absent, and createKeys then writes a fresh pair over it.
        if(loadKeyStore()) {
            return mKeyStore.containsAlias(KEY_PUBLIC) &&
                mKeyStore.containsAlias(KEY_PRIVATE);
        }else{
            return false;
        }
    }
}
