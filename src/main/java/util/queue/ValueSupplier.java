package util.queue;

import id.Supplier;

@FunctionalInterface
public interface ValueSupplier<T> extends Supplier<T> {
    @Override
    T get();
}
