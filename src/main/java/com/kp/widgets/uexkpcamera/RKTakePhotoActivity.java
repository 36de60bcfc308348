/*
 * Runs a full-screen camera screen that hands one image path back to its caller. The image is
 * either a photo taken here or one picked through RKAlbumHelper, and it can be cropped and
 * watermarked on the way. Options arrive as a JSON string in the launching intent and are parsed
 * into fields before the views are bound. A photo goes from takePhoto to jpegCallback, which
 * rotates and saves it, then on to onFetchedImageFromCamera. Album picks enter at
 * onFetchedImageFromAlbum and crops at onFetchedImageFromCroper; each path ends in
 * setWatermarkIfNeeded, which picks the output and calls callbackAndClose or finish. An
 * OrientationEventListener, enabled only between onResume and onPause, keeps the controls upright
 * and sets the rotation applied to new photos.
 */
package com.kp.widgets.uexkpcamera;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.kp.widgets.uexkpcamera.croper.CropImageView;
import com.kp.widgets.uexkpcamera.croper.CropOverlayView;

import org.json.JSONException;
import org.json.JSONObject;
import org.zywx.wbpalmstar.engine.universalex.EUExUtil;

/**
 * Registered as albumHelper's callback in initDatas, so album picks come back through
 * onFetchedImageFromAlbum.
 */
public class RKTakePhotoActivity extends Activity implements View.OnClickListener, RKAlbumHelper.RKAlbumHelperCallback {

    private RKPhotoSurfaceView surfaceView;
    private ImageButton takePhoto_btn;
    private ImageButton closeCamera_btn;
    private ImageButton switchCamera_btn;
    private ImageButton flashToggle_btn;
    private ImageButton openAlbum_btn;
    private ImageButton cancelTakePhoto_btn;
    private ImageButton completeTakePhoto_btn;

    private ImageButton edit_btn;
    private View edit_ui;
    private EditText input_et;

    private LinearLayout cropImageUI;
    private CropImageView cropImageView;
    private ImageButton cropCancel_btn;
    private ImageButton cropConfirm_btn;

    /**
     * Path of the last camera photo saved by jpegCallback; onFetchedImageFromCamera and
     * setWatermarkIfNeeded read it back.
     */
    private String photoPath;

    private boolean needCrop = false;// 是否需要剪裁
    private float ratio;// 剪裁框比例
    private boolean saveAlbum = false;// 是否保留至相册
    /**
     * Margins passed unchanged to RKCameraHelper.watermarkBitmap; optInt makes a missing key 0.
     */
    private int left = 0;
    private int right = 0;
    private int top = 0;
    private int bottom = 0;
    private String watermark;
    private boolean editable;// 是否允许编辑水印
    /**
     * Width limit handed to the save and watermark helpers; 720 when the JSON lacks the key or
     * fails to parse.
     */
    private int maxWidth;

    private String json;// 传进来的json参数

    /**
     * Always a multiple of 90 once set, and it may hold 360 as well as 0, so comparisons reduce it
     * modulo 360.
     */
    private int orientation;// 相机方向
    private OrientationEventListener oel;
    private FocusView focusView;
    private RKAlbumHelper albumHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RKCameraHelper.setFullScreen(this);
        setContentView(EUExUtil.getResLayoutID("plugin_uexkpcamera_activity_take_photo"));

        // initViews must run after initDatas, because it reads ratio and editable from the parsed
        // JSON.
        initDatas(savedInstanceState);
        initViews();
    }

    private void initDatas(Bundle savedInstanceState) {
        json = getIntent().getStringExtra("json");
        // The intent extra wins; the saved bundle is read only when the intent carries no JSON.
        if(json == null && savedInstanceState != null){
            json = savedInstanceState.getString("json");
        }
        parseJson();

        // The listener only forwards readings; it stays disabled until onResume enables it.
        oel = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                RKTakePhotoActivity.this.onOrientationChanged(orientation);
            }
        };
        albumHelper = new RKAlbumHelper(this);
        albumHelper.setCallback(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the raw JSON so a recreated screen can parse its options again.
        outState.putString("json",json);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onStart, later than the parse in onCreate, so fields read afterwards
        // (needCrop, watermark, margins, maxWidth) see this result.
        json = savedInstanceState.getString("json");
        parseJson();
    }

    private void parseJson() {
        // With no JSON, or JSON that doesn't parse, only maxWidth gets a value (720). Every other
        // option keeps its field default: no crop, no album save, no watermark, and zero margins.
        if (json != null && json.length() > 0) {
            try {
                JSONObject job = new JSONObject(json);
                needCrop = job.optBoolean("needCrop", false);
                ratio = (float) job.optDouble("ratio", 0.0);
                saveAlbum = job.optBoolean("saveAlbum", false);
                watermark = job.optString("watermark", null);
                left = job.optInt("left");
                right = job.optInt("right");
                top = job.optInt("top");
                bottom = job.optInt("bottom");
                editable = job.optBoolean("editable", false);
                maxWidth = job.optInt("maxWidth", 720);
                // CROPER_INSET is static, so this value is shared by every CropOverlayView, not
                // just the one on this screen; the default is 0.1.
                CropOverlayView.CROPER_INSET = (float) job.optDouble("croperInset", 0.1f);
            } catch (JSONException e) {
                e.printStackTrace();
                maxWidth = 720;
            }
        }else{
            maxWidth = 720;
        }
    }

    private void initViews() {
        focusView = findViewById(EUExUtil.getResIdID("focusView"));
        surfaceView = findViewById(EUExUtil.getResIdID("surface_view"));
        // The surface view gets the focus indicator so it can draw focus feedback over the
        // preview.
        surfaceView.setFocusView(focusView);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
        // The preview is stretched to the real screen height from RKCameraHelper instead of the
        // height the layout gives it.
        params.height = RKCameraHelper.getRealScreenHeight(this);
        surfaceView.setLayoutParams(params);

        takePhoto_btn = findViewById(EUExUtil.getResIdID("btn_take_photo"));
        closeCamera_btn = findViewById(EUExUtil.getResIdID("btn_close_camera"));
        switchCamera_btn = findViewById(EUExUtil.getResIdID("btn_switch_camera"));
        cancelTakePhoto_btn = findViewById(EUExUtil.getResIdID("btn_cancel_take_photo"));
        completeTakePhoto_btn = findViewById(EUExUtil.getResIdID("btn_complete_take_photo"));
        flashToggle_btn = findViewById(EUExUtil.getResIdID("btn_flash_toggle"));
        openAlbum_btn = findViewById(EUExUtil.getResIdID("btn_open_album"));

        takePhoto_btn.setOnClickListener(this);
        closeCamera_btn.setOnClickListener(this);
        switchCamera_btn.setOnClickListener(this);
        cancelTakePhoto_btn.setOnClickListener(this);
        completeTakePhoto_btn.setOnClickListener(this);
        flashToggle_btn.setOnClickListener(this);
        openAlbum_btn.setOnClickListener(this);

        edit_btn = findViewById(EUExUtil.getResIdID("btn_edit"));
        // INVISIBLE rather than GONE, so the button keeps its place in the layout when watermark
        // editing is off.
        edit_btn.setVisibility(editable?View.VISIBLE:View.INVISIBLE);
        edit_ui = findViewById(EUExUtil.getResIdID("ui_edit"));
        edit_ui.setOnClickListener(this);
        input_et = findViewById(EUExUtil.getResIdID("et_input"));
        edit_btn.setOnClickListener(this);
        findViewById(EUExUtil.getResIdID("btn_edit_cancel")).setOnClickListener(this);
        findViewById(EUExUtil.getResIdID("btn_edit_confirm")).setOnClickListener(this);

        cropImageUI = findViewById(EUExUtil.getResIdID("ui_crop_image"));
        cropImageView = findViewById(EUExUtil.getResIdID("civ_crop_image_view"));
        cropImageView.setRatio(ratio);
        cropCancel_btn = findViewById(EUExUtil.getResIdID("btn_crop_cancel"));
        cropCancel_btn.setOnClickListener(this);
        cropConfirm_btn = findViewById(EUExUtil.getResIdID("btn_crop_confirm"));
        cropConfirm_btn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int vId = view.getId();
        // IDs are looked up by name through EUExUtil at run time, so they are compared in an if
        // chain rather than a switch on constants.
        if (vId == EUExUtil.getResIdID("btn_take_photo")) {
            takePhoto();

        } else if (vId == EUExUtil.getResIdID("btn_close_camera")) {
            finish();

        } else if (vId == EUExUtil.getResIdID("btn_switch_camera")) {
            surfaceView.switchCamera();
            // After a switch the flash button is shown or hidden according to the new facing.
            showFlashToggleForFacing();

        } else if (vId == EUExUtil.getResIdID("btn_cancel_take_photo")) {
            // Back from the review state to the shooting state, undoing what takePhoto and its
            // delayed runnable changed.
            takePhoto_btn.setVisibility(View.VISIBLE);
            closeCamera_btn.setVisibility(View.VISIBLE);
            openAlbum_btn.setVisibility(View.VISIBLE);
            showFlashToggleForFacing();
            switchCamera_btn.setVisibility(View.VISIBLE);
            edit_btn.setVisibility(editable?View.VISIBLE:View.INVISIBLE);
            cancelTakePhoto_btn.setVisibility(View.INVISIBLE);
            completeTakePhoto_btn.setVisibility(View.INVISIBLE);

            // Resets the 80dp slide so the next review animation starts again from the centre.
            cancelTakePhoto_btn.setTranslationX(0);
            completeTakePhoto_btn.setTranslationX(0);

            takePhoto_btn.setEnabled(true);
            takePhoto_btn.setImageResource(EUExUtil.getResDrawableID("plugin_uexkpcamera_selector_btn_take_photo"));

            // The preview must be restarted, because the camera stops previewing after a picture
            // is taken.
            surfaceView.openCameraAndPreview(this);

        } else if (vId == EUExUtil.getResIdID("btn_complete_take_photo")) {
            // Reached only when needCrop is false, since the review buttons are shown only in that
            // case.
            onFetchedImageFromCamera(photoPath);

        } else if (vId == EUExUtil.getResIdID("btn_flash_toggle")) {
            // The selected state tracks the torch: selected means on, so a tap while selected
            // turns it off.
            if (flashToggle_btn.isSelected()) {
                surfaceView.closeFlashLight();
                flashToggle_btn.setImageResource(EUExUtil.getResDrawableID("plugin_uexkpcamera_btn_flash_1"));
            } else {
                surfaceView.openFlashLight();
                flashToggle_btn.setImageResource(EUExUtil.getResDrawableID("plugin_uexkpcamera_btn_flash_2"));
            }
            flashToggle_btn.setSelected(!flashToggle_btn.isSelected());

        } else if (vId == EUExUtil.getResIdID("btn_open_album")) {
            albumHelper.openAlbum();

        } else if (vId == EUExUtil.getResIdID("btn_crop_cancel")) {
            // Restores the shooting controls that takePhoto hid and onFetchedImageFromCamera
            // disabled, then reopens the preview that was stopped.
            closeCamera_btn.setVisibility(View.VISIBLE);
            openAlbum_btn.setVisibility(View.VISIBLE);
            showFlashToggleForFacing();
            switchCamera_btn.setVisibility(View.VISIBLE);
            edit_btn.setVisibility(editable?View.VISIBLE:View.INVISIBLE);

            setTakePhotoButtonsEnable(true);
            takePhoto_btn.setImageResource(EUExUtil.getResDrawableID("plugin_uexkpcamera_selector_btn_take_photo"));

            cropImageUI.setVisibility(View.GONE);

            surfaceView.openCameraAndPreview(this);

        } else if (vId == EUExUtil.getResIdID("btn_crop_confirm")) {
            // The crop result goes straight on as a bitmap; it is saved later by
            // setWatermarkIfNeeded.
            Bitmap croppedBmp = cropImageView.getCroppedImage();
            onFetchedImageFromCroper(croppedBmp);

        } else if (vId == EUExUtil.getResIdID("btn_edit")) {
            edit_ui.setVisibility(View.VISIBLE);
            showKeyboard(input_et);

        } else if (vId == EUExUtil.getResIdID("btn_edit_cancel")) {
            edit_ui.setVisibility(View.GONE);
            closeKeyboard(input_et);

        } else if (vId == EUExUtil.getResIdID("btn_edit_confirm")) {
            edit_ui.setVisibility(View.GONE);
            closeKeyboard(input_et);
            // The typed text is kept only here; setWatermarkIfNeeded joins it to the JSON
            // watermark when a result is produced.
            inputWatermark = input_et.getText().toString();

        }
    }

    // The flash shows on the back camera only, the one whose torch it switches.
    private void showFlashToggleForFacing() {
        flashToggle_btn.setVisibility(surfaceView.currentCameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Used to freeze every shooting control while the crop UI covers the screen, and to release
     * them on crop cancel.
     */
    private void setTakePhotoButtonsEnable(boolean enable) {
        takePhoto_btn.setEnabled(enable);
        closeCamera_btn.setEnabled(enable);
        switchCamera_btn.setEnabled(enable);
        edit_btn.setEnabled(enable);
        cancelTakePhoto_btn.setEnabled(enable);
        completeTakePhoto_btn.setEnabled(enable);
        flashToggle_btn.setEnabled(enable);
        openAlbum_btn.setEnabled(enable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera is opened on each resume and only the preview is stopped on pause, so
        // returning from the album also restarts the preview.
        surfaceView.openCameraAndPreview(this);
        oel.enable();
    }

    @Override
    protected void onPause() {
        super.onPause();
        surfaceView.stopPreview();
        oel.disable();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // albumHelper is created with the screen, so a pick also reaches a screen that was
        // recreated while the album was open.
        albumHelper.onActivityResult(requestCode, resultCode, data);
    }

    private void takePhoto() {
        // Disabled first so a second tap can't start another capture while this one is in
        // progress.
        takePhoto_btn.setEnabled(false);
        // Complete waits for the new photo: the camera's callback enables it once the file is saved.
        completeTakePhoto_btn.setEnabled(false);
        surfaceView.takePhoto(jpegCallback);

        closeCamera_btn.setVisibility(View.INVISIBLE);
        openAlbum_btn.setVisibility(View.INVISIBLE);
        flashToggle_btn.setVisibility(View.INVISIBLE);
        switchCamera_btn.setVisibility(View.INVISIBLE);
        edit_btn.setVisibility(View.INVISIBLE);

        // The shine drawable must be an AnimationDrawable, since it is cast and started on the
        // next lines.
        takePhoto_btn.setImageResource(EUExUtil.getResDrawableID("plugin_uexkpcamera_btn_take_photo_shine"));
        AnimationDrawable anim = (AnimationDrawable) takePhoto_btn.getDrawable();
        anim.start();
        // The 500 ms delay lets the shine animation play before the controls change.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // With cropping on, the review buttons never appear; jpegCallback opens the crop
                // UI by itself instead.
                if (!needCrop) {
                    takePhoto_btn.setVisibility(View.INVISIBLE);
                    cancelTakePhoto_btn.setVisibility(View.VISIBLE);
                    completeTakePhoto_btn.setVisibility(View.VISIBLE);
                    // Cancel slides 80dp to the left and complete 80dp to the right of the centre;
                    // cancel puts both back to 0.
                    int dp_80 = EUExUtil.dipToPixels(80);
                    ObjectAnimator anim = ObjectAnimator.ofFloat(cancelTakePhoto_btn, "translationX", cancelTakePhoto_btn.getTranslationX(), -dp_80);
                    anim.setDuration(500);
                    anim.start();

                    ObjectAnimator anim1 = ObjectAnimator.ofFloat(completeTakePhoto_btn, "translationX", completeTakePhoto_btn.getTranslationX(), dp_80);
                    anim1.setDuration(500);
                    anim1.start();
                }
                takePhoto_btn.setImageResource(EUExUtil.getResDrawableID("plugin_uexkpcamera_btn_take_photo_1"));
            }
        }, 500);
    }

    /**
     * Rotates the JPEG to match how the device was held, saves it, then either waits for the
     * complete button or, with needCrop, opens the crop UI.
     */
    Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap bmp_tmp = BitmapFactory.decodeByteArray(data, 0, data.length, options);

            // matrix，旋转图像用
            Matrix matrix = new Matrix();
            int rotate = caculateRotate();
            matrix.setRotate(rotate);
            // The rotation uses caculateRotate's angle at the time the picture arrives, not the
            // angle when the button was pressed.
            Bitmap photo = Bitmap.createBitmap(bmp_tmp, 0, 0, bmp_tmp.getWidth(), bmp_tmp.getHeight(), matrix, true);
            // 回收bitmap
            if (rotate != 0 && !bmp_tmp.isRecycled()) {
                bmp_tmp.recycle();
            }
            if (saveAlbum) {
                RKCameraHelper.saveImageToAlbum(RKTakePhotoActivity.this, photo);
            }
            // When a crop follows, the photo's own width is passed instead of maxWidth; maxWidth
            // is applied later to the cropped bitmap in setWatermarkIfNeeded.
            photoPath = RKCameraHelper.saveImageToSDCard(RKTakePhotoActivity.this, photo, needCrop?photo.getWidth():maxWidth);
            // Complete becomes usable only now, once photoPath points at the saved file.
            completeTakePhoto_btn.setEnabled(true);
            if (needCrop) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onFetchedImageFromCamera(photoPath);
                    }
                }, 400);
            }
        }
    };

    /**
     * Converts the rounded device orientation to a rotation for the sensor image. Back camera:
     * orientation 0 gives 90, orientation 90 gives 180. Front camera: orientation 0 gives 270,
     * orientation 90 gives (270-90+360)%360 = 180. The value 360 gives the same result as 0 on
     * both cameras.
     */
    private int caculateRotate() {
        boolean isFront = surfaceView.currentCameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        return isFront ? (270 - orientation + 360) % 360 : (orientation + 90) % 360;
    }

    /**
     * Unrotated size of the crop view, taken once both are non-zero, so portrait and landscape can
     * swap width and height.
     */
    private int cropImageViewW;
    private int cropImageViewH;

    private void onOrientationChanged(int orientation) {
        // ORIENTATION_UNKNOWN comes in, for example, when the device lies flat; the last known
        // orientation is kept.
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return;
        }
        // Rounds to the nearest multiple of 90: 44 gives 0, 46 gives 90, and 350 gives 360, which
        // the modulo checks treat as 0.
        final int newOrientation = (orientation + 45) / 90 * 90;// 90的倍数
        if (this.orientation % 360 != newOrientation % 360) {
            this.orientation = newOrientation;
            // Counter-rotation that keeps icons upright: device orientation 90 turns the views to
            // 270, and 0 or 360 turns them to 0.
            int angle = (360 - newOrientation) % 360;
            rotateView(closeCamera_btn, angle);
            rotateView(openAlbum_btn, angle);
            rotateView(flashToggle_btn, angle);
            rotateView(switchCamera_btn, angle);

            rotateView(cropCancel_btn, angle);
            rotateView(cropConfirm_btn, angle);

            // The width is 0 while the crop view has not been laid out, so the size is read again
            // until a real one is found.
            if (cropImageViewW == 0 || cropImageViewH == 0) {
                cropImageViewW = cropImageView.getWidth();
                cropImageViewH = cropImageView.getHeight();
            }

            // With no measured size yet, the crop view is neither rotated nor resized; only the
            // buttons turn.
            if (cropImageViewW > 0) {
                ObjectAnimator anim1 = ObjectAnimator.ofFloat(cropImageView, "rotation", angle);

                RKViewWrapper civWrapper = new RKViewWrapper(cropImageView);
                ObjectAnimator anim2;
                ObjectAnimator anim3;
                // Sideways orientations swap the cached width and height so the rotated view fits
                // the same area.
                if (newOrientation == 270 || newOrientation == 90) {
                    anim2 = ObjectAnimator.ofInt(civWrapper, "width", cropImageViewH);
                    anim3 = ObjectAnimator.ofInt(civWrapper, "height", cropImageViewW);
                } else {
                    anim2 = ObjectAnimator.ofInt(civWrapper, "width", cropImageViewW);
                    anim3 = ObjectAnimator.ofInt(civWrapper, "height", cropImageViewH);
                }

                AnimatorSet set = new AnimatorSet();
                set.play(anim1).with(anim2).with(anim3);
                set.setDuration(500);
                set.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // After the animation the layout params are fixed: the swapped sizes for
                        // sideways, and MATCH_PARENT again for upright so the view refills its
                        // parent.
                        if (newOrientation == 270 || newOrientation == 90) {
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cropImageView.getLayoutParams();
                            params.width = cropImageViewH;
                            params.height = cropImageViewW;
                            cropImageView.setLayoutParams(params);
                        } else {
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cropImageView.getLayoutParams();
                            params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                            params.height = LinearLayout.LayoutParams.MATCH_PARENT;
                            cropImageView.setLayoutParams(params);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });
                set.start();
            }
        }
    }

    private static void rotateView(View view, float angle) {
        // Clears any view animation so it doesn't fight the property animation that sets the
        // absolute rotation.
        view.clearAnimation();
        ObjectAnimator anim = ObjectAnimator.ofFloat(view, "rotation", angle);
        anim.setDuration(500);
        anim.start();
    }

    /**
     * With cropping the preview stops and the crop UI shows the picked image loaded from its URI;
     * without cropping the file path and URI go on to watermarking.
     */
    @Override
    public void onFetchedImageFromAlbum(String filePath, Uri uri) {
        if (needCrop) {
            surfaceView.stopPreview();
            cropImageUI.setVisibility(View.VISIBLE);
            cropImageView.setImageBitmap(RKCameraHelper.bitmapFromUri(this, uri));

        } else {
            setWatermarkIfNeeded(null, uri, filePath);
        }
    }

    /**
     * filePath and photoPath are the same value on both call paths; the crop branch locks the
     * shooting controls until the crop is cancelled or confirmed.
     */
    private void onFetchedImageFromCamera(String filePath) {
        if (needCrop) {
            setTakePhotoButtonsEnable(false);
            cropImageUI.setVisibility(View.VISIBLE);
            Bitmap bitmap = BitmapFactory.decodeFile(photoPath);
            cropImageView.setImageBitmap(bitmap);

        } else {
            setWatermarkIfNeeded(null, null, filePath);
        }
    }

    /**
     * Only a bitmap is passed on, so setWatermarkIfNeeded either watermarks it or saves it as a
     * cropped file.
     */
    private void onFetchedImageFromCroper(Bitmap bitmap) {
        setWatermarkIfNeeded(bitmap, null, null);
    }

    /**
     * Chooses the output in order: a watermarked copy if any watermark text exists, otherwise the
     * given file path, otherwise the cropped bitmap saved to a file. If none applies, the screen
     * closes without a result.
     */
    private void setWatermarkIfNeeded(Bitmap bitmap, Uri uri, String filePath) {
        if(inputWatermark != null){
            if(watermark != null){
                watermark = watermark + "\n" + inputWatermark;
            }else{
                watermark = inputWatermark;
            }
        }
        if (watermark != null && watermark.length() > 0) {
            Bitmap unMarkBmp = bitmap;
            // The source for the watermark is the cropped bitmap, else the album URI, else the
            // saved camera photo at photoPath.
            if (unMarkBmp == null) {
                if (uri != null) {
                    unMarkBmp = RKCameraHelper.bitmapFromUri(this, uri);
                } else {
                    unMarkBmp = BitmapFactory.decodeFile(photoPath);
                }
            }
            String wmPath = RKCameraHelper.watermarkBitmap(this, unMarkBmp, watermark,left,top,right,bottom, maxWidth);
            callbackAndClose(wmPath);

        } else if (filePath != null) {
            callbackAndClose(filePath);

        } else if (bitmap != null) {
            String croppedPath = RKCameraHelper.saveCroppedImageToSDCard(this, bitmap, maxWidth);
            callbackAndClose(croppedPath);

        } else {
            finish();
        }
    }

    /**
     * A null path closes the screen without setting a result; the result code is the literal
     * 37165, not RESULT_OK.
     */
    private void callbackAndClose(String photoPath) {
        if (photoPath != null) {
            Intent intent = new Intent();
            intent.putExtra("photoPath", photoPath);
            setResult(37165, intent);
        }
        finish();
    }

    public static void closeKeyboard(EditText inputView) {
        InputMethodManager imm = (InputMethodManager) inputView.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputView.getWindowToken(), 0);
    }

    /**
     * Hides the keyboard using the decor view's token, so it works without a reference to the
     * focused field.
     */
    public static void closeKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Focus is requested first, because showSoftInput acts on the view that has input focus.
     */
    public static void showKeyboard(EditText inputView) {
        inputView.requestFocus();
        InputMethodManager imm = (InputMethodManager) inputView.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.showSoftInput(inputView, 0);
    }

    /**
     * Every exit, including the result path, leaves with the modal-out animation and no enter
     * animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, EUExUtil.getResAnimID("activity_modal_out"));
    }

    /**
     * Text typed in the edit UI; it stays null until the edit is confirmed.
     */
    private String inputWatermark;
    /**
     * Exposes a view's layout-param width and height as get/set pairs so ObjectAnimator can
     * animate them by name; each setter requests a new layout so the change shows.
     */
    private static class RKViewWrapper {
        private View target;
        public RKViewWrapper(View target) {
            this.target = target;
        }
        public int getWidth() {
            return target.getLayoutParams().width;
        }
        public void setWidth(int width) {
            target.getLayoutParams().width = width;
            target.requestLayout();
        }
        public int getHeight() {
            return target.getLayoutParams().height;
        }
        public void setHeight(int height) {
            target.getLayoutParams().height = height;
            target.requestLayout();
        }
    }
}
