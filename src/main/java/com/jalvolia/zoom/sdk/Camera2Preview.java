/*
 * Shows a front camera preview through the Camera2 API in a TextureView and sends a second stream
 * of frames to a frame processor. The constructor starts a background handler thread and opens the
 * camera once the texture surface exists. openCamera picks a camera with findCamera, sizes the
 * view and frame source in configureCamera and setupImageReader, then opens the device. The
 * device's onOpened callback runs startPreview, which builds one repeating request aimed at both
 * surfaces. A one-permit semaphore is held from the open request until a device callback arrives,
 * and closeCamera waits on it so a close does not overlap an open in progress. Frames reach the
 * processor only after startFrameCapture, and release stops the thread, closes the device and
 * frame source, and blocks later opens.
 */
package com.jalvolia.zoom.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.renderscript.Allocation;
import android.util.Log;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class Camera2Preview extends PreviewBase {
    /**
     * Maps display rotation to degrees: ROTATION_0 to 90, ROTATION_90 to 0, ROTATION_180 to 270
     * and ROTATION_270 to 180; filled in the static block.
     */
    private static final SparseIntArray ORIENTATIONS;
    /**
     * Key chars and seed read by decodeString; both are set by initConstants in the static
     * initializer.
     */
    private static char[] decodeKey;
    private static long decodeSeed;
    private AutoFitTextureView textureView;
    /**
     * Passes each frame from the frame source to the processor; it is attached to frameSource only
     * once startFrameCapture has run.
     */
    private final FrameSource.FrameCallback frameListener;
    private final CameraDevice.StateCallback deviceCallback;
    private final TextureView.SurfaceTextureListener textureListener;
    private String cameraId;
    private CameraCharacteristics characteristics;
    private FrameSource frameSource;
    /**
     * Single permit, taken by openCamera before it asks for the device and given back by a device
     * callback, or by openCamera when the request throws; closeCamera also takes it, so it does
     * not close while an open is pending.
     */
    private Semaphore cameraLock = new Semaphore(1);
    /**
     * Background thread whose handler runs the exposure requests; the device and session callbacks
     * use a null handler instead.
     */
    private HandlerThread cameraThread;
    private Handler cameraHandler;
    /**
     * Weak, so this preview does not keep the activity alive; every use checks for null.
     */
    private WeakReference<CameraListener> listenerRef;
    /**
     * Set by startFrameCapture; lets setupImageReader attach the frame callback to a frame source
     * created after capture was requested.
     */
    private boolean previewStarted = false;
    CameraCaptureSession captureSession;
    CaptureRequest.Builder previewRequestBuilder;
    CameraDevice cameraDevice;
    /**
     * Set by release; openCamera then returns without opening, so a late surface callback cannot
     * reopen the camera.
     */
    private boolean released = false;
    /**
     * Sensor orientation in degrees, read from SENSOR_ORIENTATION and passed with each frame.
     */
    private int sensorOrientation;

    Camera2Preview(Activity activity) throws CameraException {
        frameListener = new FrameSource.FrameCallback() {
            @Override
            public final void onFrame(byte[] image, Size s) {
                // The processor may be gone or not ready yet; frames arriving then are dropped,
                // not queued.
                FrameProcessor listener = frameProcessorRef.get();
                if (listener != null && listener.isReady()) {
                    // Width and height come from the frame source's Size; the trailing TRUE is
                    // passed unchanged to processFrame.
                    listener.processFrame(image, s.getWidth(), s.getHeight(), sensorOrientation, Boolean.TRUE);
                }
            }
        };
        deviceCallback = new CameraDevice.StateCallback() {
            @Override
            public final void onOpened(@NonNull CameraDevice camera) {
                // Returning the permit taken in openCamera lets a waiting closeCamera go ahead.
                cameraLock.release();
                cameraDevice = camera;
                // The device is stored before startPreview runs, because startPreview builds its
                // request from it.
                startPreview();
            }

            @Override
            public final void onDisconnected(@NonNull CameraDevice camera) {
                // A disconnect also returns the permit, so later opens and closes are not blocked;
                // the device is closed and dropped.
                cameraLock.release();
                camera.close();
                cameraDevice = null;
            }

            @Override
            public final void onError(@NonNull CameraDevice camera, int error) {
                Log.e("ZoomSDK", "Camera2 device error: " + error);
                // Same cleanup as on disconnect, then the activity listener, if still alive, gets
                // the message with the numeric error code.
                cameraLock.release();
                camera.close();
                cameraDevice = null;
                CameraListener listener = listenerRef.get();
                if (listener != null) {
                    listener.onCameraError("Camera2 device error: " + error);
                }
            }
        };
        textureListener = new TextureView.SurfaceTextureListener() {
            @Override
            public final void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // Without a live listener (the activity) there is nothing to open the camera with
                // or report to.
                CameraListener listener = listenerRef.get();
                if (listener == null) return;
                try {
                    // Any failure here, a CameraException or a runtime error, is reported and
                    // handed to the listener instead of escaping into the view callback.
                    openCamera(listener, width, height);
                } catch (Throwable t) {
                    ErrorReporter.report(t);
                    listener.onCameraError(t.getMessage());
                }
            }

            @Override
            public final void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                // Fits the preview matrix to the new view size.
                configureTransform(width, height);
            }

            @Override
            public final boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                try {
                    // Close failures are swallowed. Returning true lets the TextureView release
                    // the SurfaceTexture itself.
                    closeCamera();
                } catch (Exception e) { }
                return true;
            }

            @Override
            public final void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        };
        // The activity must implement CameraListener, or this cast throws ClassCastException.
        listenerRef = new WeakReference<>((CameraListener) activity);
        textureView = new AutoFitTextureView(activity);
        // The thread is named by decodeString and must be started before its looper can back
        // cameraHandler.
        cameraThread = new HandlerThread(decodeString('\u03d2', 16, 373).intern());
        cameraThread.start();
        cameraHandler = new Handler(cameraThread.getLooper());
        // If the view already has a surface, the camera opens at once with the view's current
        // size; otherwise the listener opens it from onSurfaceTextureAvailable.
        if (textureView.isAvailable()) {
            openCamera(activity, textureView.getWidth(), textureView.getHeight());
        } else {
            textureView.setSurfaceTextureListener(textureListener);
        }
    }

    /**
     * Width over height of the size picked by chooseOptimalSize; for example, 1920x1080 gives
     * about 1.78.
     */
    static float getAspectRatio(Activity activity) throws CameraException {
        Dimensions maxOptimalSize = chooseOptimalSize(activity);
        return (float) maxOptimalSize.width /
                maxOptimalSize.height;
    }

    /**
     * Picks the largest SurfaceTexture output size that fits the screen at a wide aspect ratio,
     * lowering the ratio floor from 1.7 to 1.3 until one fits, or else uses the largest size.
     * Throws when no camera qualifies or the camera lists no sizes.
     */
    public static Dimensions chooseOptimalSize(Context ctx) throws CameraException {
        int minSize = 640;
        int maxSize = 1920;
        float[] minRatios = { 1.7F, 1.6F, 1.5F, 1.4F, 1.3F };
        Size maxOptimal;
        List<Size> candidates = new ArrayList<>();
        CameraInfo cameraInfo = findCamera(ctx);
        if (cameraInfo == null) {
            throw new CameraException(decodeString('\000', 30, 41).intern());
        }
        Size[] sizes = cameraInfo.streamMap.getOutputSizes(SurfaceTexture.class);
        if (sizes.length == 0) {
            throw new CameraException(decodeString('\ub04b', 33, 389).intern());
        }
        // Sorts largest area first, so the first accepted candidate is the biggest.
        Arrays.sort(sizes, new Comparator<Size>() {
            @Override
            public final int compare(Size s1, Size s2) {
                return (s2.getWidth() * s2.getHeight()) - (s1.getWidth() * s1.getHeight());
            }
        });
        // Stores the largest size in the inherited valid_resolution field as width, a decoded
        // separator and height, whichever size is returned.
        valid_resolution = (sizes[0].getWidth()
                + decodeString('\ud439', 1, 422).intern()
                + sizes[0].getHeight());
        Point realSize = new Point();
        // The real size includes the system bars.
        DisplayUtil.getWindowManager(ctx).getDefaultDisplay().getRealSize(realSize);
        // Relax the minimum aspect ratio step by step until some size fits the screen
        int ratioIndex = 0;
        while (ratioIndex < minRatios.length) {
            float minRatio = minRatios[ratioIndex];
            for (int i = 0; i < sizes.length; i++) {
                Size size = sizes[i];
                float w = size.getWidth();
                float h = size.getHeight();
                // Caps sizes at 1920 wide and 1080 high.
                if (!(w > maxSize) && !(h > 1080)) {
                    float ratio = w / h;
                    // The ratio must lie between the current floor and 1.9, and the width must be
                    // at least 640.
                    if (!(ratio < minRatio) && !(ratio > 1.9F)
                            && !(w < minSize) && !(w > maxSize)) {
                        // Camera width is checked against the screen's y extent and height against
                        // its x extent. For example, on a 1080x2340 screen, 1920x1080 (ratio about
                        // 1.78) passes at the 1.7 floor, because 1920 ≤ 2340 and 1080 ≤ 1080.
                        if (!(w > realSize.y) && !(h > realSize.x)) {
                            candidates.add(size);
                        }
                    }
                }
            }
            // The loop moves on only while the list is empty, so it holds sizes from just the
            // first floor that matched.
            if (candidates.size() <= 0) {
                ratioIndex++;
                continue;
            }
            break;
        }
        if (candidates.size() > 0) {
            maxOptimal = candidates.get(0);
            return new Dimensions(maxOptimal.getWidth(),
                    maxOptimal.getHeight());
        }
        // No size fit at any floor, so the largest supported size is used.
        return new Dimensions(
                sizes[0].getWidth(), sizes[0].getHeight());
    }

    @Override
    final void startFrameCapture() {
        // Only the first call has an effect. If the frame source doesn't exist yet,
        // setupImageReader attaches the callback when it creates one.
        if (!previewStarted) {
            previewStarted = true;
            if (frameSource != null) {
                frameSource.setCallback(frameListener);
            }
        }
    }

    @Override
    public final void release() {
        // The thread is quit and joined before the camera closes. If the join is interrupted, the
        // thread and handler fields stay set.
        if (cameraThread != null) {
            cameraThread.quitSafely();
            try {
                cameraThread.join();
                cameraThread = null;
                cameraHandler.removeCallbacksAndMessages(null);
                cameraHandler = null;
            } catch (InterruptedException e) {
                ErrorReporter.report(e);
            }
        }
        try {
            // Close errors are ignored, so the frame source is still released.
            closeCamera();
        } catch (Exception e) {
        }
        if (frameSource != null) {
            frameSource.release();
            frameSource = null;
        }
        // Makes any later openCamera return without opening.
        released = true;
    }

    @Override
    public final View getView() {
        return textureView;
    }

    /**
     * Chooses the frame stream size from the camera's Allocation output sizes and creates the
     * FrameSource with it. It reads the preview size to match its aspect ratio, and startPreview
     * needs the frame source it creates.
     */
    private void setupImageReader(Context context, StreamConfigurationMap map) {
        Size[] sizes = map.getOutputSizes(Allocation.class);
        // Sorts by ascending area, so the last accepted size is the largest in range.
        Arrays.sort(sizes, new Comparator<Size>() {
            @Override
            public final int compare(Size s1, Size s2) {
                return (s1.getWidth() * s1.getHeight()) -
                        (s2.getWidth() * s2.getHeight());
            }
        });
        Size defaultSize = new Size(640, 360);
        float targetRatio = (float) getPreviewSize().width /
                getPreviewSize().height;
        int minArea = defaultSize.getWidth() * defaultSize.getHeight();
        // Four times the 640x360 area, so areas from 230400 to 921600 qualify.
        int maxArea = minArea << 2;
        // Take the last size between one and four times the default area,
        // stopping early at one matching the preview's aspect ratio
        Size selected = null;
        for (int i = 0; i < sizes.length; i++) {
            Size candidate = sizes[i];
            int area = candidate.getHeight() *
                    candidate.getWidth();
            if (area < minArea || !(area <= maxArea)) {
                continue;
            }
            float ratio = (float) candidate.getWidth() /
                    candidate.getHeight();
            // Sizes wider than 3:1 are skipped.
            if (ratio > 3.0F) {
                continue;
            }
            selected = candidate;
            // An exact float match with the preview ratio ends the search. Example: with a
            // 1280x720 preview and sizes 640x480 then 1280x720, 640x480 (area 307200) is kept
            // first, then 1280x720 (area 921600, equal ratio) replaces it and stops the loop.
            if (ratio == targetRatio) {
                break;
            }
        }
        try {
            // Falls back to 640x360 when no size in range qualified.
            frameSource = new FrameSource(context,
                    selected != null ? selected : defaultSize);
            if (previewStarted) {
                frameSource.setCallback(frameListener);
            }
        } catch (Throwable exc) {
            // A failure to build the frame source is reported and logged, then rethrown through
            // configureCamera to openCamera's caller.
            ErrorReporter.report(exc);
            decodeString('\uf7dd', 11, 0).intern();
            decodeString('\000', 30, 11).intern();
            DisplayUtil.logError(exc.getMessage());
            throw exc;
        }
    }

    @Override
    protected final void unlockExposure() {
        // Before the thread exists, or after release, there is no handler and the call is dropped.
        if (cameraHandler == null) {
            return;
        }
        // Runs on the camera thread, changes the shared preview builder and reissues it as the
        // repeating request.
        cameraHandler.post(new Runnable() {
            @Override
            public final void run() {
                // Read once: closeCamera may null or close the session on the main thread.
                CameraCaptureSession session = captureSession;
                if (session == null) {
                    return;
                }
                // Clears the AE lock; the other builder settings from startPreview stay as they
                // were.
                previewRequestBuilder.set(
                        CaptureRequest.CONTROL_AE_LOCK, false);
                try {
                    session.setRepeatingRequest(previewRequestBuilder.build(), null, null);
                } catch (CameraAccessException | IllegalStateException e) {
                    // An access error, or a session closed in the meantime, is printed and
                    // ignored.
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected final void restoreExposure() {
        if (cameraHandler == null) {
            return;
        }
        cameraHandler.post(new Runnable() {
            @Override
            public final void run() {
                // Read once: closeCamera may null or close the session on the main thread.
                CameraCaptureSession session = captureSession;
                if (session == null) {
                    return;
                }
                previewRequestBuilder.set(
                        CaptureRequest.CONTROL_AE_LOCK, false);
                try {
                    session.setRepeatingRequest(previewRequestBuilder.build(), null, null);
                } catch (CameraAccessException | IllegalStateException e) {
                    // An access error, or a session closed in the meantime, is printed and
                    // ignored.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Loads the chosen camera's details, sizes the view and frame stream from the preview size,
     * and stores cameraId and characteristics for openCamera and supportsMode. Throws when no
     * camera qualifies.
     */
    private void configureCamera(Activity activity)
            throws CameraAccessException, CameraException {
        CameraInfo cameraInfo = findCamera(activity);
        if (cameraInfo == null) {
            throw new CameraException(decodeString('\000', 30, 41).intern());
        }
        String cameraId = cameraInfo.cameraId;
        CameraCharacteristics cameraCharacteristics =
                cameraInfo.characteristics;
        StreamConfigurationMap streamMap = cameraInfo.streamMap;
        activity.getWindowManager().getDefaultDisplay().getRotation();
        sensorOrientation = cameraCharacteristics.get(
                CameraCharacteristics.SENSOR_ORIENTATION);
        Point point = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(point);
        Point currentSize = new Point();
        activity.getWindowManager().getDefaultDisplay()
                .getRealSize(currentSize);
        Dimensions dimensions = getPreviewSize();
        // In landscape the view keeps the preview's width by height; in portrait the two are
        // swapped. Example: a 1920x1080 preview gives an aspectRatio of 0.5625 in landscape and
        // about 1.78 in portrait.
        if (activity.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE) {
            textureView.setAspectRatio(dimensions.width, dimensions.height);
            aspectRatio = (float) dimensions.height /
                    dimensions.width;
        } else {
            textureView.setAspectRatio(dimensions.height, dimensions.width);
            aspectRatio = (float) dimensions.width /
                    dimensions.height;
        }
        // Must run before openCamera requests the device, since startPreview returns early when
        // there is no frame source.
        setupImageReader(activity, streamMap);
        this.cameraId = cameraId;
        characteristics = cameraCharacteristics;
    }

    /**
     * Returns the first camera that has a stream configuration map and faces the front, or has no
     * lens-facing value, or is on the single-camera model; returns null if none matches.
     */
    private static CameraInfo findCamera(Context ctx)
            throws CameraException {
        CameraManager manager = (CameraManager) ctx.getSystemService(
                decodeString('\000', 6, 71).intern());
        String[] cameraIdList;
        try {
            cameraIdList = manager.getCameraIdList();
        } catch (CameraAccessException e) {
            throw new CameraException(e);
        }
        // True only for the model named by the decoded string, and only when it reports exactly
        // one camera.
        boolean singleCameraModel = Build.MODEL.equals(
                decodeString('\000', 15, 77).intern()) &&
                cameraIdList.length == 1;
        Throwable t = null;
        for (int i = 0; i < cameraIdList.length; i++) {
            String cameraId = cameraIdList[i];
            CameraCharacteristics characteristics;
            try {
                characteristics =
                        manager.getCameraCharacteristics(cameraId);
            } catch (CameraAccessException e) {
                // A camera whose details can't be read is skipped, and the last such error is
                // kept.
                t = e;
                decodeString('\u814f', 7, 92).intern();
                decodeString('\u65c2', 7, 99).intern();
                decodeString('\000', 24, 106).intern();
                e.getMessage();
                continue;
            }
            // Only front-facing cameras, unless this model has a single camera
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            if (facing != null && facing != CameraMetadata.LENS_FACING_FRONT && !singleCameraModel) {
                continue;
            }
            StreamConfigurationMap streamMap = characteristics.get(
                    CameraCharacteristics
                            .SCALER_STREAM_CONFIGURATION_MAP);
            if (streamMap != null) {
                Integer hwLevel = characteristics.get(
                        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                CameraInfo info = new CameraInfo();
                info.cameraId = cameraId;
                info.characteristics = characteristics;
                info.streamMap = streamMap;
                // legacyDevice ends up true when the hardware level is anything other than LEGACY.
                if (hwLevel != CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                    info.legacyDevice = true;
                }
                return info;
            }
        }
        // Reached when no camera qualified. If any lookup failed, that failure is thrown instead
        // of returning null.
        if (t != null) {
            throw new CameraException(
                    decodeString('\000', 24, 130).intern(), t);
        }
        return null;
    }

    /**
     * True only when a qualifying camera exists and its hardware level is not LEGACY.
     */
    static boolean hasCamera(Context ctx) throws CameraException {
        CameraInfo cameraInfo = findCamera(ctx);
        return cameraInfo != null && cameraInfo.legacyDevice;
    }

    /**
     * Starts opening the camera. The result arrives later on deviceCallback, which then starts the
     * preview.
     */
    private void openCamera(Activity activity, int width, int height)
            throws CameraException {
        if (released) {
            return;
        }
        // Requires the runtime permission named by the decoded string; without it nothing is
        // configured.
        if (ActivityCompat.checkSelfPermission(activity,
                decodeString('\u8ee0', 25, 154).intern()) != PackageManager.PERMISSION_GRANTED) {
            throw new CameraException(
                    decodeString('\u6814', 25, 179).intern());
        }
        try {
            configureCamera(activity);
        } catch (CameraAccessException e) {
            throw new CameraException(e.getMessage());
        }
        // Fits the view transform to the surface size the caller passed.
        configureTransform(width, height);
        CameraManager cameraManager =
                (CameraManager) activity.getSystemService(
                        decodeString('\000', 6, 71).intern());
        if (cameraManager == null) {
            throw new CameraException(
                    decodeString('\000', 33, 204).intern());
        }
        try {
            // Waits up to 2.5 s for the permit. If another open or close holds it longer, this
            // throws rather than opening a second time.
            if (!cameraLock.tryAcquire(2500L, TimeUnit.MILLISECONDS)) {
                throw new CameraException(
                        decodeString('\u19a7', 40, 237).intern());
            }
        } catch (InterruptedException e) {
            ErrorReporter.report(e);
            throw new CameraException(
                    decodeString('\000', 48, 277).intern(), e);
        }
        try {
            // A null handler delivers the device callbacks on the calling thread's looper. If the
            // request itself throws, no callback will come, so the permit is returned here.
            cameraManager.openCamera(cameraId, deviceCallback, null);
        } catch (Exception e) {
            cameraLock.release();
            throw new CameraException(e.getMessage());
        }
    }

    /**
     * Waits up to 10 s for a pending open to finish, closes the session before the device, and
     * returns the permit only if it got one. Closing still goes ahead when the wait times out.
     */
    private void closeCamera() throws CameraException {
        boolean acquired;
        try {
            acquired = cameraLock.tryAcquire(10L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            ErrorReporter.report(e);
            acquired = false;
        }
        try {
            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
        } catch (Exception e) {
            // A close failure is wrapped and rethrown after the finally block has handled the
            // permit.
            throw new CameraException(
                    decodeString('\000', 48, 325).intern(), e);
        } finally {
            if (acquired) {
                cameraLock.release();
            }
        }
    }

    /**
     * Searches the array that characteristics reports for the key and returns false when the key
     * is missing. Needs configureCamera to have set characteristics first.
     */
    private boolean supportsMode(CameraCharacteristics.Key<int[]> key, int mode) {
        int[] modes = characteristics.get(key);
        if (modes != null) {
            for (int i = 0; i < modes.length; i++) {
                if (modes[i] == mode) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds a matrix that maps the preview buffer onto a view of w by h, allowing for display
     * rotation. Nothing is done while the view, preview size or listener is missing.
     */
    private void configureTransform(int w, int h) {
        CameraListener cameraListener = listenerRef.get();
        Dimensions previewSize = getPreviewSize();
        if (null != textureView && null != previewSize && null != cameraListener) {
            int rotation = cameraListener.getWindowManager()
                    .getDefaultDisplay().getRotation();
            Matrix matrix = new Matrix();
            RectF viewRect = new RectF(0, 0, w, h);
            // The buffer rect is height by width, swapped to match a sideways buffer.
            RectF bufferRect =
                    new RectF(
                            0, 0, previewSize.height, previewSize.width);
            float centerX = viewRect.centerX();
            float centerY = viewRect.centerY();
            // For 90 and 270, the view is mapped onto the centred buffer, scaled up to cover the
            // view, then rotated by (rotation - 2) * 90: ROTATION_90 (1) gives -90 degrees and
            // ROTATION_270 (3) gives 90.
            if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
                bufferRect.offset(centerX - bufferRect.centerX(),
                        centerY - bufferRect.centerY());
                matrix.setRectToRect(viewRect,
                        bufferRect,
                        Matrix.ScaleToFit.FILL);
                // Takes the larger ratio so the preview fills the view. For example, a 1080x1920
                // view with a 1920x1080 preview gives max(1920/1080, 1080/1920), about 1.78.
                float scale = Math.max(
                        (float) h / previewSize.height,
                        (float) w / previewSize.width);
                matrix.postScale(scale, scale, centerX, centerY);
                matrix.postRotate(
                        (rotation - 2) * 90, centerX, centerY);
            } else if (Surface.ROTATION_180 == rotation) {
                // An upside-down display needs only a half turn.
                matrix.postRotate(180, centerX, centerY);
            }
            textureView.setTransform(matrix);
        }
    }

    /**
     * Called from onOpened. Builds one preview request aimed at both the TextureView surface and
     * the frame source surface, and starts a session with both as outputs.
     */
    private void startPreview() {
        try {
            // With no frame source (setupImageReader failed or has not run), no preview starts.
            if (frameSource == null) {
                return;
            }
            SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
            assert surfaceTexture != null;
            Dimensions previewSize = getPreviewSize();
            // The buffer takes the preview size, so the view surface receives that resolution.
            surfaceTexture.setDefaultBufferSize(previewSize.width, previewSize.height);
            Surface surface = new Surface(surfaceTexture);
            Surface frameSurface = frameSource.getSurface();
            previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewRequestBuilder.addTarget(surface);
            previewRequestBuilder.addTarget(frameSurface);
            // Sets auto control and the steady-photo scene, unlocks white balance and exposure,
            // and turns face detection off; AF and AE modes are added once the session is
            // configured.
            previewRequestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            previewRequestBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, CameraMetadata.CONTROL_SCENE_MODE_STEADYPHOTO);
            previewRequestBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, Boolean.FALSE);
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, Boolean.FALSE);
            previewRequestBuilder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, CameraMetadata.STATISTICS_FACE_DETECT_MODE_OFF);
            cameraDevice.createCaptureSession(Arrays.asList(surface, frameSurface),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public final void onConfigured(@NonNull CameraCaptureSession session) {
                            // The device may have closed while the session was being configured;
                            // in that case the session is not used.
                            if (cameraDevice == null) {
                                return;
                            }
                            captureSession = session;
                            try {
                                // Continuous-picture focus and auto exposure are set only if the
                                // camera lists them.
                                if (supportsMode(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE)) {
                                    previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                                }
                                if (supportsMode(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, CameraMetadata.CONTROL_AE_MODE_ON)) {
                                    previewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
                                }
                                captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, null);
                            } catch (CameraAccessException e) {
                                ErrorReporter.report(e);
                            }
                        }

                        // A failed configuration is ignored and leaves no preview running.
                        @Override
                        public final void onConfigureFailed(@NonNull CameraCaptureSession session) {
                        }
                    }, null);
        } catch (CameraAccessException e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * These three overrides do nothing in this preview.
     */
    @Override
    final void onStateChanged(boolean z) {
    }

    @Override
    final void applyConfig(PreviewBase.Config config) {
    }

    @Override
    final void onTouch(MotionEvent motionEvent, ViewGroup viewGroup) {
    }

    /**
     * Result of findCamera: the camera's id, details and output sizes, and whether its hardware
     * level differs from LEGACY.
     */
    final static class CameraInfo {
        String cameraId;
        CameraCharacteristics characteristics;
        StreamConfigurationMap streamMap;
        boolean legacyDevice = false;
    }

    /**
     * Builds a string of pCodeLen chars, where char i is decodeKey[offset + i] XOR (i times
     * decodeSeed) XOR pCodeChar, cut to 16 bits. offset + pCodeLen must not go past the key's
     * length.
     */
    private static String decodeString(char pCodeChar, int pCodeLen,
                                       int offset) {
        char[] chars = new char[pCodeLen];
        for (int i = 0; i < pCodeLen; i++) {
            chars[i] = (char) (decodeKey[offset + i] ^ i * decodeSeed ^ pCodeChar);
        }
        return new String(chars);
    }

    /**
     * Sets the seed and key that decodeString reads; the static initializer calls it first.
     */
    static void initConstants() {
        decodeSeed = -795085699337948345L;
        decodeKey = new char[] {
        };
    }

    static {
        initConstants();
        // Filled after initConstants has set up the values that decodeString uses.
        ORIENTATIONS = new SparseIntArray();
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }
}
