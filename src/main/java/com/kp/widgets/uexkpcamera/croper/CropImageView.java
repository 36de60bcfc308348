/*
 * Stacks an ImageView that shows the whole bitmap fit-centred under a CropOverlayView, and keeps
 * the overlay told where the bitmap is drawn. The fitted rectangle is recomputed and passed on
 * whenever the bitmap is set or the layout changes, which also resets the crop frame.
 * getCroppedImage maps the overlay's frame from view pixels back to bitmap pixels using the same
 * fit scale. The overlay is added last, so it draws above the image and is offered touches first.
 */
package com.kp.widgets.uexkpcamera.croper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * 剪裁视图：整张显示图片，其上覆盖剪裁框
 */
public class CropImageView extends FrameLayout {

    private ImageView imageView;
    private CropOverlayView overlayView;
    /**
     * Null until setImageBitmap; while null, getCroppedImage returns null.
     */
    private Bitmap bitmap;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        overlayView = new CropOverlayView(context);
        addView(overlayView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * 设置剪裁框比例
     *
     * @param ratio 宽/高，0 为不限
     */
    public void setRatio(float ratio) {
        overlayView.setRatio(ratio);
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        imageView.setImageBitmap(bitmap);
        // Before the first layout the view is 0x0, so the overlay gets an empty rect here and
        // onLayout supplies the real one.
        overlayView.setBitmapRect(getBitmapRect());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only a change in size or position resets the frame, so ordinary layout passes keep the
        // user's frame.
        if (changed) {
            overlayView.setBitmapRect(getBitmapRect());
        }
    }

    /**
     * 图片在视图中显示的区域（居中适配）
     */
    private RectF getBitmapRect() {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return new RectF();
        }
        // Takes the smaller of the two scales, as FIT_CENTER does. For example, a 400x800 bitmap
        // in a 320x470 view gives min(0.8, 0.5875) = 0.5875, drawn 235x470 at left 42.5, top 0.
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        float w = bitmap.getWidth() * scale;
        float h = bitmap.getHeight() * scale;
        float left = (getWidth() - w) / 2;
        float top = (getHeight() - h) / 2;
        return new RectF(left, top, left + w, top + h);
    }

    /**
     * 取得剪裁框下的图片，按原图的比例
     */
    public Bitmap getCroppedImage() {
        if (bitmap == null) {
            return null;
        }
        RectF bitmapRect = getBitmapRect();
        RectF frame = overlayView.getFrame();
        // The width scale alone is enough, because the fit keeps the aspect ratio. In the example
        // above it is 400/235, about 1.70 bitmap pixels per view pixel.
        float scale = bitmap.getWidth() / bitmapRect.width();
        // Start and size are clamped so that rounding cannot give a start below 0 or an area past
        // the bitmap's edge, which Bitmap.createBitmap rejects.
        int x = Math.max(0, Math.round((frame.left - bitmapRect.left) * scale));
        int y = Math.max(0, Math.round((frame.top - bitmapRect.top) * scale));
        int w = Math.min(bitmap.getWidth() - x, Math.round(frame.width() * scale));
        int h = Math.min(bitmap.getHeight() - y, Math.round(frame.height() * scale));
        return Bitmap.createBitmap(bitmap, x, y, w, h);
    }
}
