/*
 * Gives one shared place to run work on a background executor or to post it to the main thread.
 * The single instance comes from a LazyInstance. The Handler for the main Looper is created on the
 * first post, under handlerLock. removeAllCallbacks and removeCallbacks act only after a post has
 * created the handler, and affect only work posted through it.
 */
package util;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import executor.BackgroundExecutor;

public class MainHandler {
    /**
     * volatile so that a handler created under the lock on one thread is seen by the unlocked null
     * check on other threads.
     */
    private volatile @Nullable Handler mainHandler;
    private final Object handlerLock = new Object();

    private MainHandler(){
        
    }
    private static final LazyInstance<MainHandler> instanceHolder = new LazyInstance<MainHandler>(){
        @Override
        protected MainHandler createInstance() {
            return new MainHandler();
        }
    };
    
    public static MainHandler getInstance(){
        return instanceHolder.get();
    }
    
    public void runInBackground(Runnable runnable){
        BackgroundExecutor.getExecutor().execute(runnable::run);
    }
    
    public void postOnMain(Runnable runnable){
        if (mainHandler == null){
            synchronized (handlerLock){
                if (mainHandler == null)
                    mainHandler = new Handler(Looper.getMainLooper());
            }
        }
        if (mainHandler != null)
            mainHandler.post(runnable);
    }

    public void postOnMainDelayed(Runnable runnable, long time){
        if (mainHandler == null){
            synchronized (handlerLock){
                if (mainHandler == null)
                    mainHandler = new Handler(Looper.getMainLooper());
            }
        }
        if (mainHandler != null)
            mainHandler.postDelayed(runnable, time);
    }

    public void removeAllCallbacks(){
        if (mainHandler != null)
            mainHandler.removeCallbacksAndMessages(null);
    }

    public void removeCallbacks(Runnable runnable){
        if (mainHandler != null)
            mainHandler.removeCallbacks(runnable);
    }
}
