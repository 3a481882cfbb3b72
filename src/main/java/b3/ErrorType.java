package b3;

/**
 * Kinds of error view a screen shows when a request fails.
 */
public enum ErrorType {
    ERROR_SOCEKT
}
