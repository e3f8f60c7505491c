package com.jalvolia.zoom.sdk;

/**
 * Receives camera frames while it is ready for them.
 */
interface FrameProcessor {
    boolean isReady();

    void processFrame(byte[] frame, int width, int height, int rotation, Boolean frontFacing);
}
