/*
 * Turns a callback-style Task into a blocking Future. Running it hands the task a promise backed
 * by this future; the running thread then waits until resolve or reject, called from any thread,
 * completes the future. The shared finished flag and its monitor link that wait to those two
 * calls. If neither is ever called, the running thread waits indefinitely. get refuses to run on
 * the main thread.
 */
package io.belriza;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

class TaskFuture<V> extends FutureTask<V> implements Promise<V, Exception> {

    @NonNull
    private final AtomicBoolean finished;

    TaskFuture(
            @NonNull final Task<V, Exception> task) {
        this(task, new ArrayList<>(1), new AtomicBoolean(false));
    }

    private TaskFuture(
            @NonNull final Task<V, Exception> task,
            @NonNull final List<Promise<V, Exception>> promiseHolder,
            @NonNull final AtomicBoolean finished
    ) {
        super(() -> {
            // Slot 0 is filled at the end of the constructor. The constructor returns before run()
            // can invoke this callable, which is why a holder list is used instead of this.
            task.execute(promiseHolder.get(0));
            // block finish until reject or resolve is called (it can be done from any thread)
            synchronized (finished) {
                while (!finished.get()) {
                    finished.wait();
                }
                // This null return does not replace the outcome, because FutureTask ignores a
                // completion once set or setException has already completed it.
                return null;
            }
        });
        this.finished = finished;
        promiseHolder.add(new PromiseImpl<>(this));
    }

    @Override
    public void resolve(final V result) {
        set(result);
        // The flag is set before notifyAll, and the waiter re-checks it under the same lock, so a
        // wake-up cannot be missed.
        finished.set(true);
        synchronized (finished) {
            finished.notifyAll();
        }
    }

    @Override
    public void reject(@NonNull final Exception error) {
        setException(error);
        finished.set(true);
        synchronized (finished) {
            finished.notifyAll();
        }
    }

    @Override
    public V get() throws ExecutionException, InterruptedException {
        checkNotMainThread();
        return super.get();
    }

    @Override
    public V get(
            final long timeout,
            @NonNull final TimeUnit unit
    ) throws ExecutionException, InterruptedException, TimeoutException {
        checkNotMainThread();
        return super.get(timeout, unit);
    }

    private void checkNotMainThread() {
        if (ThreadUtils.isMainThread()) {
            throw new IllegalArgumentException("Must not be called on the main application thread");
        }
    }
}
