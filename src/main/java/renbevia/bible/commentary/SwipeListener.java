/*
 * Feeds every touch event to a GestureDetector whose fling callback classifies the move by its
 * dominant axis. Along that axis the move must cover at least SWIPE_DISTANCE pixels and reach
 * SWIPE_VELOCITY pixels per second, or the fling is reported unhandled. Subclasses override only
 * the empty hooks they need.
 */
package renbevia.bible.commentary;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns a fling on a view into onSwipeLeft/Right/Up/Down. Only a fling that is handled consumes
 * the touch, so taps and scrolling still reach the list or grid.
 */
public class SwipeListener implements View.OnTouchListener {

    private static final int SWIPE_DISTANCE = 100;
    private static final int SWIPE_VELOCITY = 100;

    private final GestureDetector gestureDetector;

    public SwipeListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
                // Without the first event of the gesture no distance can be measured, so the fling
                // is left unhandled.
                if (start == null) {
                    return false;
                }
                float dx = end.getX() - start.getX();
                float dy = end.getY() - start.getY();
                // Ties take the vertical branch: a move of 150 right and 150 down is checked as a
                // vertical swipe.
                if (Math.abs(dx) > Math.abs(dy)) {
                    // A 50-pixel horizontal move fails the distance check whatever its speed, and
                    // returning false lets the touch go on to the view.
                    if (Math.abs(dx) < SWIPE_DISTANCE || Math.abs(velocityX) < SWIPE_VELOCITY) {
                        return false;
                    }
                    if (dx > 0) {
                        onSwipeRight();
                    } else {
                        onSwipeLeft();
                    }
                } else {
                    if (Math.abs(dy) < SWIPE_DISTANCE || Math.abs(velocityY) < SWIPE_VELOCITY) {
                        return false;
                    }
                    if (dy > 0) {
                        onSwipeDown();
                    } else {
                        onSwipeUp();
                    }
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }

    public void onSwipeUp() {
    }

    public void onSwipeDown() {
    }
}
