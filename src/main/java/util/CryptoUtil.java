package util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * Holds the app's key, derived once at start from a passphrase.
 */
public class CryptoUtil {

    private static byte[] key;

    public static void init(String passphrase) throws NoSuchAlgorithmException, NoSuchProviderException {
        // SHA-256 gives 32 bytes; the same passphrase always gives the same key.
        key = MessageDigest.getInstance("SHA-256").digest(passphrase.getBytes(StandardCharsets.UTF_8));
    }
}
