/*
 * Stand-in for the test framework's keystore helper; the framework itself can't be had.
 */
package cmg.tools.ffs.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

public class KeystoreHandler {

    private final KeyStore keyStore;
    private final char[] password;

    public KeystoreHandler(String path, String password, String storeType) throws GeneralSecurityException, IOException {
        this.password = password.toCharArray();
        keyStore = KeyStore.getInstance(storeType);
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, this.password);
        }
    }

    public SecretKey getDESKey(String alias) throws GeneralSecurityException {
        Key key = keyStore.getKey(alias, password);
        if (!(key instanceof SecretKey)) {
            throw new KeyStoreException("No secret key under alias " + alias);
        }
        return (SecretKey) key;
    }

    public byte[] encrypt(byte[] data, SecretKey key, String transformation) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(data);
    }

    public byte[] calculateCheckDigits(byte[] data, SecretKey key, String transformation, int length) throws GeneralSecurityException {
        return Arrays.copyOf(encrypt(data, key, transformation), length);
    }

    public static String encodeToHexString(byte[] data) {
        return HexFormat.of().withUpperCase().formatHex(data);
    }

    public static byte[] decodeHex(String hex) {
        return HexFormat.of().parseHex(hex);
    }

    public KeyManager[] initKeyManagers() throws NoSuchAlgorithmException, UnrecoverableKeyException, KeyStoreException {
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, password);
        return keyManagerFactory.getKeyManagers();
    }
}
