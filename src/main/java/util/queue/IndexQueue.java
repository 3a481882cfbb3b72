/*
 * A Queue that can also remove the element at a given index and returns an int.
 */
package util.queue;

public interface IndexQueue<T> extends Queue<T> {
    int removeAt(int index);
}
