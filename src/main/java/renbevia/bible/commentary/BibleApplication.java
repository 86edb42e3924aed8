/*
 * Runs once per process before any screen: it raises the stored start count by one and copies the
 * stored ad switches into AppState, so screens see the last server answer instead of the built-in
 * defaults.
 */
package renbevia.bible.commentary;

import android.app.Application;
import android.content.SharedPreferences;

/**
 * The application: counts the app's starts ("sessionCount" in BiblePreferences) and restores the ad switches.
 */
public class BibleApplication extends Application {

    private int sessionCount;

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences prefs = AppUtils.INSTANCE.getPreferences(this);
        // A fresh install reads 0, so its first start counts as 1.
        sessionCount = prefs.getInt("sessionCount", 0) + 1;
        prefs.edit().putInt("sessionCount", sessionCount).apply();
        AppUtils.INSTANCE.loadAdSwitches(this);
    }

    public int getSessionCount() {
        return sessionCount;
    }
}
