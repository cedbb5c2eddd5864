/*
 * Splits touches between the child and the gestures. onInterceptTouchEvent leaves taps with the
 * child and claims a second finger or a drag while zoomed. onTouchEvent then feeds the
 * ScaleGestureDetector, whose onScale sizes the child, and turns plain moves into pans through
 * moveChild, which clamps the translation.
 */
package com.lorvavo.flashcards.tools.explore;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A FrameLayout that zooms its one child with a pinch and pans it with a drag. Taps still reach
 * the child; a new child starts unzoomed.
 */
class ZoomLayout extends FrameLayout implements ScaleGestureDetector.OnScaleGestureListener {

    private static final float MAX_SCALE = 4f;

    private final ScaleGestureDetector scaleDetector;
    /**
     * Pixels a finger must move from its down point before a move counts as a drag.
     */
    private final int touchSlop;
    private float scale = 1f;
    private float startX, startY, lastX, lastY;

    public ZoomLayout(Context context) {
        super(context);
        scaleDetector = new ScaleGestureDetector(context, this);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        scale = 1f;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = lastX = event.getX();
                startY = lastY = event.getY();
                // The detector sees the down even though the child keeps it, so a later pinch has
                // its start.
                scaleDetector.onTouchEvent(event);
                return false;
            case MotionEvent.ACTION_POINTER_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE:
                // With a touch slop of 16, a 10 pixel drift stays the child's tap; at scale 1
                // nothing is ever dragged.
                return scale > 1f && Math.hypot(event.getX() - startX, event.getY() - startY) > touchSlop;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !scaleDetector.isInProgress()) {
            moveChild(event.getX() - lastX, event.getY() - lastY);
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Clamped to the range 1 to 4: a scale of 3 times a factor of 1.5 gives 4.5, which is
        // stored as 4.
        scale = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
        View child = getChildAt(0);
        if (child != null) {
            child.setScaleX(scale);
            child.setScaleY(scale);
        }
        // A zero move re-clamps the translation, since zooming out shrinks the allowed range.
        moveChild(0, 0);
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    /** Pans the child, keeping the zoomed child over the whole layout. */
    private void moveChild(float dx, float dy) {
        View child = getChildAt(0);
        if (child == null) return;
        // With the centre pivot, a child as wide as the layout overhangs by (scale-1)*width/2 on
        // each side: a width of 400 at scale 2 gives 200.
        float maxX = (scale - 1f) * getWidth() / 2f;
        float maxY = (scale - 1f) * getHeight() / 2f;
        child.setTranslationX(Math.max(-maxX, Math.min(maxX, child.getTranslationX() + dx)));
        child.setTranslationY(Math.max(-maxY, Math.min(maxY, child.getTranslationY() + dy)));
    }
}
