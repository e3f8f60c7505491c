/*
 * An immutable width and height pair, as used for the preview size.
 */
package com.jalvolia.zoom.sdk;

class Dimensions {
    final int width;
    final int height;

    Dimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
