/*
 * Builds an OkHttp certificate pinner that applies the same pin set to every domain the
 * environment lists. The set is the environment's own pin followed by two fixed hashes, and a
 * connection to a listed domain must match at least one of them.
 */
package io.belriza;

import androidx.annotation.NonNull;

import okhttp3.CertificatePinner;

class CertificateHelper {
    @NonNull
    private final Environment environment;

    CertificateHelper(@NonNull Environment environment) {
        this.environment = environment;
    }

    CertificatePinner getCertificatePinner() {
        return getCertificatePinner(getPins());
    }

    CertificatePinner getCertificatePinner(String... pins) {
        CertificatePinner.Builder builder = new CertificatePinner.Builder();
        String[] domains = environment.getDomains();
        for (String domain : domains) {
            builder.add(domain, pins);
        }

        return builder.build();
    }

    String[] getPins() {
        return new String[]{
                environment.getPin(),
                "sha256/JSMzqOOrtyOT1kmau6zKhgT676hGgczD5VMdRMyJZFA=",
                "sha256/++MBgDH5WGvL9Bcn5Be30cRcL0f5O+NyoXuWtQdX1aI="
        };
    }

    boolean shouldPin() {
        return true;
    }
}
