/*
 * Stand-in for the camera device under Robolectric: Robolectric's own ShadowCamera hands takePicture's
 * jpeg callback an empty array, so this one hands it the JPEG of the scene before the lens, which
 * a run sets, and its open fails while a run holds the camera for another app.
 */
package com.kp.widgets.uexkpcamera;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowPhotoCamera extends ShadowCamera {

    public static byte[] scene;

    /** Set by a run: another app holds the camera, so opening it fails as it does on a device. */
    public static boolean inUse;

    @RealObject
    private Camera realCamera;

    @Implementation
    protected static Camera open(int cameraId) {
        if (inUse) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        return ShadowCamera.open(cameraId);
    }

    @Implementation
    protected static Camera open() {
        return open(0);
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (shutter != null) {
            shutter.onShutter();
        }
        if (jpeg != null) {
            jpeg.onPictureTaken(scene, realCamera);
        }
    }
}
