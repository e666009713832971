/*
 * Wraps another executor so that, once shutdown is called, new tasks are dropped and tasks already
 * queued on the delegate do nothing when they run.
 */
package it.priteza.lotto.litscanner.utils;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public class CancellableExecutor implements Executor {

    private final AtomicBoolean cancelled = new AtomicBoolean();
    private final Executor delegate;

    public CancellableExecutor(Executor delegate) {
        this.delegate = delegate;
    }

    private void runIfActive(Runnable runnable) {
        if (cancelled.get()) {
            return;
        }
        runnable.run();
    }

    @Override
    public void execute(Runnable command) {
        if (cancelled.get()) {
            return;
        }
        // Wrapping the command lets a task queued before shutdown still be skipped when the
        // delegate finally runs it.
        delegate.execute(() -> runIfActive(command));
    }

    public void shutdown() {
        cancelled.set(true);
    }
}
