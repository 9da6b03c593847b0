/*
 * Turns touch input on the matrix-driven image view into zoom and pan calls on the base class,
 * which clamps the zoom to 1..MAX_ZOOM and keeps the edges in bounds. Every event goes to two
 * detectors: the scale detector turns a pinch into zoomTo about the pinch focus, and the gesture
 * detector turns a one-finger drag into panBy and a double tap into an animated zoom. The three
 * paths share animationId: a pinch, a drag or a new double tap each increments it. A running
 * animation checks that counter on each frame and stops once it has moved.
 */
package com.ixletra.xyimaging.xyscan.imageview;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * ImageViewTouchBase with touch control: pinch to zoom (1..MAX_ZOOM), drag to pan, and a double
 * tap that eases between zoom 1 and DOUBLE_TAP_ZOOM around the tapped point.
 */
public class ImageViewTouch extends ImageViewTouchBase {

    /**
     * Target of a double tap made while the zoom is not above 1; a tap at zoom 1.5 goes back to 1,
     * a tap at 1 goes to 3.
     */
    private static final float DOUBLE_TAP_ZOOM = 3f;
    private static final long ZOOM_DURATION_MS = 200;
    /**
     * Delay between animation steps, so a 200 ms zoom takes about thirteen steps.
     */
    private static final long FRAME_MS = 16;

    private final Easing easing = new Cubic();
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    /** Bumped by each new double-tap animation, so an older one stops. */
    private int animationId;

    public ImageViewTouch(Context context) {
        super(context);
        init(context);
    }

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ImageViewTouch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                animationId++;
                // The scale factor is relative to the previous scale event, so it is multiplied
                // into the current zoom: at zoom 2 a factor of 1.1 asks for 2.2, and zoomTo clamps
                // any result outside 1..MAX_ZOOM.
                zoomTo(getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        // Double tap is handled below; the detector's own double-tap-drag zoom would fight it.
        scaleDetector.setQuickScaleEnabled(false);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Only a one-finger drag outside a pinch pans; otherwise the pinch would move the
                // image twice, once by its focus and once by the scroll distance.
                if (e2.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    animationId++;
                    panBy(-distanceX, -distanceY);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // The tapped point becomes the zoom focus, so it stays under the finger while
                // zooming in or out.
                animateZoom(getScale() > 1f ? 1f : DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, and returning true claims the gesture from its first
        // touch so the later moves and the second tap are delivered.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /** Eases the zoom to the target over ZOOM_DURATION_MS, one step per posted frame. */
    private void animateZoom(final float target, final float focusX, final float focusY) {
        // Incrementing before capturing gives this animation a new id, which cancels any animation
        // already running.
        final int id = ++animationId;
        final float start = getScale();
        final long startTime = SystemClock.uptimeMillis();
        post(new Runnable() {
            @Override
            public void run() {
                // A pinch, a drag or a newer double tap has changed the counter since this frame
                // was posted, so this animation ends here.
                if (id != animationId) {
                    return;
                }
                // Elapsed time is capped at the duration, so the last frame is always computed at
                // exactly ZOOM_DURATION_MS even if frames arrive late.
                long t = Math.min(ZOOM_DURATION_MS, SystemClock.uptimeMillis() - startTime);
                zoomTo((float) easing.easeOut(t, start, target - start, ZOOM_DURATION_MS), focusX, focusY);
                // Reposting stops after the frame computed at the full duration, ending the loop.
                if (t < ZOOM_DURATION_MS) {
                    postDelayed(this, FRAME_MS);
                }
            }
        });
    }
}
