/*
 * Checks AesCrypto with AES in CBC mode and PKCS5 padding. A round trip must return the original
 * bytes. Empty data, and a key or IV shorter than 16 bytes, must be rejected with
 * InvalidParameterException.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;

@RunWith(RobolectricTestRunner.class)
public class AesCryptoTest {

    private static final String AES = "AES/CBC/PKCS5Padding";
    /**
     * Both are 16 ASCII bytes: one AES block for the IV and a 128-bit key.
     */
    private final byte[] key = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
    private final byte[] iv = "fedcba9876543210".getBytes(StandardCharsets.US_ASCII);

    @Test
    public void decryptReturnsWhatEncryptWasGiven() throws Exception {
        // Text with multibyte UTF-8 characters checks that every byte comes back unchanged.
        byte[] clear = "Región de Murcia".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(clear, AesCrypto.decrypt(AesCrypto.encrypt(clear, key, iv, AES), key, iv, AES));
    }

    @Test
    public void rejectsEmptyInputAndShortKeyOrIvOnDecrypt() throws Exception {
        // A valid one-byte ciphertext, so the last two decrypt cases can fail only on key or IV
        // length.
        byte[] sealed = AesCrypto.encrypt(new byte[]{1}, key, iv, AES);
        // 15 bytes, one short of the 16 needed.
        byte[] shortOne = new byte[15];
        assertThrows(InvalidParameterException.class, () -> AesCrypto.encrypt(new byte[0], key, iv, AES));
        assertThrows(InvalidParameterException.class, () -> AesCrypto.decrypt(new byte[0], key, iv, AES));
        assertThrows(InvalidParameterException.class, () -> AesCrypto.decrypt(sealed, shortOne, iv, AES));
        assertThrows(InvalidParameterException.class, () -> AesCrypto.decrypt(sealed, key, shortOne, AES));
    }
}
