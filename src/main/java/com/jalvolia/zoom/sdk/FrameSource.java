/*
 * Receives camera frames through an ImageReader and hands each frame on as NV21 bytes. The
 * constructor starts a private HandlerThread and creates a YUV_420_888 reader of the given size.
 * The camera draws into getSurface, and onImageAvailable then runs on that thread. It converts the
 * latest image with toNv21, passes the bytes and the image size to the current callback, and
 * closes the image. release closes the reader and stops the thread once its queued messages are
 * handled.
 */
package com.jalvolia.zoom.sdk;

import android.content.Context;
import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * Receives the camera frames written to its surface and hands each on as NV21 bytes.
 */
class FrameSource implements ImageReader.OnImageAvailableListener {
    interface FrameCallback {
        void onFrame(byte[] image, Size size);
    }

    private final ImageReader reader;
    private final HandlerThread thread;
    /**
     * This field is volatile because setCallback may be called from another thread while the
     * handler thread reads it.
     */
    private volatile FrameCallback callback;

    FrameSource(Context context, Size size) {
        thread = new HandlerThread("FrameSource");
        thread.start();
        // The reader holds at most two images. acquireLatestImage skips older frames, and each
        // acquired image must be closed before the reader can hand out more.
        reader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.YUV_420_888, 2);
        reader.setOnImageAvailableListener(this, new Handler(thread.getLooper()));
    }

    void setCallback(FrameCallback callback) {
        this.callback = callback;
    }

    Surface getSurface() {
        return reader.getSurface();
    }

    void release() {
        reader.close();
        thread.quitSafely();
    }

    @Override
    public void onImageAvailable(ImageReader imageReader) {
        Image image = imageReader.acquireLatestImage();
        if (image == null) {
            return;
        }
        try {
            // A local copy is taken so that a concurrent setCallback(null) between the check and
            // the call cannot cause a null dereference.
            FrameCallback callback = this.callback;
            if (callback != null) {
                callback.onFrame(toNv21(image), new Size(image.getWidth(), image.getHeight()));
            }
        } finally {
            // The image is closed in the finally block, so its buffer is returned to the reader
            // even when the callback throws.
            image.close();
        }
    }

    /**
     * The full luminance plane, then the chroma planes interleaved as V and U at half resolution.
     */
    private static byte[] toNv21(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        // Example: a 640x480 frame needs 307200 luminance bytes plus 153600 chroma bytes, 460800
        // in all.
        byte[] out = new byte[width * height * 3 / 2];
        Image.Plane[] planes = image.getPlanes();
        int pos = 0;
        ByteBuffer y = planes[0].getBuffer();
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // The row and pixel strides are used because plane rows may be padded and samples
                // spaced apart.
                out[pos++] = y.get(row * planes[0].getRowStride() + col * planes[0].getPixelStride());
            }
        }
        ByteBuffer u = planes[1].getBuffer();
        ByteBuffer v = planes[2].getBuffer();
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                // V is written before U; that order is what makes the output NV21.
                out[pos++] = v.get(row * planes[2].getRowStride() + col * planes[2].getPixelStride());
                out[pos++] = u.get(row * planes[1].getRowStride() + col * planes[1].getPixelStride());
            }
        }
        return out;
    }
}
