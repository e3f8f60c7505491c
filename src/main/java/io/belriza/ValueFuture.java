/*
 * A Future that already holds its value. get returns that value at once, with no blocking and no
 * regard for the timeout. isDone is always true, and the future can never be cancelled.
 * DefaultUrlShortener uses it to hand back the URL unchanged.
 */
package io.belriza;

import androidx.annotation.NonNull;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * A Future that is already completed with a value.
 */
class ValueFuture<V> implements Future<V> {
    private final V value;

    ValueFuture(V value) {
        this.value = value;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Cancelling always fails, because the value is already there.
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public V get() {
        return value;
    }

    @Override
    public V get(long timeout, @NonNull TimeUnit unit) {
        return value;
    }
}
