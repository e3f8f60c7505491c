/*
 * Wraps another Promise so that only the first resolve or reject reaches it; every later call is
 * dropped.
 */
package io.belriza;

import androidx.annotation.NonNull;

import java.util.concurrent.atomic.AtomicBoolean;

class PromiseImpl<T, E> implements Promise<T, E> {
    @NonNull
    private final Promise<T, E> promise;
    @NonNull
    private final AtomicBoolean fulfilled;

    PromiseImpl(@NonNull final Promise<T, E> promise) {
        this.promise = promise;
        fulfilled = new AtomicBoolean(false);
    }

    @Override
    public void resolve(@NonNull final T value) {
        // compareAndSet flips the flag once, so of two racing calls exactly one is forwarded.
        if (fulfilled.compareAndSet(false, true)) {
            promise.resolve(value);
        }
    }

    @Override
    public void reject(@NonNull final E exception) {
        if (fulfilled.compareAndSet(false, true)) {
            promise.reject(exception);
        }
    }
}
