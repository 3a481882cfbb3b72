/*
 * Minimal queue contract: offer, a poll that may throw, clear, and an emptiness check.
 */
package util.queue;

public interface Queue<T> {
    boolean offer(T value);

    T poll() throws Throwable;

    void clear();

    boolean isEmpty();
}
