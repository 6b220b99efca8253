/*
 * Checks that CameraPreview chooses the camera's preview size and picture size by the surface's
 * aspect ratio, and sets the display orientation, using a Robolectric shadow camera in portrait
 * configuration.
 */
package com.alsadex.modules.photobooth;

import android.app.Activity;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The "port" qualifier puts the activity in portrait orientation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "port")
public class CameraPreviewTest {

    @Test
    public void setCameraPicksTheClosestRatioAndAMatchingPictureSize() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // A back camera with a sensor orientation of 90 is registered as camera 0.
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        // Two preview sizes are offered, 640x480 (4:3) and 1280x720 (16:9).
        shadowOf(parameters).initSupportedPreviewSizes();
        shadowOf(parameters).addSupportedPreviewSize(640, 480);
        shadowOf(parameters).addSupportedPreviewSize(1280, 720);
        // The picture sizes are set through the raw "picture-size-values" parameter. Only
        // 1920x1080 is 16:9; 1024x768 and 2048x1536 are 4:3.
        parameters.set("picture-size-values", "1024x768,1920x1080,2048x1536");
        camera.setParameters(parameters);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CameraPreview preview = new CameraPreview(activity);
        preview.setCamera(camera, 0);
        // The surface callbacks are called by hand, because no real surface exists in the test.
        // Their order follows the platform's created-then-changed order.
        preview.surfaceCreated(preview.getHolder());
        preview.surfaceChanged(preview.getHolder(), 0, 1080, 1920);

        // A portrait 1080x1920 surface asks for 16:9, so 1280x720 wins over 4:3.
        assertEquals(1280, shadowOf(camera.getParameters()).getPreviewWidth());
        assertEquals(720, shadowOf(camera.getParameters()).getPreviewHeight());
        // The picture size must match the 16:9 ratio of the chosen preview, so 1920x1080 is
        // expected.
        assertEquals(1920, shadowOf(camera.getParameters()).getPictureWidth());
        assertEquals(1080, shadowOf(camera.getParameters()).getPictureHeight());
        // The display orientation and the preview's own orientation both equal the sensor
        // orientation of 90.
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        assertEquals(90, preview.getCurrentOrientation());
    }
}
