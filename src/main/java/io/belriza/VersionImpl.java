/*
 * Packs a major and minor version into one long, major in the high 32 bits and minor in the low
 * 32, and unpacks them on request.
 */
package io.belriza;

class VersionImpl implements Version {

    private final long version;

    VersionImpl(long version) {
        this.version = version;
    }

    VersionImpl(int major, int minor) {
        // Masking keeps a negative minor from sign-extending over the major bits; for example, (2,
        // 33) packs to 0x0000000200000021.
        this(((long)major << 32) | (minor & 0xFFFFFFFFL));
    }

    @Override
    public int getMajor() {
        return (int)(version >> 32);
    }

    @Override
    public int getMinor() {
        return (int)(version & 0xFFFFFFFFL);
    }

    static Version currentSdkVersion() {
        return new VersionImpl(2, 33);
    }
}
