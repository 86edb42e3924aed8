/*
 * Robolectric tests that run the AppUtils share and name helpers and SwipeListener against the
 * Android framework. The swipe test sends synthetic touch sequences through a subclass that
 * records which hooks fire. It checks both the return value of onTouch and the recorded order.
 */
package renbevia.bible.commentary;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Rules the screens rest on: the share texts, short book names and the swipe that leaves taps alone.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppUtils utils = AppUtils.INSTANCE;

    @Test
    public void shareTextsQuoteThePlainVerse() {
        String link = "Bible Commentary: https://play.google.com/store/apps/details?id=" + app.getPackageName();
        // The padding and italic tags are absent from every expected text, so the helper must trim
        // and strip markup before quoting.
        String verse = " <i>Let there be</i> light ";
        // Facebook carries the link itself, so its text has none.
        assertEquals("\"Let there be light\" Genesis 1:3", utils.buildShareText(app, "FB", "Genesis", "1", "3", verse));
        // The code WA puts the reference in asterisks before the text. Like the default case, it
        // appends the link after a blank line.
        assertEquals("*Genesis 1:3* Let there be light\n\n" + link, utils.buildShareText(app, "WA", "Genesis", "1", "3", verse));
        assertEquals("Genesis 1:3 \"Let there be light\"\n\n" + link, utils.buildShareText(app, "Other", "Genesis", "1", "3", verse));
    }

    @Test
    public void shortBookNamesKeepTheirNumber() {
        // Short names keep a leading number and take three letters of the name, so Song of Solomon
        // gives Son. Passing false returns the name unchanged.
        assertEquals("1 Sam", utils.formatBookName("1 Samuel", true));
        assertEquals("Gen", utils.formatBookName("Genesis", true));
        assertEquals("Job", utils.formatBookName("Job", true));
        assertEquals("Son", utils.formatBookName("Song of Solomon", true));
        assertEquals("1 Samuel", utils.formatBookName("1 Samuel", false));
    }

    @Test
    public void onlyAFlingIsASwipe() {
        final StringBuilder swipes = new StringBuilder();
        SwipeListener listener = new SwipeListener(app) {
            @Override
            public void onSwipeLeft() {
                swipes.append("left ");
            }

            @Override
            public void onSwipeRight() {
                swipes.append("right ");
            }
        };
        View view = new View(app);
        // A tap and a short drag go on to the view: nothing is consumed.
        assertFalse(drag(listener, view, 200, 200));
        assertFalse(drag(listener, view, 200, 250));
        assertEquals("", swipes.toString());
        // The 300-pixel moves pass both thresholds, and right followed by left gives the expected
        // recorded order.
        assertTrue(drag(listener, view, 100, 400));
        assertTrue(drag(listener, view, 400, 100));
        assertEquals("right left ", swipes.toString());
    }

    // A quick horizontal move from fromX to toX; true when the listener consumed its end.
    private static boolean drag(SwipeListener listener, View view, float fromX, float toX) {
        long down = SystemClock.uptimeMillis();
        boolean consumed = false;
        // Four events 10 ms apart: down, halfway, the end point, then up at the end point, so the
        // up carries no further movement.
        float[] xs = {fromX, (fromX + toX) / 2, toX, toX};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < xs.length; i++) {
            // Every event is at y 300, so dy is 0 and only the horizontal branch is exercised.
            MotionEvent event = MotionEvent.obtain(down, down + i * 10, actions[i], xs[i], 300, 0);
            consumed = listener.onTouch(view, event);
            event.recycle();
        }
        return consumed;
    }
}
