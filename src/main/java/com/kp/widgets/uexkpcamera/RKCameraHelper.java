/*
 * Static helpers for a camera screen. They pick a camera size that fits the screen and map a
 * screen tap into the camera's -1000..1000 focus-area space. They also draw an image or text
 * watermark onto a photo, scale and compress bitmaps, and write JPEGs under a "kpcamera" cache
 * folder that clearCameraCache later empties. Many of them recycle the bitmap they are given, so a
 * caller must not use a bitmap again after passing it in; the save methods return an absolute path
 * or null.
 */
package com.kp.widgets.uexkpcamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

/**
 * Description: 相机使用帮助类 <br>
 */
public class RKCameraHelper {

    /**
     * 寻找合适的Size
     *
     * @param sizes
     * @return
     */
    public static Camera.Size getProperSize(List<Camera.Size> sizes) {
        // Camera sizes are landscape, so each size's height/width is compared with the portrait
        // screen's width/height. The passes run in falling preference: ratio and width, then ratio
        // only, then width only, then any loose ratio. Example: on a 1080x1920 screen both ratios
        // round to 0.6, so a 1920x1080 size wins in the first pass.
        int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
        double targetRatio = getRatio(screenWidth, screenHeight);
        //1.先找屏幕尺寸符合，调整比例、分辨率
        for (Camera.Size item : sizes) {
            double ratio = getRatio(item.height, item.width);
            if (Math.abs(ratio - targetRatio) <= 0.1) {//且比例大致符合
                if (Math.abs(screenWidth - item.height) <= 100) {//与屏幕尺寸相差特别大的，不符合
                    return item;
                }
            }
        }

        //2.找到符合比例的
        for (Camera.Size item : sizes) {
            double ratio = getRatio(item.height, item.width);
            if (Math.abs(ratio - targetRatio) <= 0.1) {
                return item;
            }
        }

        //3.与屏幕符合的尺寸
        for (Camera.Size item : sizes) {
            if (item.height == screenWidth) {
                return item;
            }
        }

        //4.比例不超过0.75太多的尺寸
        for (Camera.Size item : sizes) {
            double ratio = getRatio(item.height, item.width);
            // The test is one-sided, so any size whose rounded ratio is 0.85 or below passes here.
            if (ratio - 0.75 <= 0.1) {
                return item;
            }
        }


        // An empty list, or one that no pass accepts, gives null, which the caller must handle.
        return null;
    }

    /**
     * Rounds to one decimal through "#.0", so close ratios compare equal: 1080/1920 = 0.5625
     * becomes 0.6.
     */
    private static double getRatio(int width, int height) {
        // A point as the decimal separator whatever the locale, so that parseDouble reads it back.
        DecimalFormat df = new DecimalFormat("#.0", DecimalFormatSymbols.getInstance(Locale.US));
        return Double.parseDouble(df.format((double) width / height));
    }


    /**
     * 对焦框的处理
     *
     * @param focusWidth   对焦框宽度
     * @param focusHeigh   对焦框高度
     * @param areaMultiple 系数
     * @param x            对焦框中心点X
     * @param y            对焦框中心点Y
     * @param previewleft  预览界面的左边界
     * @param previewRight 预览界面的右边界
     * @param previewTop   预览界面的上边界
     * @param previewBottom 预览界面的下边界
     */
    public static Rect calculateTapArea(int focusWidth, int focusHeigh,
                                        float areaMultiple, float x, float y, int previewleft,
                                        int previewRight, int previewTop, int previewBottom) {
        // The multiple widens or narrows the box drawn on screen before it is mapped.
        int areaWidth = (int) (focusWidth * areaMultiple);
        int areaHeight = (int) (focusHeigh * areaMultiple);
        int centerX = (previewleft + previewRight) / 2;
        int centerY = (previewTop + previewBottom) / 2;
        // The preview span is split into 2000 camera units with its centre at 0. Example: a
        // 0..1000 preview gives 0.5 px per unit; a tap at x=500 with a 100 px area gives left
        // (500-50-500)/0.5 = -100 and right -100+100/0.5 = 100.
        double unitx = ((double) previewRight - previewleft) / 2000;
        double unity = ((double) previewBottom - previewTop) / 2000;
        int left = clamp((int) (((x - areaWidth / 2 - centerX) / unitx)),
                -1000, 1000);
        int top = clamp((int) (((y - areaHeight / 2 - centerY) / unity)),
                -1000, 1000);
        // Right and bottom come from the already clamped left and top, so a box near an edge
        // shrinks rather than sliding back inside.
        int right = clamp((int) (left + areaWidth / unitx), -1000, 1000);
        int bottom = clamp((int) (top + areaHeight / unity), -1000, 1000);
        return new Rect(left, top, right, bottom);
    }

    /**
     * Pins x into [min, max]; a value already in range is returned unchanged.
     */
    private static int clamp(int x, int min, int max) {
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }

    /**
     * 保存Bitmap到相册
     *
     * @param context
     * @param bmp
     */
    public static void saveImageToAlbum(Context context, Bitmap bmp) {
        try {
            // Any exception is only printed, including the one that new File throws when
            // insertImage gives null. The bitmap is not recycled here.
            String uriStringPhoto = MediaStore.Images.Media.insertImage(context.getContentResolver(), bmp, "", "");
            File photo = new File(uriStringPhoto);
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(photo)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存Bitmap到SD卡
     *
     * @param context
     * @param bmp
     * @param maxWidth
     */
    public static String saveImageToSDCard(Context context, Bitmap bmp, float maxWidth) {
        // Names come from the millisecond clock, so two saves in the same millisecond write to the
        // same file. The bitmap is recycled by writeImageToDisk.
        String fileName = System.currentTimeMillis() + ".jpg";
        File photo = writeImageToDisk(context, fileName, bmp, maxWidth);
        return photo == null ? null : photo.getAbsolutePath();

    }

    /**
     * 保存Bitmap到SD卡
     *
     * @param context
     * @param bmp
     * @param maxWidth
     */
    public static String saveCroppedImageToSDCard(Context context, Bitmap bmp, float maxWidth) {
        // Same as saveImageToSDCard, with a "cropped_" prefix on the name.
        String fileName = "cropped_" + System.currentTimeMillis() + ".jpg";
        File photo = writeImageToDisk(context, fileName, bmp, maxWidth);
        return photo == null ? null : photo.getAbsolutePath();

    }

    /**
     * 生成水印
     *
     * @param bit
     * @param qrCode
     * @param waterRect
     * @return
     */
    public static Bitmap mergePhotoAndQR(Bitmap bit, Bitmap qrCode, Rect waterRect) {
        int w = bit.getWidth();
        int h = bit.getHeight();
        Bitmap target = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        canvas.drawBitmap(bit, 0, 0, null);
        // A null source rect stretches the whole image into waterRect.
        canvas.drawBitmap(qrCode, null, waterRect, null);
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();
        // Both input bitmaps are recycled, so only the returned bitmap can still be used.
        if (!bit.isRecycled()) {
            bit.recycle();
        }
        if (!qrCode.isRecycled()) {
            qrCode.recycle();
        }
        System.gc();
        return target;
    }


    /**
     * 生成水印
     *
     * @param bit
     * @param watermark
     * @param leftMargin
     * @param topMargin
     * @param rightMargin
     * @param bottomMargin
     * @return
     */
    public static String watermarkBitmap(Context context, Bitmap bit, String watermark,
                                         int leftMargin, int topMargin, int rightMargin, int bottomMargin, float maxWidth) {
        // No image to mark, as when the picked file or the saved photo can't be decoded.
        if (bit == null) {
            return null;
        }
        int w = bit.getWidth();
        int h = bit.getHeight();
        Bitmap target = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);//创建一个新的和SRC长度宽度一样的位图
        Canvas canvas = new Canvas(target);//将该图片作为画布 
        canvas.drawBitmap(bit, 0, 0, null);
        TextPaint paint = new TextPaint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);//去锯齿 
        // Text size is a twentieth of the image width in integer division, e.g. 54 px for 1080.
        paint.setTextSize(w / 20);//设置字体大小
        int left;
        int top;

        float textWidth = 0;
        // The widest newline-separated row sets the layout width, capped to the room between the
        // left and right margins. StaticLayout wraps anything longer.
        String[] rows = watermark.split("\n");
        for (String row : rows) {
            float rowWidth = paint.measureText(row);
            if (textWidth < rowWidth) {
                textWidth = rowWidth;
            }
        }
        //防止水印宽度过大
        if (textWidth > w - leftMargin - rightMargin) {
            textWidth = w - leftMargin - rightMargin;
        }

        // Spacing multiplier 1.0 with 4 extra pixels between lines.
        @SuppressWarnings("deprecation")
        StaticLayout nlayout = new StaticLayout(watermark, paint, (int) (textWidth + 0.5f),
                Layout.Alignment.ALIGN_NORMAL, 1.0f, 4.0f, false);
        // A positive right margin anchors the block to the right edge and leftMargin is ignored.
        // Example: w=1080, layout width 400, rightMargin 20 gives left 660. Bottom and top follow
        // the same rule.
        if (rightMargin > 0) {
            left = w - nlayout.getWidth() - rightMargin;
        } else {
            left = leftMargin;
        }
        if (bottomMargin > 0) {
            top = h - nlayout.getHeight() - bottomMargin;
        } else {
            top = topMargin;
        }
        // After the translate, the backdrop and the text are drawn at the canvas origin.
        canvas.translate(left, top);

        Paint bkPaint = new Paint();
        // A mostly transparent black backdrop behind the text.
        bkPaint.setColor(0x10000000);
        bkPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, nlayout.getWidth(), nlayout.getHeight(), bkPaint);

        nlayout.draw(canvas);

        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();

        // The source is recycled here and target is recycled inside writeImageToDisk, so neither
        // can be used after the call.
        if (!bit.isRecycled()) {
            bit.recycle();
        }
        System.gc();

        String fileName = "watermark_" + System.currentTimeMillis() + ".jpg";
        File photo = writeImageToDisk(context, fileName, target, maxWidth);
        return photo == null ? null : photo.getAbsolutePath();
    }


    /**
     * 由Uri构造Bitmap
     *
     * @param context 上下文
     * @param uri     文件路径
     * @return
     */
    public static Bitmap bitmapFromUri(Context context, Uri uri) {
        Bitmap bitmap = null;
        try {
            // Only IOException is caught and turned into null; other exceptions reach the caller.
            bitmap = android.provider.MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     *
     * @param context
     * @param fileName
     * @param bmp
     * @param maxWidth
     * @return
     */
    private static File writeImageToDisk(Context context, String fileName, Bitmap bmp, float maxWidth) {
        // May swap in a scaled copy and recycle the original.
        bmp = resizeBitmapIfNeeded(bmp, maxWidth);
        File photo = null;
        // Prefers a "kpcamera" folder in external cache and falls back to the internal cache root.
        // Files written to that root are outside the folder that clearCameraCache deletes.
        File dir = context.getExternalCacheDir();
        if (dir != null) {
            File targetDir = new File(dir, "kpcamera");
            if (!targetDir.exists()) {
                targetDir.mkdirs();
            }

            photo = new File(targetDir, fileName);
        } else {
            dir = context.getCacheDir();
            photo = new File(dir, fileName);
        }

        // A file that can't be opened or written gives null; the stream is closed either way.
        try (FileOutputStream outStream = new FileOutputStream(photo)) {
            // JPEG at quality 100; a false return from compress yields null, like an exception
            // does.
            if (!bmp.compress(Bitmap.CompressFormat.JPEG, 100, outStream)) {
                photo = null;
            }
            outStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
            photo = null;
        }

        // The written bitmap is recycled whether or not the write succeeded.
        if (!bmp.isRecycled()) {
            bmp.recycle();
        }
        System.gc();
        return photo;
    }


    /**
     * 按最大宽度缩放图片
     *
     * @param bmp 要缩放的位图
     * @return
     */
    public static Bitmap resizeBitmapIfNeeded(Bitmap bmp, float maxWidth) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();

        // There is one pixel of slack: with maxWidth 1080, a width of 1081 is kept as is. A width
        // of 2160 scales by 0.5, keeping the aspect ratio.
        if (w <= maxWidth + 1) {
            return bmp;
        }

        float scale = maxWidth / w;
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        Bitmap resizeBmp = Bitmap.createBitmap(bmp, 0, 0, w, h, matrix, true);
        // The input is recycled only when a new scaled bitmap replaced it.
        if (!bmp.isRecycled()) {
            bmp.recycle();
            System.gc();
        }
        return resizeBmp;
    }


    /**
     * 压缩图片
     */
    public static Bitmap compressBitmap(Bitmap src) {
        int w = src.getWidth(); // 得到图片的宽，高
        int h = src.getHeight();
        // An image whose shorter side is 721 or less is returned as is and not recycled.
        if (Math.min(w, h) <= 721.0f) {
            return src;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The JPEG bytes are brought under the size limit first. The decode then halves each side
        // and uses RGB_565, so 3000x4000 comes back as 1500x2000.
        compressBitmapTo1M(src, baos, 100);

        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        newOpts.inJustDecodeBounds = false;
        newOpts.inPreferredConfig = Bitmap.Config.RGB_565;
        newOpts.inSampleSize = 2;// 设置缩放比例
        byte[] datas = baos.toByteArray();
        Bitmap bitmap = BitmapFactory.decodeByteArray(datas, 0, datas.length, newOpts);

        if (!src.isRecycled()) {
            src.recycle();
            System.gc();
        }
        return bitmap;
    }

    /**
     * 压缩图片
     */
    public static void compressBitmapTo1M(Bitmap bitmap, ByteArrayOutputStream baos, int quality) {
        // Despite the name, the limit is 300*1024 bytes. Each pass that is still too large clears
        // the buffer and retries 5 quality points lower: 100, 95, 90, and so on.
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        if (baos.toByteArray().length > 300 * 1024) {
            baos.reset();
            System.gc();
            compressBitmapTo1M(bitmap, baos, quality - 5);
        }
    }

    /**
     * 清除相机生成的缓存
     *
     * @param context
     */
    public static void clearCameraCache(Context context) {
        File dir = context.getExternalCacheDir();
        if (dir != null) {
            final File targetDir = new File(dir, "kpcamera");
            if (targetDir.exists()) {
                // Deletion runs on a new thread, so the call returns before the files are gone.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        deleteFile(targetDir);
                    }
                }).start();
            }
        } else {
            dir = context.getCacheDir();
        }

    }

    /**
     * 删除缓存文件
     *
     * @param file
     */
    public static void deleteFile(File file) {
        // Only files are deleted. Folders, including this one, are emptied but left in place.
        if (file != null && file.exists()) {
            if (file.isDirectory()) {
                File files[] = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isFile()) {
                        files[i].delete();
                    } else if (files[i].isDirectory()) {
                        deleteFile(files[i]);
                    }
                }
            } else {
                file.delete();
            }
        }
    }

    /**
     * 设置为全屏模式
     *
     * @param activity
     */
    public static void setFullScreen(Activity activity) {
        // requestWindowFeature must be called before the activity sets its content view.
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);  //无头标题栏
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); //设置全屏显示模式
    }

    /**
     * 获取真实的屏幕高度
     *
     * @param activity
     * @return
     */
    public static int getRealScreenHeight(Activity activity) {
        int screenHeight;
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        try {
            @SuppressWarnings("rawtypes")
            Class c = Class.forName("android.view.Display");
            @SuppressWarnings("unchecked")
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, dm);
            screenHeight = dm.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
            screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
        }
        return screenHeight;
    }

}
