/*
 * Shows a live preview from the legacy android.hardware.Camera API and handles switching between
 * back and front cameras, the torch, taking pictures and tap-to-focus with a FocusView marker.
 * openCameraAndPreview checks for camera hardware and then calls startPreview. startPreview opens
 * a camera if none is held, registers this view as its holder's callback, applies orientation and
 * parameters, and starts the preview. The surface callbacks either re-run that path or tear it
 * down. The fields camera, surfaceHolder, isCameraReady and isPreviewing are shared by all these
 * paths. setFocusView must be called before setFocus, or before a tap while a non-front camera is
 * previewing, because both dereference focusView.
 */
package com.kp.widgets.uexkpcamera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class RKPhotoSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Camera.AutoFocusCallback {
    private Camera camera;

    private SurfaceHolder surfaceHolder;
    /**
     * Set to back whenever startPreview opens a camera itself, and to the new camera's facing by
     * switchCamera; the flash methods and the touch listener read it to limit themselves to a
     * non-front camera.
     */
    public int currentCameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;

    /**
     * Set only by openCameraAndPreview; while it is false, startPreview does nothing, including
     * when surfaceCreated calls it.
     */
    private boolean isCameraReady;
    /**
     * True only after a successful startPreview; stopPreview and takePhoto clear it, and the touch
     * listener ignores taps while it is false.
     */
    private boolean isPreviewing;

    private FocusView focusView;

    public RKPhotoSurfaceView(Context context) {
        super(context);
        initViews();
    }

    public RKPhotoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();

    }

    public RKPhotoSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // Because all three constructors call this, every instance keeps the screen awake while
        // shown and gets the tap-to-focus listener.
        setKeepScreenOn(true);
        setOnTouchListener(onTouchListener);
    }

    public void openCameraAndPreview(Activity activity) {
        // A false result leaves isCameraReady false, so the following startPreview and any later
        // surface callbacks start nothing.
        isCameraReady = checkCameraHardwareAndPermission(activity);
        startPreview();
    }

    // 开始预览
    private void startPreview() {
        if (isCameraReady) {

            //获取camera实例
            if (camera == null) {
                // With no argument this opens the first back-facing camera, so the facing is back
                // again, as after a pause on the front camera. If switchCamera already opened a
                // specific camera, that one is kept. A camera that another app holds, or that
                // isn't permitted, leaves no preview.
                try {
                    camera = Camera.open();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    return;
                }
                currentCameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
            }

            //获取surfaceHolder 用作摄像头预览显示
            if (surfaceHolder == null) {
                // The callback is registered once per holder; surfaceDestroyed removes it and
                // nulls the field, so the next startPreview registers again.
                surfaceHolder = getHolder();
                surfaceHolder.addCallback(this);
            }

            try {
                // Build.MODEL is compared ignoring case, so "m9" or "mx" also get the 180-degree
                // rotation; every other model gets 90.
                if ("M9".equalsIgnoreCase(Build.MODEL) || "MX".equalsIgnoreCase(Build.MODEL)) {
                    camera.setDisplayOrientation(180);
                } else {
                    camera.setDisplayOrientation(90);
                }

                // Stops any focus pass still running from a tap before the display and parameters
                // are reapplied.
                camera.cancelAutoFocus();
                camera.setPreviewDisplay(surfaceHolder);

                setCameraParams();

                camera.startPreview();//开始预览

                isPreviewing = true; //正在预览
            } catch (Exception e) {
                // A failure here is only printed and isPreviewing keeps its previous value, so the
                // view can stay blank with no signal to the caller.
                e.printStackTrace();
            }
        }
    }

    // 设置相机属性
    private void setCameraParams() {

        Camera.Parameters parameters = camera.getParameters();

        // A null result leaves the camera's current picture size in place; the preview size below
        // follows the same rule.
        Camera.Size proSize = RKCameraHelper.getProperSize(parameters.getSupportedPictureSizes());
        if (proSize != null)
            parameters.setPictureSize(proSize.width, proSize.height);

        Camera.Size proPreviewSize = RKCameraHelper.getProperSize(parameters.getSupportedPreviewSizes());
        if (proPreviewSize != null)
            parameters.setPreviewSize(proPreviewSize.width, proPreviewSize.height);

        // 100 is the top of the 1–100 JPEG quality range the API accepts.
        parameters.setJpegQuality(100);

        //设备支持自动持续对焦
        if (parameters.getSupportedFocusModes().contains(
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            // Without continuous-picture support, the camera keeps whatever focus mode it already
            // had; focusOnTouch later switches to FOCUS_MODE_AUTO in either case.
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        // All changes go in one setParameters call; a rejected combination throws, and
        // startPreview's catch absorbs it.
        camera.setParameters(parameters);
    }

    // 停止预览
    public void stopPreview() {
        // Releasing and nulling the camera means the next startPreview opens the first back camera
        // afresh; a second call does nothing.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
            isPreviewing = false;
        }
    }

    // 切换摄像头
    public void switchCamera() {
        // One CameraInfo is reused and overwritten for each index.
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        int cameraNum = Camera.getNumberOfCameras();
        // Takes the first camera facing the other way. If none exists, the camera and
        // currentCameraFacing stay unchanged; if it can't be opened, there is no camera and
        // currentCameraFacing stays. Any facing other than back counts as front.
        for (int i = 0; i < cameraNum; i++) {
            Camera.getCameraInfo(i, cameraInfo);

            if (currentCameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                //打开前置显示

                stopPreview();

                try {
                    camera = Camera.open(i);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    return;
                }

                // Because camera is already non-null, startPreview keeps camera i and does not
                // reset currentCameraFacing, which is then set on the next line.
                startPreview();

                currentCameraFacing = cameraInfo.facing;
                break;
            } else if (currentCameraFacing != Camera.CameraInfo.CAMERA_FACING_BACK && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                //打开后置显示

                stopPreview();

                try {
                    camera = Camera.open(i);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    return;
                }

                startPreview();

                currentCameraFacing = cameraInfo.facing;
                break;
            }

        }
    }

    // 拍照
    public void takePhoto(Camera.PictureCallback callback) {
        // Clearing isPreviewing disables tap focus; nothing in this class restarts the preview
        // after the shot except the startPreview paths.
        if (camera != null) {
            isPreviewing = false;
            camera.takePicture(null,null,callback);
        }
    }


    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Starts the preview once the surface exists, reusing any camera already opened by
        // openCameraAndPreview.
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The camera is stopped without being released, so startPreview reuses it and reapplies
        // orientation and parameters for the new surface size.
        if (surfaceHolder.getSurface() == null){
            // preview surface does not exist
            return;
        }

        // stop preview before making changes
        camera.stopPreview();

        startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releases the camera when the surface goes away, then unregisters from the holder so the
        // next startPreview can register again.
        stopPreview();
        surfaceHolder.removeCallback(this);
        surfaceHolder = null;
    }

    public void openFlashLight() {

        // Torch mode is applied only on the back camera. Calls while the front camera is active, or
        // while no camera is open, do nothing.
        if (currentCameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK && camera != null) {

            Camera.Parameters parameters = camera.getParameters();

            // Torch mode keeps the flash lit continuously until closeFlashLight sets it off.
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(parameters);
        }
    }

    public void closeFlashLight() {

        // Uses the same guard as openFlashLight, so it does nothing on the front camera or with no
        // camera open.
        if (currentCameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK && camera != null) {

            Camera.Parameters parameters = camera.getParameters();

            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
        }
    }

    /**
     * 检查是否支持相机硬件
     */
    private static boolean checkCameraHardwareAndPermission(Activity activity) {

        // 判断是否有摄像头
        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // Only the FEATURE_CAMERA system feature is checked; when it is missing, a long Toast
            // saying the device has no camera is shown.
            Toast.makeText(activity, "本设备没有摄像头", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    // 聚焦代码
    public void setFocusView(FocusView mFocusView) {
        this.focusView = mFocusView;
    }

    /**
     * 点击屏幕触摸事件
     */
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @SuppressLint("NewApi")
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Every path returns true, so the view consumes all touch events whether or not
            // focusing runs.
            if (currentCameraFacing != Camera.CameraInfo.CAMERA_FACING_FRONT) {// 前面摄像头禁用触摸聚焦
                if (!isPreviewing)
                    return true;

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    int focusWidth = focusView.getWidth();
                    int focusHeight = focusView.getHeight();
                    // This centers the marker on the finger: with a 100x100 marker and a touch at
                    // (300,500), the marker moves to (250,450); the halves use integer division.
                    focusView.setX(event.getX() - focusWidth / 2);
                    focusView.setY(event.getY() - focusHeight / 2);
                    focusView.beginFocus();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The actual focus request is sent only when the finger lifts.
                    focusOnTouch(event);
                }
            }
            return true;
        }

    };

    /**
     * 自动对焦
     */
    public void focusOnTouch(MotionEvent e) {
        int[] location = new int[2];
        // The preview bounds come from the parent's on-screen position and size, so they share
        // screen space with getRawX and getRawY.
        ViewGroup parentView = (ViewGroup) getParent();
        parentView.getLocationOnScreen(location);
        int previewLeft = location[0];
        int previewTop = location[1];
        int previewRight = previewLeft + parentView.getWidth();
        int previewBottom = previewTop + parentView.getHeight();

        Rect focusRect = RKCameraHelper.calculateTapArea(focusView.getWidth(), focusView.getHeight(), 1f, e.getRawX(), e.getRawY(), previewLeft, previewRight, previewTop, previewBottom);
        // Uses the same tap and marker size as the focus area, but with coefficient 1.5 instead of
        // 1.
        Rect meteringRect = RKCameraHelper.calculateTapArea(focusView.getWidth(), focusView.getHeight(), 1.5f, e.getRawX(), e.getRawY(), previewLeft, previewRight, previewTop, previewBottom);

        Camera.Parameters parameters = camera.getParameters();

        // Areas are set only when the camera supports at least one; 1000 is the top of the
        // Camera.Area weight range.
        if (parameters.getMaxNumFocusAreas() > 0) {
            List<Camera.Area> focusAreas = new ArrayList<>();
            focusAreas.add(new Camera.Area(focusRect, 1000));
            parameters.setFocusAreas(focusAreas);
        }

        if (parameters.getMaxNumMeteringAreas() > 0) {
            List<Camera.Area> meteringAreas = new ArrayList<>();
            meteringAreas.add(new Camera.Area(meteringRect, 1000));
            parameters.setMeteringAreas(meteringAreas);
        }

        // AUTO replaces continuous focus, so autoFocus runs a single pass and holds the result.
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);//auto lock
        camera.setParameters(parameters);
        camera.autoFocus(this);
    }

    /**
     * The result is ignored; the FocusView marker is not updated here.
     */
    @Override
    public void onAutoFocus(boolean success, Camera camera) {
    }

    public void setFocus() {
        // While the marker reports a focus in progress, a second request is skipped.
        if (this.focusView.isFocusing()) {
            //正在对焦
            return;
        }

        try {
            camera.autoFocus(this);

            // Centers the marker in this view: with a 1080x1920 view and a 100x100 marker, it goes
            // to (490,910); any exception is swallowed and leaves the marker where it was.
            this.focusView.setX((this.getWidth() - this.focusView.getWidth()) / 2);
            this.focusView.setY((this.getHeight() - this.focusView.getHeight()) / 2);
            this.focusView.beginFocus();

        } catch (Exception e) {

        }

    }
}
