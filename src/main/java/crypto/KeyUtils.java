package crypto;

import java.nio.charset.StandardCharsets;
import java.security.Key;

import javax.crypto.spec.SecretKeySpec;

/**
 * Turns key text into an AES key. The app's request key was removed from this build, so the
 * callers have no key to give.
 */
public class KeyUtils {
    public static byte[] toBytes(String keyText) {
        return keyText.getBytes(StandardCharsets.UTF_8);
    }

    public static Key toKey(byte[] key) {
        return new SecretKeySpec(key, "AES");
    }
}
