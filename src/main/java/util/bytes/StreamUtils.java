/*
 * Reads an InputStream to its end into a byte array. It copies through an 8192-byte buffer into a
 * growable output whose starting capacity the caller can hint.
 */
package util.bytes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StreamUtils {
    public static byte[] readAll(InputStream input) throws IOException {
        return readAllWithSize(input, 32768);
    }

    public static byte[] readAllWithSize(InputStream input, int estimatedSize) throws IOException {
        // A zero or negative hint falls back to 32768, the same default that readAll passes.
        if (estimatedSize <= 0) {
            estimatedSize = 32768;
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream(estimatedSize);
        byte[] buffer = new byte[8192];
        while (true) {
            int read = input.read(buffer);
            // Stops on -1 at end of stream and also on a 0 return; the stream is left open.
            if (read <= 0) {
                return output.toByteArray();
            }
            output.write(buffer, 0, read);
        }
    }
}
