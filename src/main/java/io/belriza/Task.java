/*
 * A unit of asynchronous work that reports its outcome through the given Promise.
 */
package io.belriza;

import androidx.annotation.NonNull;

interface Task<T, E> {
    void execute(@NonNull Promise<T, E> promise);
}
