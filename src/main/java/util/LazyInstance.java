/*
 * Builds its value with createInstance on the first get and returns that same value afterwards;
 * the second check inside the lock keeps concurrent first calls from building it twice.
 */
package util;

public abstract class LazyInstance<T> {
    private T instance;
    protected abstract T createInstance();
    
    public final T get(){
        if (instance == null){
            synchronized (this){
                if (instance == null)
                    instance = createInstance();
            }
        }
        return instance;
    }
}
