// Stand-in for the analytics service, which is not rebuilt here: events go to the Android log.
package renbevia.bible.commentary;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service, which is not rebuilt here: every event and screen view is written to the
 * Android log under the tag "Analytics".
 */
public class Analytics {

    /**
     * The only instance, because the constructor is private, so every caller logs through this one
     * object.
     */
    public static final Analytics INSTANCE = new Analytics();

    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public void trackEvent(Context context, String category, String action, String label) {
        // Logged at info level, and a null part prints as "null", so each line has three parts
        // joined by " / ", for example "Event Launch / Icon / Run 5".
        Log.i(TAG, "Event " + category + " / " + action + " / " + label);
    }

    public void trackScreen(Activity activity, String screen) {
        Log.i(TAG, "Screen " + screen);
    }
}
