package executor;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The process-wide pool for work off the main thread (file reads, waveform decoding, logging).
 * Threads are made on demand, reused while idle, and are daemons so they never keep the process
 * alive.
 */
public final class BackgroundExecutor implements Executor {
    private static final BackgroundExecutor INSTANCE = new BackgroundExecutor();

    private final ExecutorService pool;

    private BackgroundExecutor() {
        AtomicInteger count = new AtomicInteger();
        ThreadFactory factory = runnable -> {
            Thread thread = new Thread(runnable, "background-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
        pool = Executors.newCachedThreadPool(factory);
    }

    public static BackgroundExecutor getInstance() {
        return INSTANCE;
    }

    public static Executor getExecutor() {
        return INSTANCE;
    }

    @Override
    public void execute(Runnable command) {
        pool.execute(command);
    }
}
