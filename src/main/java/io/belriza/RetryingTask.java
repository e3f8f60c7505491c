/*
 * Runs a task and, when it rejects, runs it again up to a fixed number of extra times before
 * passing the last error on.
 */
package io.belriza;

import androidx.annotation.NonNull;

class RetryingTask<T, E extends Exception> implements Task<T, E> {
    @NonNull
    private final Task<T, E> task;
    @NonNull
    private final Logger logger;
    private final int retries;

    RetryingTask(@NonNull final Task<T, E> task, @NonNull final Logger logger, final int retries) {
        this.task = task;
        this.logger = logger;
        this.retries = retries;
    }

    public void execute(final @NonNull Promise<T, E> callback) {
        executeWithRetries(callback, retries);
    }

    private void executeWithRetries(final @NonNull Promise<T, E> callback, final int retries) {
        task.execute(new Promise<T, E>() {
            public void resolve(final @NonNull T result) {
                callback.resolve(result);
            }

            public void reject(final @NonNull E exception) {
                // The count falls by one per rejection: with retries 2 the task runs at most three
                // times, and zero or a negative count allows one run.
                if (retries <= 0) {
                    callback.reject(exception);
                } else {
                    logger.warn("Ignoring error and trying again", new LoggerFieldsImpl().with("exception", exception).with("task", task.getClass().getName()));
                    // Each retry starts from inside the previous attempt's reject call.
                    executeWithRetries(callback, retries - 1);
                }
            }
        });
    }
}
