package util;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Reads the text files of downloaded effect packages (shaders) and tells a plain zip package
 * from an encrypted one. Encrypted packages need the archive key, which is not part of this
 * build, so they are refused.
 */
public class ShaderSource {

    private static final String ZIP_HEADER = "PK\u0003\u0004";
    private static final String ZIP_FOOTER = "PK\u0005\u0006";

    public static String readSource(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            return "";
        }
    }

    /** The zip local-file signature when the file starts with one, else "". */
    public static String readHeader(String path) {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            byte[] head = new byte[4];
            if (file.length() < 4) {
                return "";
            }
            file.readFully(head);
            String text = new String(head, StandardCharsets.ISO_8859_1);
            return ZIP_HEADER.equals(text) ? text : "";
        } catch (IOException e) {
            return "";
        }
    }

    /** The zip end-of-directory signature when the file's tail holds one, else "". */
    public static String readFooter(String path) {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            int size = (int) Math.min(file.length(), 22 + 65535);
            byte[] tail = new byte[size];
            file.seek(file.length() - size);
            file.readFully(tail);
            String text = new String(tail, StandardCharsets.ISO_8859_1);
            return text.lastIndexOf(ZIP_FOOTER) >= 0 ? ZIP_FOOTER : "";
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Unpacks an encrypted package into unzipDir; 0 on success. Without the archive key nothing
     * can be unpacked, so it answers -1.
     */
    public static int decrypt(String packagePath, String unzipDir, String key) {
        return -1;
    }
}
