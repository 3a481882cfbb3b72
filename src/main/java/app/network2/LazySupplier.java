package app.network2;

/**
 * LazySupplier is a generic class that performs lazy loading in Java.
 *
 * @param <T> the type of object to be lazily loaded
 */
public abstract class LazySupplier<T> {
    private T value;

    /**
     * Gets the lazily loaded value.
     * If the value hasn't been created yet, creates it and stores it.
     *
     * @return the lazily loaded value
     */
    public final T get() {
        if (value == null) {
            synchronized (this) {
                if (value == null) value = create();
            }
        }
        return value;
    }


    /**
     * Creates the object to be lazily loaded.
     *
     * @return the created object
     */
    protected abstract T create();
}
