/*
 * Draws a green, anti-aliased outline rectangle centred in the view. beginFocus makes the view
 * visible and runs a 300 ms animator that writes each frame's value into the shared scale field
 * and redraws, so onDraw shrinks the rectangle from the full view to 70% of it. The focusing flag
 * is raised before the animator starts and cleared only by its end callback, so isFocusing reports
 * whether a shrink is still running.
 */
package com.kp.widgets.uexkpcamera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 对焦框：显示在点击处，并收缩到对焦点上
 */
public class FocusView extends View {

    private final Paint paint = new Paint();
    // The frame's share of the view's size: 1 at the start of the animation, shrinking to 0.7.
    private float scale = 1f;
    /**
     * True from beginFocus until the animator's end callback runs.
     */
    private boolean focusing;

    public FocusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setAntiAlias(true);
    }

    /**
     * 开始对焦动画
     */
    public void beginFocus() {
        focusing = true;
        setVisibility(VISIBLE);
        // Each call builds and starts a fresh animator running from 1 down to 0.7.
        ValueAnimator anim = ValueAnimator.ofFloat(1f, 0.7f);
        anim.setDuration(300);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scale = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                focusing = false;
            }
        });
        anim.start();
    }

    public boolean isFocusing() {
        return focusing;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Half-sizes come from the current scale. The rectangle is then pulled in by 2 px on every
        // side so the 3 px stroke, centred on the edge, stays inside the view. For example, a
        // 100x100 view at scale 0.7 gives halfW 35 and a rectangle from 17 to 83.
        float halfW = getWidth() * scale / 2;
        float halfH = getHeight() * scale / 2;
        canvas.drawRect(getWidth() / 2f - halfW + 2, getHeight() / 2f - halfH + 2,
                getWidth() / 2f + halfW - 2, getHeight() / 2f + halfH - 2, paint);
    }
}
