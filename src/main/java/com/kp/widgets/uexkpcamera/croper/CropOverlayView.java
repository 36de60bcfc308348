/*
 * Holds the crop frame in view coordinates inside bitmapRect, the area where the image is shown.
 * It dims the part of that area outside the frame and outlines the frame. Setting the ratio or the
 * bitmap rect resets the frame to the image inset by CROPER_INSET on each side, then trims it
 * about its centre to the ratio. A touch-down picks a corner or the inside; later moves either
 * shift the frame, clamped to bitmapRect, or resize it from that corner with the opposite corner
 * fixed. CROPER_INSET is a mutable static, so a new value applies to every overlay's next reset.
 */
package com.kp.widgets.uexkpcamera.croper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * 剪裁框：画在图片上，框外变暗；拖框内移动，拖四角缩放，保持比例，不出图片
 */
public class CropOverlayView extends View {

    // 剪裁框初始时距图片边缘的比例
    public static float CROPER_INSET = 0.1f;

    /**
     * Touch targets, kept in pressed from down to up; NONE means this gesture is not handled by
     * the overlay.
     */
    private static final int NONE = -1;
    private static final int MOVE = 0;
    private static final int TOP_LEFT = 1;
    private static final int TOP_RIGHT = 2;
    private static final int BOTTOM_LEFT = 3;
    private static final int BOTTOM_RIGHT = 4;

    private final RectF bitmapRect = new RectF();
    private final RectF frame = new RectF();
    /**
     * Width over height; 0 or below leaves the shape free.
     */
    private float ratio;
    private int pressed = NONE;
    /**
     * Previous touch point, so a move can shift the frame by the delta since the last event.
     */
    private float lastX;
    private float lastY;
    // Reach of a corner for the finger, and the smallest side the frame keeps.
    private final float cornerSize;

    private final Paint framePaint = new Paint();
    private final Paint dimPaint = new Paint();

    public CropOverlayView(Context context) {
        super(context);
        // 24 dp converted to pixels, so corners are equally easy to grab at any density.
        cornerSize = 24 * getResources().getDisplayMetrics().density;
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(3);
        dimPaint.setColor(0x99000000);
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
        resetFrame();
    }

    public void setBitmapRect(RectF rect) {
        bitmapRect.set(rect);
        resetFrame();
    }

    /**
     * Returns the live rect rather than a copy, so changing it moves the frame.
     */
    public RectF getFrame() {
        return frame;
    }

    private void resetFrame() {
        // For example, a 235x470 image at inset 0.1 gives dx 23.5 and dy 47, so a 188x376 frame.
        // That frame's 0.5 width/height is below ratio 1, so the height is trimmed by 94 on each
        // side to 188x188.
        float dx = bitmapRect.width() * CROPER_INSET;
        float dy = bitmapRect.height() * CROPER_INSET;
        frame.set(bitmapRect.left + dx, bitmapRect.top + dy, bitmapRect.right - dx, bitmapRect.bottom - dy);
        // The height check avoids dividing by zero for an empty bitmapRect. Width or height is
        // trimmed equally from both sides, so the frame stays centred.
        if (ratio > 0 && frame.height() > 0) {
            if (frame.width() / frame.height() > ratio) {
                frame.inset((frame.width() - frame.height() * ratio) / 2, 0);
            } else {
                frame.inset(0, (frame.height() - frame.width() / ratio) / 2);
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The top and bottom bands span the full width, while the side bands cover only the
        // frame's height. The four bands therefore never overlap, and the translucent dim stays
        // even.
        canvas.drawRect(bitmapRect.left, bitmapRect.top, bitmapRect.right, frame.top, dimPaint);
        canvas.drawRect(bitmapRect.left, frame.bottom, bitmapRect.right, bitmapRect.bottom, dimPaint);
        canvas.drawRect(bitmapRect.left, frame.top, frame.left, frame.bottom, dimPaint);
        canvas.drawRect(frame.right, frame.top, bitmapRect.right, frame.bottom, dimPaint);
        canvas.drawRect(frame, framePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            // The target is chosen once per gesture, on down.
            case MotionEvent.ACTION_DOWN:
                pressed = getPressedPart(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                if (pressed == MOVE) {
                    // Each delta is clamped so that no edge passes bitmapRect. For example, with
                    // frame.left 10 px right of bitmapRect.left, a drag of -30 gives dx = max(-10,
                    // -30) = -10.
                    float dx = Math.max(bitmapRect.left - frame.left, Math.min(bitmapRect.right - frame.right, x - lastX));
                    float dy = Math.max(bitmapRect.top - frame.top, Math.min(bitmapRect.bottom - frame.bottom, y - lastY));
                    frame.offset(dx, dy);
                } else if (pressed != NONE) {
                    resizeFrame(x, y);
                }
                invalidate();
                break;
            // Up, cancel and any other action end the gesture.
            default:
                pressed = NONE;
                break;
        }
        // Stored for every event, including down, so the first move measures from the touch-down
        // point.
        lastX = x;
        lastY = y;
        // Returning false on a down outside the frame and its corners lets the touch go to views
        // below. Returning true keeps receiving the rest of the gesture.
        return pressed != NONE;
    }

    private int getPressedPart(float x, float y) {
        boolean nearLeft = Math.abs(x - frame.left) <= cornerSize;
        boolean nearRight = Math.abs(x - frame.right) <= cornerSize;
        boolean nearTop = Math.abs(y - frame.top) <= cornerSize;
        boolean nearBottom = Math.abs(y - frame.bottom) <= cornerSize;
        // Each corner zone is a square of twice cornerSize centred on the corner, reaching outside
        // the frame. Corners are tested before the inside, top-left first, so the earlier corner
        // wins where zones overlap on a small frame.
        if (nearTop && nearLeft) {
            return TOP_LEFT;
        } else if (nearTop && nearRight) {
            return TOP_RIGHT;
        } else if (nearBottom && nearLeft) {
            return BOTTOM_LEFT;
        } else if (nearBottom && nearRight) {
            return BOTTOM_RIGHT;
        } else if (frame.contains(x, y)) {
            return MOVE;
        }
        return NONE;
    }

    /**
     * 拖动一角缩放，对角不动
     */
    private void resizeFrame(float x, float y) {
        boolean left = pressed == TOP_LEFT || pressed == BOTTOM_LEFT;
        boolean top = pressed == TOP_LEFT || pressed == TOP_RIGHT;
        // The corner opposite the pressed one is the anchor, and the new size is the finger's
        // distance from it.
        float anchorX = left ? frame.right : frame.left;
        float anchorY = top ? frame.bottom : frame.top;
        float maxW = left ? anchorX - bitmapRect.left : bitmapRect.right - anchorX;
        float maxH = top ? anchorY - bitmapRect.top : bitmapRect.bottom - anchorY;
        // Each side is held between cornerSize and the room from the anchor to the image edge.
        // Dragging past the anchor gives a negative distance, which the cornerSize floor catches,
        // so the frame never flips.
        float w = Math.min(maxW, Math.max(cornerSize, left ? anchorX - x : x - anchorX));
        float h = Math.min(maxH, Math.max(cornerSize, top ? anchorY - y : y - anchorY));
        // With a ratio, the height follows the width. If that overflows the image, the height is
        // capped and the width recomputed: for example, ratio 1, w 200, maxH 150 gives h 150, w
        // 150.
        if (ratio > 0) {
            h = w / ratio;
            if (h > maxH) {
                h = maxH;
                w = h * ratio;
            }
        }
        frame.set(left ? anchorX - w : anchorX, top ? anchorY - h : anchorY,
                left ? anchorX : anchorX + w, top ? anchorY : anchorY + h);
    }
}
