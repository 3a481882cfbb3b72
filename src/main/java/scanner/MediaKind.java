package scanner;

/**
 * The kind of media that MediaScanner lists.
 */
public enum MediaKind {
    AUDIO
}
