/*
 * Narrows RxJava's Supplier so get() declares no checked exception, which lets lambdas implement
 * it plainly.
 */
package util.queue;

import io.reactivex.rxjava3.functions.Supplier;

@FunctionalInterface
public interface ValueSupplier<T> extends Supplier<T> {
    @Override
    T get();
}
