/*
 * Null-safe emptiness check: null and zero-length text both count as empty.
 */
package io.belriza;

import androidx.annotation.Nullable;

class TextUtils {

    static boolean isEmpty(@Nullable final CharSequence str) {
        return str == null || str.length() == 0;
    }
}
