package common;

/**
 * Result of a call that returns nothing of use.
 */
public final class EmptyResult {
    public static final EmptyResult INSTANCE = new EmptyResult();

    private EmptyResult() {
    }
}
