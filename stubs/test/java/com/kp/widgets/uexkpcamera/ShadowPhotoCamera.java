/*
 * Stand-in for the camera device under Robolectric: Robolectric's own ShadowCamera hands takePicture's
 * jpeg callback an empty array, so this one hands it the JPEG of the scene before the lens, which
 * a run sets.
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

    @RealObject
    private Camera realCamera;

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
