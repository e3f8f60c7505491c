/*
 * Callback contract for asynchronous work: resolve with a value or reject with an error.
 */
package io.belriza;

import androidx.annotation.NonNull;

public interface Promise<T, E> {
    void resolve(T value);
    void reject(@NonNull E exception);
}
