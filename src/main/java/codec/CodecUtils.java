package codec;

import android.util.Base64;

/**
 * Decodes the Base64 payloads of server responses (e.g. the synthesized speech audio).
 */
public class CodecUtils {

    public static byte[] decode(String data) {
        if (data == null) {
            return new byte[0];
        }
        return Base64.decode(data, Base64.DEFAULT);
    }
}
