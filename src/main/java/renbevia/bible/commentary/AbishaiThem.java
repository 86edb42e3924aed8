/*
 * Reschedules an alarm when a broadcast arrives, cancelling any enabled one first and then
 * scheduling it again from saved time and frequency preferences.
 */
package renbevia.bible.commentary;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AbishaiThem extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without an action are ignored, so nothing is cancelled or scheduled.
        if (intent.getAction() != null) {
            // Cancel any existing alarm before scheduling it again from the saved preferences
            if (AppUtils.INSTANCE.isAlarmEnabled(context))
                AppUtils.INSTANCE.cancelAlarm(context);

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // When the preferences are unset, the first two default-time elements are joined with
            // a colon and the frequency falls back to "day".
            AppUtils.INSTANCE.scheduleAlarm(1, prefs.getString("verTime", AppUtils.INSTANCE.getDefaultTime()[0] + ":" + AppUtils.INSTANCE.getDefaultTime()[1]), context, prefs.getString("verFreq", "day"), "DestroyNeither", AlarmManager.RTC, "verTime");
        }

    }
}
