package crypto;

import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Cipher;

/**
 * AES encryption of request bodies.
 */
public class AesCipher {
    public static byte[] encrypt(byte[] data, Key key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(data);
    }
}
