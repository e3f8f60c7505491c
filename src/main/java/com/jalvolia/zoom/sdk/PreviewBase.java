package com.jalvolia.zoom.sdk;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

/**
 * A camera preview: its view, the frames it hands to the frame processor, and its exposure.
 */
abstract class PreviewBase {
    /**
     * The largest output size of the camera, as chooseOptimalSize last found it.
     */
    static String valid_resolution;

    WeakReference<FrameProcessor> frameProcessorRef = new WeakReference<>(null);
    float aspectRatio;
    /**
     * Null until a size is chosen for the preview.
     */
    Dimensions previewSize;

    Dimensions getPreviewSize() {
        return previewSize;
    }

    abstract void startFrameCapture();

    public abstract void release();

    public abstract View getView();

    protected abstract void unlockExposure();

    protected abstract void restoreExposure();

    abstract void onStateChanged(boolean z);

    abstract void applyConfig(Config config);

    abstract void onTouch(MotionEvent motionEvent, ViewGroup viewGroup);

    static class Config {
    }
}
