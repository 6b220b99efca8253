/*
 * Connects a camera given through setCamera to this surface and keeps its preview sized and
 * rotated for the current screen. Both setCamera and the surfaceChanged callback lead into
 * doSurfaceChanged, which stops the preview, picks a preview size by closest aspect ratio and a
 * picture size matching it, applies rotation and sizes, and restarts the preview. The last surface
 * size is stored, so a camera supplied after the surface exists is configured at once. If starting
 * the preview fails, the failing size is dropped and the step retried until a size works or none
 * remain.
 */
package com.alsadex.modules.photobooth;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.alsadex.utils.InformationsContent;

import hugo.weaving.DebugLog;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import timber.log.Timber;

/**
 * A simple wrapper around a Camera and a SurfaceView that renders a preview of the
 * Camera to the surface, optionally clipped to centered bounds.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Set on each configureCameraParameters call from the camera's reported facing.
     */
    private boolean mIsFrontCamera;
    /**
     * When true, determinePreviewSize logs every supported preview and picture size.
     */
    private static boolean DEBUGGING = true;

    private static final String LOG_TAG = "CameraPreviewSample";

    private SurfaceHolder mHolder;

    protected Camera mCamera;

    private LayoutMode mLayoutMode;
    private int mCenterPosX = -1;
    private int mCenterPosY;

    /**
     * Set in surfaceCreated; setCamera attaches the preview display at once only when it is true.
     */
    private boolean mSurfaceCreated;

    // orientation
    private int mCurrentOrientation;
    /**
     * Camera index passed to setCamera, used to read facing and sensor orientation.
     */
    private int mCameraId;

    /**
     * Last size seen in surfaceChanged, kept so setCamera can configure a camera that arrives
     * after the surface.
     */
    private int mCurrentSurfaceWidth;
    private int mCurrentSurfaceHeight;

    private int mSurfaceChangedCallDepth = 0;
    /**
     * Only the size of these bounds is used by draw, which clips to a rectangle of that size
     * centered on the canvas; null means no clipping.
     */
    private Rect mBounds;

    public enum LayoutMode {
        FitToParent,
        NoBlank
    };

    /**
     * Sizes the camera supports, read in setCamera; the preview list loses entries when
     * startPreview fails with them.
     */
    protected List<Size> mPreviewSizeList;
    protected List<Size> mPictureSizeList;
    protected Size mPreviewSize;
    protected Size mPictureSize;
    private static final String CAMERA_PARAM_ORIENTATION = "orientation";
    private static final String CAMERA_PARAM_LANDSCAPE = "landscape";
    private static final String CAMERA_PARAM_PORTRAIT = "portrait";
    /**
     * When true, the next doSurfaceChanged keeps the current preview and picture sizes instead of
     * choosing new ones; it is cleared after every configuration.
     */
    protected boolean mSurfaceConfiguring = false;

    public CameraPreview(Context context) {
        this(context, null);
    }

    public CameraPreview(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraPreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    private void init(Context context) {
        mSurfaceCreated = false;

        mLayoutMode = LayoutMode.FitToParent;

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = getHolder();
        mHolder.addCallback(this);
        // Push buffers were needed for camera preview on old Android versions; newer ones ignore
        // this type.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @DebugLog
    public void setCamera(Camera camera, int forceCameraId) {
        if (mCamera != null && mCamera != camera) {
            mCamera.stopPreview();
            mCamera.release();
        }

        mCameraId = forceCameraId;

        mCamera = camera;

        Camera.Parameters cameraParams = mCamera.getParameters();
        mPreviewSizeList = cameraParams.getSupportedPreviewSizes();
        mPictureSizeList = cameraParams.getSupportedPictureSizes();

        if (mSurfaceCreated) {
            setPreviewDisplay();

            if (mCurrentSurfaceWidth > 0 && mCurrentSurfaceHeight > 0) {
                doSurfaceChanged(mCurrentSurfaceWidth, mCurrentSurfaceHeight);
            }
        }
    }

    @DebugLog
    private void setPreviewDisplay() {
        if (mCamera != null) {
            try {
                mCamera.setPreviewDisplay(mHolder);
            } catch (IOException e) {
                Timber.e(e, "Failed to set the preview display");
                mCamera.release();
                mCamera = null;
            }
        }
    }

    @DebugLog
    public void setNewBounds(Rect newBounds) {
        mBounds = newBounds;
        invalidate();
    }

    public void setCenterPosition(int x, int y) {
        if (x == mCenterPosX && y == mCenterPosY) return;

        mCenterPosX = x;
        mCenterPosY = y;
    }

    @DebugLog
    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        mSurfaceCreated = true;
        // SurfaceView skips drawing by default; clearing that flag lets draw run so the bounds
        // clip takes effect.
        setWillNotDraw(false);

        setPreviewDisplay();
    }

    @DebugLog
    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
        // The size is stored before configuring so a camera set later can reuse it; the retry in
        // doSurfaceChanged also comes back through here with a null holder.
        mCurrentSurfaceWidth = width;
        mCurrentSurfaceHeight = height;

        mSurfaceChangedCallDepth++;
        doSurfaceChanged(width, height);
        mSurfaceChangedCallDepth--;
    }

    @DebugLog
    @Override
    public void draw(final Canvas canvas) {
        canvas.save();
        if (mBounds != null) {
            // Example: a 1080x1920 canvas with 1080x1080 bounds gives top = ceil(840 / 2) = 420
            // and left = 0, so the clip runs from 0,420 to 1080,1500.
            int top = (int) Math.ceil((canvas.getHeight() - mBounds.height()) / 2f);
            int left = (int) Math.ceil((canvas.getWidth() - mBounds.width()) / 2f);
            int right = canvas.getWidth() - left;
            int bottom = canvas.getHeight() - top;
            canvas.clipRect(left, top, right, bottom);
        }
        super.draw(canvas);
        canvas.restore();
    }

    @DebugLog
    private void doSurfaceChanged(final int width, final int height) {
        if (mCamera != null) {
            mCamera.stopPreview();

            Camera.Parameters cameraParams = mCamera.getParameters();

            boolean portrait = isPortrait();

            if (!mSurfaceConfiguring) {
                Size previewSize = determinePreviewSize(portrait, width, height);
                Size pictureSize = determinePictureSize(previewSize);
                Timber.d("Desired Preview Size - w: " + width + ", h: " + height);
                mPreviewSize = previewSize;
                mPictureSize = pictureSize;
            }

            configureCameraParameters(cameraParams, portrait);
            // Clearing the flag means only one configuration keeps the preserved sizes.
            mSurfaceConfiguring = false;

            try {
                mCamera.startPreview();
            } catch (Exception e) {
                Timber.e(e, "Failed to start preview: " + e.getMessage());

                // Dropping the failing size makes each retry pick from fewer candidates: with
                // three sizes that all fail, the third failure empties the list and shows the
                // toast instead of recursing.
                mPreviewSizeList.remove(mPreviewSize);
                mPreviewSize = null;

                if (mPreviewSizeList.size() > 0) { // prevent infinite loop
                    surfaceChanged(null, PixelFormat.UNKNOWN, width, height);
                } else {
                    Toast.makeText(getContext(), "Can't start preview", Toast.LENGTH_LONG).show();
                    Timber.w("Gave up starting preview");
                }
            }
            // Runs after the try even when starting failed, so during retries it fires once for
            // each nested call as they return.
            if (null != mPreviewReadyCallback) {
                mPreviewReadyCallback.onPreviewReady();
            }
        }
    }

    /**
     * Determine the preview size.
     */
    @DebugLog
    protected Size determinePreviewSize(boolean portrait, int reqWidth, int reqHeight) {
        // Meaning of width and height is switched for preview when portrait,
        // while it is the same as user's view for surface and metrics.
        int reqPreviewWidth; // requested width in terms of camera hardware
        int reqPreviewHeight; // requested height in terms of camera hardware
        // Portrait swaps the request into camera terms: a 1080x1920 portrait surface becomes a
        // 1920x1080 request, ratio about 1.778.
        if (portrait) {
            reqPreviewWidth = reqHeight;
            reqPreviewHeight = reqWidth;
        } else {
            reqPreviewWidth = reqWidth;
            reqPreviewHeight = reqHeight;
        }

        if (DEBUGGING) {
            Timber.d("Listing all supported preview sizes");
            for (Size size : mPreviewSizeList) {
                Timber.d("  w: " + size.width + ", h: " + size.height);
            }
            Timber.d("Listing all supported picture sizes");
            for (Size size : mPictureSizeList) {
                Timber.d(("  w: " + size.width + ", h: " + size.height));
            }
        }

        // Pick the preview size with the closest aspect-ratio
        float reqRatio = ((float) reqPreviewWidth) / reqPreviewHeight;
        float curRatio, deltaRatio;
        float deltaRatioMin = Float.MAX_VALUE;
        Size retSize = null;
        // Picks the smallest ratio difference, keeping the earliest size on ties and ignoring
        // resolution: against 1.778, 1280x720 (1.778) beats 640x480 (1.333).
        for (Size size : mPreviewSizeList) {
            curRatio = ((float) size.width) / size.height;
            deltaRatio = Math.abs(reqRatio - curRatio);
            if (deltaRatio < deltaRatioMin) {
                deltaRatioMin = deltaRatio;
                retSize = size;
            }
        }

        // Null when no preview sizes are left.
        return retSize;
    }

    /**
     * Determine the picture size.
     */
    @DebugLog
    protected Size determinePictureSize(Size previewSize) {
        Size retSize = null;

        float previewRatio = ((float) previewSize.width) / previewSize.height;
        float ratioMin = 0.0F;
        // Widens the tolerance by 0.005 per pass up to about 0.1 and returns the first size in
        // list order within it, so an exact ratio match wins at tolerance zero.
        while (ratioMin < 0.1F) {
            for (Size fullSize : mPictureSizeList) {
                float fullRatio = ((float) fullSize.width) / fullSize.height;
                if (Math.abs(previewRatio - fullRatio) <= ratioMin) {
                    return fullSize;
                }
            }
            ratioMin += 0.005F;
        }

        // Reached when no picture size lies within about 0.1 of the preview ratio, such as a 1.778
        // preview against only 4:3 sizes (1.333).
        if (DEBUGGING) Timber.d("Same picture size not found.");

        // if the same size is not found, get the closest aspect-ratio
        float reqRatio = ((float) previewSize.width) / previewSize.height;
        float curRatio, deltaRatio;
        float deltaRatioMin = Float.MAX_VALUE;
        for (Size size : mPictureSizeList) {
            curRatio = ((float) size.width) / size.height;
            deltaRatio = Math.abs(reqRatio - curRatio);
            if (deltaRatio < deltaRatioMin) {
                deltaRatioMin = deltaRatio;
                retSize = size;
            }
        }

        // Closest ratio regardless of resolution; null for an empty list.
        return retSize;
    }

    /**
     * Reads facing and sensor orientation for mCameraId, combines them in degrees with the frame
     * rotation, and sets the display orientation before writing both chosen sizes, so mPreviewSize
     * and mPictureSize must already be set.
     */
    protected void configureCameraParameters(Camera.Parameters cameraParams, boolean portrait) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        int angle;

        // display orientation
        int displayOrientation;

        // Camera direction
        angle = InformationsContent.getFrameRotation((Activity)this.getContext());
        Timber.d("angle: " + angle);
        // Front example: sensor 270 and angle 90 give (270 + 90) % 360 = 0, then (360 - 0) % 360 =
        // 0.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) { // Front facing camera
            mIsFrontCamera = true;
            // Compensate for the mirror of the front camera
            displayOrientation = (info.orientation + angle) % 360;
            displayOrientation = (360 - displayOrientation) % 360;
        } else { // Back-facing
            mIsFrontCamera = false;
            // Adding 360 keeps the result non-negative: sensor 90 and angle 270 give (90 - 270 +
            // 360) % 360 = 180.
            displayOrientation = (info.orientation - angle + 360) % 360;
        }
        mCurrentOrientation = displayOrientation;
        // Rotates only the on-screen preview; the chosen preview and picture sizes are unaffected.
        mCamera.setDisplayOrientation(mCurrentOrientation);

        // The orientation key is written only in portrait; nothing is written for landscape.
        if (portrait) {
            cameraParams.set(CAMERA_PARAM_ORIENTATION, CAMERA_PARAM_PORTRAIT);
        }

        cameraParams.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
        cameraParams.setPictureSize(mPictureSize.width, mPictureSize.height);

        Timber.d("All preview sizes: %s", mPreviewSizeList);
        Timber.d("Preview Actual Size - w: " + mPreviewSize.width + ", h: " + mPreviewSize.height);
        Timber.d("Picture Actual Size - w: " + mPictureSize.width + ", h: " + mPictureSize.height);

        mCamera.setParameters(cameraParams);
    }

    /**
     * Nothing is stopped or released when the surface goes away.
     */
    @DebugLog
    @Override
    public void surfaceDestroyed(final SurfaceHolder holder) {
    }

    @DebugLog
    public void stop() {
        if (mCamera != null) {
            mCamera = null;
        }
    }

    /**
     * Determine if the device is in a portrait mode.
     *
     * @return True if portrait.
     */
    @DebugLog
    public boolean isPortrait() {
        // Based on the resource configuration, not on the surface's width and height.
        return (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    /**
     * Each callback setter is ignored while no camera is held.
     */
    public void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
        if (mCamera != null) {
            mCamera.setOneShotPreviewCallback(callback);
        }
    }

    @DebugLog
    public void setPreviewCallback(Camera.PreviewCallback callback) {
        if (mCamera != null) {
            mCamera.setPreviewCallback(callback);
        }
    }

    public void setPreviewCallbackWithBuffer(Camera.PreviewCallback callback) {
        if (mCamera != null) {
            mCamera.setPreviewCallbackWithBuffer(callback);
        }
    }

    /**
     * Reflects the last configureCameraParameters call; false before any.
     */
    public boolean isFrontCamera() {
        return mIsFrontCamera;
    }

    public int getCurrentOrientation() {
        return mCurrentOrientation;
    }

    public Size getPreviewSize() {
        return mPreviewSize;
    }

    public Size getPictureSize() {
        return mPictureSize;
    }

    public interface PreviewReadyCallback {
        void onPreviewReady();
    }

    /**
     * Null means no callback; set through setOnPreviewReady.
     */
    PreviewReadyCallback mPreviewReadyCallback = null;

    public void setOnPreviewReady(PreviewReadyCallback cb) {
        mPreviewReadyCallback = cb;
    }
}
