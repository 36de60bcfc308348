/*
 * Drives each plug-in job end to end on the harness from KPCameraExample. Tests press the screen's
 * views by resource name, feed a synthetic scene to the shadowed camera, and advance the main
 * looper so animations and callbacks finish. They then read the finished screen's result and the
 * file it names. The scene is red on its left and blue on its right, so sampled colours show how a
 * saved photo was turned, cropped or marked. The final tests call RKCameraHelper's static helpers
 * directly with worked sizes.
 */
package com.kp.widgets.uexkpcamera;

import static com.kp.widgets.uexkpcamera.KPCameraExample.handBack;
import static com.kp.widgets.uexkpcamera.KPCameraExample.openCamera;
import static com.kp.widgets.uexkpcamera.KPCameraExample.openPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import com.kp.widgets.uexkpcamera.KPCameraExample.PageActivity;
import com.kp.widgets.uexkpcamera.croper.CropOverlayView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.zywx.wbpalmstar.engine.universalex.EUExUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

/** One test a job, through the plug-in as the engine joins it; then the rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPhotoCamera.class, ShadowImagesMedia.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KPCameraJobsTest {

    /** A scene of width x height, its left half red and its right half blue. */
    private static byte[] scene(int width, int height) {
        // Blue fills the whole bitmap first, then the clip limits red to the left half. For
        // example, 200x100 gives red at x 0..99 and blue at 100..199.
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.BLUE);
        canvas.clipRect(0, 0, width / 2, height);
        canvas.drawColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Compressed as JPEG, so edges blur slightly; the colour checks use loose thresholds and
        // sample away from the seam.
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    private static void idle(long millis) {
        // Advances the paused main looper's clock, running posted work and animation frames that
        // fall due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static <T extends View> T view(Activity screen, String name) {
        // Resolves the id from its resource name through EUExUtil, then finds the view on the
        // screen.
        return screen.findViewById(EUExUtil.getResIdID(name));
    }

    private static void click(Activity screen, String name) {
        view(screen, name).performClick();
    }

    private static Camera camera(Activity screen) {
        // Reads the surface view's private camera field; the no-camera test expects it to be null.
        return ReflectionHelpers.getField(view(screen, "surface_view"), "camera");
    }

    /** Sets the scene before the lens, shoots and waits for the shutter's animation. */
    private static RKTakePhotoActivity shoot(RKTakePhotoActivity screen, int width, int height) {
        // The scene is a static on the shadow camera, so it must be set before every shot. The
        // same screen is returned so calls can chain.
        ShadowPhotoCamera.scene = scene(width, height);
        click(screen, "btn_take_photo");
        // 1000 ms covers the shutter's animation and the picture callback.
        idle(1000);
        return screen;
    }

    private static String resultPath(Activity screen) {
        assertTrue(screen.isFinishing());
        // Every job that returns a file finishes with this result code and the path in the
        // photoPath extra.
        assertEquals(37165, shadowOf(screen).getResultCode());
        return shadowOf(screen).getResultIntent().getStringExtra("photoPath");
    }

    private static boolean isRed(int pixel) {
        // Loose bounds allow for JPEG error, and no pixel can pass both this check and isBlue.
        return Color.red(pixel) > 200 && Color.blue(pixel) < 60;
    }

    private static boolean isBlue(int pixel) {
        return Color.blue(pixel) > 200 && Color.red(pixel) < 60;
    }

    /** Whether the area holds a near-white pixel: the watermark's text. */
    private static boolean hasText(Bitmap bmp, Rect area) {
        // Stops at the first near-white pixel. The red and blue scene and the blank bitmaps
        // contain none, so only drawn text can match.
        for (int x = area.left; x < area.right; x++) {
            for (int y = area.top; y < area.bottom; y++) {
                int p = bmp.getPixel(x, y);
                if (Color.red(p) > 200 && Color.green(p) > 200 && Color.blue(p) > 200) {
                    return true;
                }
            }
        }
        return false;
    }

    // Calls the screen's orientation listener directly with a degree value, as a sensor change
    // would.
    private static void turnDevice(RKTakePhotoActivity screen, int orientation) {
        ((OrientationEventListener) ReflectionHelpers.getField(screen, "oel")).onOrientationChanged(orientation);
    }

    @Test
    public void openCameraWithNoArgumentOpensWithTheDefaults() {
        PageActivity page = openPage(true);
        RKTakePhotoActivity screen = openCamera(page).get();
        // Called with no argument, the screen still gets a json extra, holding the empty string.
        assertEquals("", shadowOf(page).peekNextStartedActivityForResult().intent.getStringExtra("json"));
        assertEquals(56173, shadowOf(page).peekNextStartedActivityForResult().requestCode);
        // Started for a result with the plug-in's request code and the modal-in enter animation.
        assertEquals(EUExUtil.getResAnimID("activity_modal_in"), shadowOf(page).getPendingTransitionEnterAnimationResourceId());
        // The edit button stays hidden unless editable is set.
        assertEquals(View.INVISIBLE, view(screen, "btn_edit").getVisibility());
        // maxWidth 720 by default: a photo turned to 800 wide is saved 720 wide.
        shoot(screen, 400, 800);
        // Completing returns the 800-wide photo scaled to 720 wide, so 360 tall.
        click(screen, "btn_complete_take_photo");
        assertEquals(720, BitmapFactory.decodeFile(resultPath(screen)).getWidth());
    }

    @Test
    public void openCameraTakesItsOptions() {
        RKTakePhotoActivity screen = openCamera(openPage(true), "{\"editable\":true,\"croperInset\":0.25}").get();
        assertEquals(View.VISIBLE, view(screen, "btn_edit").getVisibility());
        assertEquals(0.25f, CropOverlayView.CROPER_INSET, 0.0001f);
    }

    @Test
    public void takePhotoReturnsTheTurnedPhotoToThePage() {
        PageActivity page = openPage(true);
        // The 200x100 scene turned by 90 degrees is 100x200, and maxWidth 50 halves it to 50x100.
        RKTakePhotoActivity screen = shoot(openCamera(page, "{\"maxWidth\":50}").get(), 200, 100);
        View cancel = view(screen, "btn_cancel_take_photo");
        View complete = view(screen, "btn_complete_take_photo");
        assertEquals(View.INVISIBLE, view(screen, "btn_take_photo").getVisibility());
        assertEquals(View.VISIBLE, cancel.getVisibility());
        assertEquals(View.VISIBLE, complete.getVisibility());
        // After a shot, cancel and complete slide 80 dp to either side of where the shutter was.
        assertEquals(-EUExUtil.dipToPixels(80), cancel.getTranslationX(), 0.5f);
        assertEquals(EUExUtil.dipToPixels(80), complete.getTranslationX(), 0.5f);

        click(screen, "btn_complete_take_photo");
        String path = resultPath(screen);
        // Photos are written under kpcamera in the external cache.
        assertEquals(new File(screen.getExternalCacheDir(), "kpcamera"), new File(path).getParentFile());
        // The back camera at device angle 0 turns the photo by 90 degrees: the scene's left is on top.
        Bitmap photo = BitmapFactory.decodeFile(path);
        assertEquals(50, photo.getWidth());
        assertEquals(100, photo.getHeight());
        // (25,20) lies in the top half and (25,80) in the bottom half, both away from the seam at
        // y 50.
        assertTrue(isRed(photo.getPixel(25, 20)));
        assertTrue(isBlue(photo.getPixel(25, 80)));
        // The path sits in a JSON string inside a JS string, with each slash escaped as \/.
        assertEquals("javascript:if(uexKPCamera.cbFetchedPhoto){uexKPCamera.cbFetchedPhoto('{\"photoPath\":\""
                + path.replace("/", "\\/") + "\"}');}", handBack(page, screen));
    }

    @Test
    public void retakeBringsBackThePreviewAndTheControls() {
        RKTakePhotoActivity screen = shoot(openCamera(openPage(true)).get(), 40, 20);
        click(screen, "btn_cancel_take_photo");
        View takePhoto = view(screen, "btn_take_photo");
        assertEquals(View.VISIBLE, takePhoto.getVisibility());
        assertTrue(takePhoto.isEnabled());
        assertEquals(View.VISIBLE, view(screen, "btn_close_camera").getVisibility());
        assertEquals(View.INVISIBLE, view(screen, "btn_cancel_take_photo").getVisibility());
        // Complete is back at translation 0.
        assertEquals(0f, view(screen, "btn_complete_take_photo").getTranslationX(), 0f);
        assertTrue((Boolean) ReflectionHelpers.getField(view(screen, "surface_view"), "isPreviewing"));
        assertFalse(screen.isFinishing());

        // The retake's photo comes after the buttons show: complete waits for it, then returns it.
        Camera.PictureCallback cameraAnswer = screen.jpegCallback;
        // The array lets the lambda keep the bytes. Swapping jpegCallback captures the camera's
        // answer instead of handling it, so the test can deliver it after the buttons appear.
        byte[][] taken = new byte[1][];
        screen.jpegCallback = (data, camera) -> taken[0] = data;
        shoot(screen, 20, 40);
        // Complete stays disabled until the picture arrives.
        assertFalse(view(screen, "btn_complete_take_photo").isEnabled());
        cameraAnswer.onPictureTaken(taken[0], camera(screen));
        click(screen, "btn_complete_take_photo");
        // The 20x40 scene turned is 40x20, below the 720 default, so its width stays 40.
        assertEquals(40, BitmapFactory.decodeFile(resultPath(screen)).getWidth());
    }

    @Test
    public void saveAlbumInsertsThePhotoIntoTheMediaStore() {
        Application app = RuntimeEnvironment.getApplication();
        ByteArrayOutputStream album = new ByteArrayOutputStream();
        // Whatever is written to this Uri lands in the array, so the inserted JPEG can be decoded.
        shadowOf(app.getContentResolver()).registerOutputStream(Uri.parse("content://media/external/images/media/1"), album);
        shoot(openCamera(openPage(true), "{\"saveAlbum\":true}").get(), 40, 20);
        byte[] jpeg = album.toByteArray();
        Bitmap inserted = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // 20 wide and 40 tall: the album receives the turned photo.
        assertEquals(20, inserted.getWidth());
        assertEquals(40, inserted.getHeight());
        // The insert is followed by a media-scanner broadcast.
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void cropReturnsTheSquareUnderTheFrameAndFollowsADrag() {
        PageActivity page = openPage(true);
        // The 800x400 scene is turned to 400x800 and shown under a square frame.
        RKTakePhotoActivity screen = shoot(openCamera(page, "{\"needCrop\":true,\"ratio\":1,\"maxWidth\":300}").get(), 800, 400);
        assertEquals(View.VISIBLE, view(screen, "ui_crop_image").getVisibility());
        // While the crop panel shows, the shutter is disabled; cancelling the crop hides the panel
        // and re-enables it.
        assertFalse(view(screen, "btn_take_photo").isEnabled());
        click(screen, "btn_crop_cancel");
        assertEquals(View.GONE, view(screen, "ui_crop_image").getVisibility());
        assertTrue(view(screen, "btn_take_photo").isEnabled());

        // The photo, turned to 400x800, is red above and blue below; the frame starts centred on it.
        shoot(screen, 800, 400);
        ViewGroup cropView = view(screen, "civ_crop_image_view");
        // The drag starts at the view's centre, inside the centred frame and clear of its corners,
        // so it moves the frame.
        float x = cropView.getWidth() / 2f;
        float y = cropView.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        cropView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        cropView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y - 40, 0));
        cropView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y - 40, 0));
        click(screen, "btn_crop_confirm");
        String path = resultPath(screen);
        assertTrue(new File(path).getName().startsWith("cropped_"));
        Bitmap cropped = BitmapFactory.decodeFile(path);
        // The square frame is scaled to maxWidth 300 on both sides.
        assertEquals(300, cropped.getWidth());
        assertEquals(300, cropped.getHeight());
        // Unmoved, the frame's 320 photo pixels would turn blue at 160 (150 here); moved up by 40
        // shown pixels, they turn blue lower down.
        assertTrue(isRed(cropped.getPixel(150, 190)));
        assertTrue(isBlue(cropped.getPixel(150, 260)));
    }

    @Test
    public void watermarkIsDrawnOnTheReturnedPhoto() {
        // The text is placed 10 px from the photo's left and top.
        RKTakePhotoActivity screen = shoot(openCamera(openPage(true), "{\"watermark\":\"A\",\"left\":10,\"top\":10}").get(), 800, 400);
        click(screen, "btn_complete_take_photo");
        String path = resultPath(screen);
        assertTrue(new File(path).getName().startsWith("watermark_"));
        Bitmap photo = BitmapFactory.decodeFile(path);
        // The 800x400 scene turned is 400 wide, below 720, so it is not scaled.
        assertEquals(400, photo.getWidth());
        assertTrue(hasText(photo, new Rect(10, 10, 40, 40)));
        // Nothing is drawn in the margin above and left of the offset.
        assertFalse(hasText(photo, new Rect(0, 0, 10, 10)));
    }

    @Test
    public void editedLineIsAddedToTheWatermark() {
        RKTakePhotoActivity screen = openCamera(openPage(true), "{\"editable\":true,\"watermark\":\"A\"}").get();
        InputMethodManager imm = (InputMethodManager) screen.getSystemService(Context.INPUT_METHOD_SERVICE);
        View edit = view(screen, "ui_edit");
        click(screen, "btn_edit");
        assertEquals(View.VISIBLE, edit.getVisibility());
        // Opening the editor shows the soft keyboard, and cancelling hides the panel and the
        // keyboard.
        assertTrue(shadowOf(imm).isSoftInputVisible());
        click(screen, "btn_edit_cancel");
        assertEquals(View.GONE, edit.getVisibility());
        assertFalse(shadowOf(imm).isSoftInputVisible());

        // Confirming closes the editor and keeps the typed line for the next photo.
        click(screen, "btn_edit");
        ((EditText) view(screen, "et_input")).setText("B");
        click(screen, "btn_edit_confirm");
        assertEquals(View.GONE, edit.getVisibility());
        shoot(screen, 800, 400);
        click(screen, "btn_complete_take_photo");
        // Text size is 20 on a 400 wide photo: "A" stands on the first line, "B" on the second.
        Bitmap photo = BitmapFactory.decodeFile(resultPath(screen));
        assertTrue(hasText(photo, new Rect(0, 0, 30, 24)));
        assertTrue(hasText(photo, new Rect(0, 26, 30, 52)));
    }

    private static File writeImage(Context context, int width, int height) throws IOException {
        // Saved as JPEG in the app cache under a fixed name, so each call overwrites the last.
        File file = new File(context.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(scene(width, height));
        }
        return file;
    }

    /** Presses the album button and answers the picker as the system would; answers the picker's intent. */
    private static Intent pick(Activity screen, int resultCode, File picked) {
        click(screen, "btn_open_album");
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        // A cancelled pick carries no data, while a successful one carries a file Uri, which
        // RKAlbumHelper turns straight into its path.
        shadowOf(screen).receiveResult(picker, resultCode, picked == null ? null : new Intent().setData(Uri.fromFile(picked)));
        return picker;
    }

    @Test
    public void albumPickReturnsItsPathAndACancelledPickLeavesTheScreenOpen() throws IOException {
        PageActivity page = openPage(true);
        RKTakePhotoActivity screen = openCamera(page).get();
        File picked = writeImage(screen, 40, 20);
        Intent picker = pick(screen, Activity.RESULT_CANCELED, null);
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals("image/*", picker.getType());
        assertFalse(screen.isFinishing());

        pick(screen, Activity.RESULT_OK, picked);
        // With no crop or watermark, the picked file's own path comes back unchanged.
        assertEquals(picked.getPath(), resultPath(screen));
        assertTrue(handBack(page, screen).contains(picked.getName()));
    }

    @Test
    public void albumPickWithWatermarkReturnsTheMarkedImage() throws IOException {
        RKTakePhotoActivity screen = openCamera(openPage(true), "{\"watermark\":\"A\"}").get();
        File picked = writeImage(screen, 400, 200);
        pick(screen, Activity.RESULT_OK, picked);
        Bitmap marked = BitmapFactory.decodeFile(resultPath(screen));
        assertEquals(400, marked.getWidth());
        // The picked image is not turned: (350,100) is still in the blue right half.
        assertTrue(isBlue(marked.getPixel(350, 100)));
        assertTrue(hasText(marked, new Rect(0, 0, 20, 20)));

        // A picked file that holds no image: crop and watermark give nothing, and the screen closes unanswered.
        screen = openCamera(openPage(true), "{\"needCrop\":true,\"watermark\":\"A\"}").get();
        // A one-byte file that no image decoder can read.
        picked = new File(screen.getCacheDir(), "picked.txt");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write(1);
        }
        pick(screen, Activity.RESULT_OK, picked);
        click(screen, "btn_crop_confirm");
        assertTrue(screen.isFinishing());
        // Finishes with the cancelled code, so the page gets no callback.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    @Test
    public void switchCameraAndFlashTorchOnTheBackCameraOnly() {
        ActivityController<RKTakePhotoActivity> controller = openCamera(openPage(true));
        RKTakePhotoActivity screen = controller.get();
        ImageButton flash = view(screen, "btn_flash_toggle");
        click(screen, "btn_flash_toggle");
        // The flash alternates between torch and off on the back camera.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(screen).getParameters().getFlashMode());
        assertTrue(flash.isSelected());
        click(screen, "btn_flash_toggle");
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera(screen).getParameters().getFlashMode());

        click(screen, "btn_switch_camera");
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ((RKPhotoSurfaceView) view(screen, "surface_view")).currentCameraFacing);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.INVISIBLE, flash.getVisibility());
        // On the front camera the flash button is hidden, and a click leaves the flash mode as it
        // was.
        String frontMode = camera(screen).getParameters().getFlashMode();
        click(screen, "btn_flash_toggle");
        assertEquals(frontMode, camera(screen).getParameters().getFlashMode());

        click(screen, "btn_switch_camera");
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.VISIBLE, flash.getVisibility());

        // Paused on the front camera, the screen comes back on the back camera and knows it.
        click(screen, "btn_switch_camera");
        // Pause then resume reopens camera 0 and sets the facing back to match it.
        controller.pause().resume();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ((RKPhotoSurfaceView) view(screen, "surface_view")).currentCameraFacing);
    }

    @Test
    public void tapFocusesTheBackCameraOnly() {
        RKTakePhotoActivity screen = openCamera(openPage(true)).get();
        View surface = view(screen, "surface_view");
        FocusView focus = view(screen, "focusView");
        long t = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
        // On down, the focus view is centred on the touch point and starts its shrink.
        assertEquals(100 - focus.getWidth() / 2, focus.getX(), 0.5f);
        assertEquals(200 - focus.getHeight() / 2, focus.getY(), 0.5f);
        assertEquals(View.VISIBLE, focus.getVisibility());
        assertTrue(focus.isFocusing());
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 200, 0));
        Camera.Parameters params = camera(screen).getParameters();
        // On up, the camera gets auto focus with a focus area the size of the focus view and a
        // metering area 1.5 times that, both mapped from the parent's size.
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, params.getFocusMode());
        View parent = (View) surface.getParent();
        assertEquals(RKCameraHelper.calculateTapArea(focus.getWidth(), focus.getHeight(), 1f, 100, 200, 0, parent.getWidth(), 0, parent.getHeight()),
                params.getFocusAreas().get(0).rect);
        assertEquals(RKCameraHelper.calculateTapArea(focus.getWidth(), focus.getHeight(), 1.5f, 100, 200, 0, parent.getWidth(), 0, parent.getHeight()),
                params.getMeteringAreas().get(0).rect);
        assertTrue(shadowOf(camera(screen)).hasRequestedAutoFocus());
        // By 500 ms the 300 ms shrink has ended.
        idle(500);
        assertFalse(focus.isFocusing());
        // Stopped, as under the album's crop panel, the preview takes no taps.
        ((RKPhotoSurfaceView) surface).stopPreview();
        // No assertion follows; this dispatch only has to pass without error.
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 200, 0));

        click(screen, "btn_switch_camera");
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 300, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 200, 300, 0));
        // On the front camera, a tap moves no focus view and requests no focus.
        assertEquals(100 - focus.getWidth() / 2, focus.getX(), 0.5f);
        assertFalse(shadowOf(camera(screen)).hasRequestedAutoFocus());
    }

    @Test
    public void rotationTurnsTheControlsAndSwapsTheCropViewSideways() {
        RKTakePhotoActivity screen = shoot(openCamera(openPage(true), "{\"needCrop\":true}").get(), 800, 400);
        View cropView = view(screen, "civ_crop_image_view");
        int width = cropView.getWidth();
        int height = cropView.getHeight();
        // 80 degrees counts as sideways and turns the controls to 270; 350 counts as upright.
        turnDevice(screen, 80);
        idle(600);
        assertEquals(270f, view(screen, "btn_close_camera").getRotation(), 0f);
        assertEquals(270f, view(screen, "btn_crop_confirm").getRotation(), 0f);
        assertEquals(270f, cropView.getRotation(), 0f);
        // Turned sideways, the crop view's width and height swap so the rotated view still fills
        // its place.
        assertEquals(height, cropView.getLayoutParams().width);
        assertEquals(width, cropView.getLayoutParams().height);
        turnDevice(screen, 350);
        idle(600);
        assertEquals(0f, view(screen, "btn_close_camera").getRotation(), 0f);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, cropView.getLayoutParams().width);
    }

    @Test
    public void photoIsTurnedForTheDeviceAngleAndTheLens() {
        RKTakePhotoActivity screen = openCamera(openPage(true)).get();
        int[] angles = {90, 180, 270, 0};
        // The back camera expects the angle plus 90 and the front camera 270 minus the angle, both
        // taken modulo 360: for example, 180 gives 270 on the back and 90 on the front.
        int[] back = {180, 270, 0, 90};
        int[] front = {180, 90, 0, 270};
        for (int i = 0; i < angles.length; i++) {
            turnDevice(screen, angles[i]);
            // The private method is called by its name as it stands.
            assertEquals(back[i], (int) ReflectionHelpers.callInstanceMethod(screen, "caculateRotate"));
        }
        click(screen, "btn_switch_camera");
        for (int i = 0; i < angles.length; i++) {
            turnDevice(screen, angles[i]);
            assertEquals(front[i], (int) ReflectionHelpers.callInstanceMethod(screen, "caculateRotate"));
        }
    }

    @Test
    public void closeFinishesWithTheModalOutAnimationAndNoCallback() throws IOException {
        PageActivity page = openPage(true);
        RKTakePhotoActivity screen = openCamera(page).get();
        click(screen, "btn_close_camera");
        assertTrue(screen.isFinishing());
        assertEquals(EUExUtil.getResAnimID("activity_modal_out"), shadowOf(screen).getPendingTransitionExitAnimationResourceId());
        // Closing leaves nothing for the plug-in to answer, so the page loads no URL.
        assertNull(handBack(page, screen));

        // A photo that can't be written, a file standing where its folder goes, answers nothing either.
        screen = openCamera(page).get();
        // A plain file named kpcamera stands where the folder must go, so saving the photo fails.
        assertTrue(new File(screen.getExternalCacheDir(), "kpcamera").createNewFile());
        shoot(screen, 40, 20);
        click(screen, "btn_complete_take_photo");
        assertTrue(screen.isFinishing());
        assertNull(handBack(page, screen));
    }

    @Test
    public void noCameraHardwareToastsAndShowsNoPreview() {
        RKTakePhotoActivity screen = openCamera(openPage(false)).get();
        assertEquals("本设备没有摄像头", ShadowToast.getTextOfLatestToast());
        // Without the camera feature, a toast is shown and no camera is opened.
        assertNull(camera(screen));

        // A camera that another app holds: the screen opens with no preview, and flash and switch keep it open.
        ShadowPhotoCamera.inUse = true;
        // The shadow's static flag is cleared in finally so later tests get a free camera.
        try {
            screen = openCamera(openPage(true)).get();
            click(screen, "btn_flash_toggle");
            click(screen, "btn_switch_camera");
            assertNull(camera(screen));
            assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ((RKPhotoSurfaceView) view(screen, "surface_view")).currentCameraFacing);
        } finally {
            ShadowPhotoCamera.inUse = false;
        }
    }

    @Test
    public void clearCacheDeletesTheFilesAndKeepsTheFolders() throws Exception {
        PageActivity page = openPage(true);
        File sub = new File(page.getExternalCacheDir(), "kpcamera/sub");
        assertTrue(sub.mkdirs());
        File photo = new File(sub.getParentFile(), "1.jpg");
        File nested = new File(sub, "2.jpg");
        assertTrue(photo.createNewFile() && nested.createNewFile());
        page.plugin.clearCache(new String[0]);
        // Polls for up to 50 times 100 ms, because the deletion may finish after clearCache
        // returns.
        for (int i = 0; i < 50 && (photo.exists() || nested.exists()); i++) {
            Thread.sleep(100);
        }
        assertFalse(photo.exists());
        assertFalse(nested.exists());
        assertTrue(sub.isDirectory());
    }

    @Test
    public void recreatedScreenKeepsItsOptions() throws IOException {
        ActivityController<RKTakePhotoActivity> first = openCamera(openPage(true), "{\"editable\":true}");
        Bundle state = new Bundle();
        first.saveInstanceState(state);
        // Built with an empty intent, so the editable option can only come from the saved state.
        RKTakePhotoActivity again = Robolectric.buildActivity(RKTakePhotoActivity.class, new Intent()).setup(state).get();
        assertEquals(View.VISIBLE, view(again, "btn_edit").getVisibility());
        // The album's pick comes back to the recreated screen.
        File picked = writeImage(again, 40, 20);
        // 61358 is RKAlbumHelper's album request code, delivered straight to the recreated screen.
        shadowOf(again).callOnActivityResult(61358, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(picked.getPath(), resultPath(again));
    }

    @Test
    public void properSizeTakesTheFirstPassThatMatches() {
        Camera camera = Camera.open();
        Camera.Size far = camera.new Size(1400, 1000);
        Camera.Size near = camera.new Size(460, 330);
        Camera.Size screenWide = camera.new Size(800, 320);
        Camera.Size narrow = camera.new Size(1000, 500);
        Camera.Size square = camera.new Size(100, 100);
        // The screen is 320x470: its ratio rounds to 0.7.
        assertEquals(near, RKCameraHelper.getProperSize(Arrays.asList(far, near)));
        // Each list puts the expected size second, so a plain first fit in list order would fail.
        // The lone square fits nothing and gives null.
        assertEquals(far, RKCameraHelper.getProperSize(Arrays.asList(screenWide, far)));
        assertEquals(screenWide, RKCameraHelper.getProperSize(Arrays.asList(narrow, screenWide)));
        assertEquals(narrow, RKCameraHelper.getProperSize(Arrays.asList(square, narrow)));
        assertNull(RKCameraHelper.getProperSize(Arrays.asList(square)));
        // A comma locale writes the rounded ratio as "0,7".
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        // The default locale is restored in finally so later tests keep their number formatting.
        try {
            assertEquals(near, RKCameraHelper.getProperSize(Arrays.asList(far, near)));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void tapAreaMapsOntoTheCameraGridAndClamps() {
        // A 100x100 area tapped at the centre of a 1000x2000 parent maps onto the -1000..1000 grid
        // as 200x100 centred at 0. The 1.5 coefficient widens it to 300x150.
        assertEquals(new Rect(-100, -50, 100, 50), RKCameraHelper.calculateTapArea(100, 100, 1f, 500, 1000, 0, 1000, 0, 2000));
        assertEquals(new Rect(-150, -75, 150, 75), RKCameraHelper.calculateTapArea(100, 100, 1.5f, 500, 1000, 0, 1000, 0, 2000));
        // Taps at the parent's corners give rects held within -1000..1000.
        assertEquals(new Rect(-1000, -1000, -800, -900), RKCameraHelper.calculateTapArea(100, 100, 1f, 0, 0, 0, 1000, 0, 2000));
        assertEquals(new Rect(900, 950, 1000, 1000), RKCameraHelper.calculateTapArea(100, 100, 1f, 1000, 2000, 0, 1000, 0, 2000));
    }

    @Test
    public void resizeKeepsWidthsWithinOnePixelAndScalesBothSides() {
        Bitmap within = Bitmap.createBitmap(101, 50, Bitmap.Config.ARGB_8888);
        // A 101-wide bitmap against a 100 limit is within one pixel and comes back unchanged.
        assertEquals(within, RKCameraHelper.resizeBitmapIfNeeded(within, 100));
        Bitmap resized = RKCameraHelper.resizeBitmapIfNeeded(Bitmap.createBitmap(200, 50, Bitmap.Config.ARGB_8888), 100);
        assertEquals(100, resized.getWidth());
        // 200x50 brought to width 100 also halves the height, to 25.
        assertEquals(25, resized.getHeight());
    }

    @Test
    public void watermarkRightAndBottomMarginsWinOverLeftAndTop() {
        Context context = RuntimeEnvironment.getApplication();
        Rect topLeft = new Rect(0, 0, 200, 200);
        Rect bottomRight = new Rect(200, 200, 400, 400);
        // watermarkBitmap returns a file path that is decoded back. With only the first two
        // margins set, the text sits in the top-left quarter; setting the last two as well moves
        // it to the bottom-right quarter.
        Bitmap marked = BitmapFactory.decodeFile(RKCameraHelper.watermarkBitmap(context,
                Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888), "MMMM", 10, 10, 0, 0, 720));
        assertTrue(hasText(marked, topLeft));
        assertFalse(hasText(marked, bottomRight));
        marked = BitmapFactory.decodeFile(RKCameraHelper.watermarkBitmap(context,
                Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888), "MMMM", 10, 10, 10, 10, 720));
        assertFalse(hasText(marked, topLeft));
        assertTrue(hasText(marked, bottomRight));
    }
}
