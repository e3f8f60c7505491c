package io.belriza;

/**
 * A version made of a major and a minor number.
 */
public interface Version {
    int getMajor();
    int getMinor();
}
