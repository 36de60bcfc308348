/*
 * Builds the harness both test classes share. openPage sets the camera feature and, when asked,
 * registers camera ids 0 and 1 before starting PageActivity. openCamera has the plug-in start its
 * screen, then builds that screen from the recorded intent. handBack takes the recorded start and
 * delivers the screen's result code and intent to the page, which passes them to the plug-in.
 * handBack must come after openCamera, because it consumes the start that openCamera only peeked
 * at.
 */
package com.kp.widgets.uexkpcamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.zywx.wbpalmstar.engine.EBrowserView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start: does the engine's part under Robolectric on a device with a back and a front camera.
 * Its page activity holds an EBrowserView and the plug-in; the page calls openCamera with the JSON
 * given as -Djson=...; the screen that the plug-in asks for is started and drawn to
 * target/kpcamera-screen.png; closed, its result goes back to the plug-in's onActivityResult.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPhotoCamera.class, ShadowImagesMedia.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KPCameraExample {

    /** The engine's page activity: shows the page, creates the plug-in and hands it results. */
    public static class PageActivity extends Activity {
        /**
         * Package-private so tests can reach the view and the plug-in directly.
         */
        EBrowserView browserView;
        EUExKPCamera plugin;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            browserView = new EBrowserView(this);
            setContentView(browserView);
            // Built after setContentView, with this activity and the view the plug-in answers
            // through.
            plugin = new EUExKPCamera(this, browserView);
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Every result is forwarded unfiltered to the plug-in.
            plugin.onActivityResult(requestCode, resultCode, data);
        }
    }

    static PageActivity openPage(boolean hasCamera) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, hasCamera);
        // Runs only with hasCamera. Facing 0 is CAMERA_FACING_BACK and 1 is CAMERA_FACING_FRONT,
        // and the same number serves as the camera id.
        for (int facing = 0; hasCamera && facing < 2; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        // setup runs the activity through create, start, resume and visible, so the plug-in exists
        // on return.
        return Robolectric.buildActivity(PageActivity.class).setup().get();
    }

    /** The page calls openCamera; the engine starts the screen that the plug-in asked for. */
    static ActivityController<RKTakePhotoActivity> openCamera(PageActivity page, String... param) {
        page.plugin.openCamera(param);
        // Peeks rather than takes, so the recorded start is still there for handBack.
        ShadowActivity.IntentForResult started = shadowOf(page).peekNextStartedActivityForResult();
        // The screen is built from the exact intent the plug-in sent, extras included.
        return Robolectric.buildActivity(RKTakePhotoActivity.class, started.intent).setup();
    }

    /** The engine hands the closed screen's result to the plug-in; answers the js the page got. */
    static String handBack(PageActivity page, Activity screen) {
        // Takes the recorded start, so a second handBack for the same page needs a new openCamera
        // first.
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        shadowOf(page).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // Null if the plug-in loaded nothing into the view.
        return shadowOf(page.browserView).getLastLoadedUrl();
    }

    @Test
    public void start() throws IOException {
        // With no -Djson, the plug-in is called with an empty argument array rather than an empty
        // string.
        String json = System.getProperty("json", "");
        PageActivity page = openPage(true);
        RKTakePhotoActivity screen = openCamera(page, json.isEmpty() ? new String[0] : new String[]{json}).get();
        View root = screen.getWindow().getDecorView();
        // Native graphics mode makes this a real render of the laid-out screen at its decor view's
        // size.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File("target/kpcamera-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("camera screen: " + png.getAbsolutePath());
        // Finishing without setting a result leaves the default cancelled code for handBack to
        // deliver.
        screen.finish();
        System.out.println("page's callback js: " + handBack(page, screen));
    }
}
