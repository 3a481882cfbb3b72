package crypto;

/**
 * Gives the JSON text of a backend answer. Plain JSON passes through; an encrypted answer can't be
 * read, because the key is not part of this build, and fails the request.
 */
public class ResponseDecryptor {
    public static String decrypt(String body) {
        String text = body == null ? "" : body.trim();
        if (text.startsWith("{") || text.startsWith("[")) {
            return text;
        }
        throw new IllegalStateException("encrypted response: no key in this build");
    }
}
