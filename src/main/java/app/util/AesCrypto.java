/*
 * Symmetric AES helpers: encrypt turns clear bytes into Base64 text bytes, and decrypt takes such
 * Base64 bytes back to clear bytes. The two are inverses only when given the same key, IV and
 * transformation string. Both check their arguments first and throw the unchecked
 * InvalidParameterException. Each call builds its own Cipher, so calls share no state.
 */
package app.util;

import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto {


    public static byte[] decrypt(byte[] bytesCrypto, byte[] key, byte[] initVector, String cipherTransformation) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        // Decrypt requires at least 16 bytes of key and IV, while encrypt only requires non-empty
        // ones. AES takes 16, 24 or 32 byte keys, so a 20-byte key passes this check but fails in
        // cipher.init with InvalidKeyException.
        if (bytesCrypto == null || bytesCrypto.length == 0
                || key == null || key.length < 16
                || initVector == null || initVector.length < 16
                || cipherTransformation == null || cipherTransformation.length() == 0) {

            throw new InvalidParameterException();
        }

        // The input is Base64 text as produced by encrypt. With a padded transformation, a wrong
        // key or IV usually shows up as BadPaddingException from doFinal.
        byte[] bytesDecoded = Base64.decode(bytesCrypto, Base64.DEFAULT);

        IvParameterSpec iv = new IvParameterSpec(initVector);
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");

        Cipher cipher = Cipher.getInstance(cipherTransformation);

        cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);

        return cipher.doFinal(bytesDecoded);
    }


    public static byte[] encrypt(byte[] bytesClear, byte[] key, byte[] initVector, String cipherTransformation) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        if (bytesClear == null || bytesClear.length == 0
                || key == null || key.length == 0
                || initVector == null || initVector.length == 0
                || cipherTransformation == null || cipherTransformation.length() == 0) {

            throw new InvalidParameterException();
        }

        IvParameterSpec iv = new IvParameterSpec(initVector);
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");

        Cipher cipher = Cipher.getInstance(cipherTransformation);
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);

        byte[] encrypted = cipher.doFinal(bytesClear);

        // Base64.DEFAULT puts line breaks into long output, and decode accepts them back.
        return Base64.encode(encrypted, Base64.DEFAULT);
    }
}
