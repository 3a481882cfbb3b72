package keys;

/**
 * The key of encrypted material packages. It was removed from this build: the value is empty.
 */
public class ArchiveKey {
    public static String get() {
        return "";
    }
}
