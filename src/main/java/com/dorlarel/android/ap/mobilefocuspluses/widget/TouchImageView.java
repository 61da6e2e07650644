/*
 * Applies a zoom factor and an offset to the drawing of the image. onMyeventTouch updates mScale,
 * mTransX and mTransY from one-finger drags and two-finger pinches, then calls invalidate. onDraw
 * translates and then scales the canvas around super.onDraw. The offset is clamped after every
 * move, and reset returns scale and offset to identity.
 */
package com.dorlarel.android.ap.mobilefocuspluses.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * ImageView with pinch zoom (1x to 4x) and panning while zoomed. The owner passes its touch
 * events to onMyeventTouch; reset returns to 1x.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_SCALE = 4f;

    private float mScale = 1f;
    private float mTransX = 0f;
    private float mTransY = 0f;
    /**
     * Last point of the panning finger. It is set on the first down and when a second finger
     * lifts, so the next move has no jump.
     */
    private float mLastX;
    private float mLastY;
    private float mStartDist;
    /**
     * Finger distance and scale at the start of the pinch. Each move multiplies mStartScale by the
     * ratio of the current distance to this one.
     */
    private float mStartScale;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean onMyeventTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mLastX = event.getX();
            mLastY = event.getY();
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            mStartDist = distance(event);
            mStartScale = mScale;
            break;
        case MotionEvent.ACTION_POINTER_UP:
            // the finger that stays down goes on panning
            int index = event.getActionIndex() == 0 ? 1 : 0;
            mLastX = event.getX(index);
            mLastY = event.getY(index);
            break;
        case MotionEvent.ACTION_MOVE:
            if (event.getPointerCount() >= 2) {
                // A zero start distance (both fingers on one point) would divide by zero, so the
                // pinch is ignored then.
                if (mStartDist > 0) {
                    float scale = Math.max(1f, Math.min(MAX_SCALE, mStartScale * distance(event) / mStartDist));
                    // zoom around the midpoint of the two fingers
                    float focusX = (event.getX(0) + event.getX(1)) / 2;
                    float focusY = (event.getY(0) + event.getY(1)) / 2;
                    // Keeps the content point under the focus fixed. With mTransX 0 and focus 100,
                    // going from 1x to 2x gives 100 - 100 * 2 = -100.
                    mTransX = focusX - (focusX - mTransX) * scale / mScale;
                    mTransY = focusY - (focusY - mTransY) * scale / mScale;
                    mScale = scale;
                }
            } else {
                mTransX += event.getX() - mLastX;
                mTransY += event.getY() - mLastY;
                mLastX = event.getX();
                mLastY = event.getY();
            }
            // keep the zoomed picture covering the view
            mTransX = Math.min(0, Math.max(getWidth() * (1 - mScale), mTransX));
            mTransY = Math.min(0, Math.max(getHeight() * (1 - mScale), mTransY));
            invalidate();
            break;
        }
        return true;
    }

    public void reset() {
        mScale = 1f;
        mTransX = 0f;
        mTransY = 0f;
        invalidate();
    }

    private float distance(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // Translating before scaling keeps the offset in view pixels rather than scaled ones.
        canvas.translate(mTransX, mTransY);
        canvas.scale(mScale, mScale);
        super.onDraw(canvas);
        canvas.restore();
    }
}
