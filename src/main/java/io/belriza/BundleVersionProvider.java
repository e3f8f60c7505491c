package io.belriza;

/**
 * Source of the currently loaded bundle version, -1 when none is known.
 */
interface BundleVersionProvider {
    int getVersion();
}
