/*
 * Tests the daily verse end to end under Robolectric: scheduling through AppUtils.scheduleAlarm,
 * the boot and settings paths that reschedule it, and the notification a fired alarm posts. Each
 * path is checked through assertAlarm, which reads the only alarm from the shadow AlarmManager, so
 * every path must leave exactly one alarm behind. Activities opened with open are recorded in
 * controllers and torn down by closeAll after each test, so no screen carries lifecycle state into
 * the next test.
 */
package renbevia.bible.commentary;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The daily verse: its alarm, notification 3010 and what it opens, the reschedule at boot and from the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class DailyVerseTest {

    /**
     * The Robolectric application; AlarmManager and NotificationManager are both fetched from it,
     * so the shadows read here hold what the app code wrote.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The default preferences, where the settings keep verTime and verFreq; the boot test writes
     * them here to change the settings without opening the settings screen.
     */
    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Every controller a test opens, kept so that closeAll can take each through pause, stop and
     * destroy.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @After
    public void closeAll() {
        // setup() left each activity resumed, so the teardown has to begin with pause.
        for (ActivityController<?> controller : controllers)
            controller.pause().stop().destroy();
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() runs create, start and resume, so whatever the activity does with its intent
        // extras has happened by the time it is returned.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /**
     * Fetched fresh on each call, so it reflects every alarm scheduled so far.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    // The one alarm, to DestroyNeither, at hour:00 local time within the next day, repeating every interval.
    private ShadowAlarmManager.ScheduledAlarm assertAlarm(int hour, long interval) {
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        // Exactly one: rescheduling must replace the earlier alarm, not add a second one next to
        // it.
        assertEquals(1, scheduled.size());
        ShadowAlarmManager.ScheduledAlarm alarm = scheduled.get(0);
        // The PendingIntent's saved intent names the component the alarm will run, checked by
        // class name.
        assertEquals(DestroyNeither.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        // Example: at 07:30 an 8:00 alarm is 30 minutes ahead; at 08:30 it must have rolled to
        // tomorrow, 23.5 hours ahead. Both fall in (0, one day], while a time already passed today
        // would give a negative value and fail.
        long ahead = alarm.triggerAtTime - System.currentTimeMillis();
        assertTrue("ahead " + ahead, ahead > 0 && ahead <= AlarmManager.INTERVAL_DAY);
        // The repeat period: one day for "day" and seven days for "week".
        assertEquals(interval, alarm.interval);
        return alarm;
    }

    @Test
    public void alarmPostsTheVerseWhoseTapOpensItAndWhoseActionOpensSettings() {
        AppUtils.INSTANCE.scheduleAlarm(1, "8:00", app, "day", "DestroyNeither", 1, "verTime");
        // fireAlarm delivers the alarm's PendingIntent, so the scheduled receiver runs as it would
        // on the device.
        alarms().fireAlarm(assertAlarm(8, AlarmManager.INTERVAL_DAY));
        // The receiver's work has to finish before the notification is looked up.
        Robo.idle();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getNotification(3010);

        // The title must be rebuilt from the tap intent's extras; for example BookName "John",
        // Chap 3 and Ver 16 give "John 3:16".
        Intent verse = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(BabylonDestroyed.class.getName(), verse.getComponent().getClassName());
        assertEquals(1, verse.getIntExtra("Daily", 0));
        String reference = verse.getStringExtra("BookName") + " " + verse.getIntExtra("Chap", 0) + ":" + verse.getIntExtra("Ver", 0);
        assertEquals(reference, notification.extras.getString(Notification.EXTRA_TITLE));
        // Range checks on the chosen verse: a verse number above 0 and a chapter no higher than
        // the book's chapter count.
        assertTrue(verse.getIntExtra("Ver", 0) > 0 && verse.getIntExtra("ChapQuant", 0) >= verse.getIntExtra("Chap", 0));
        // Opening the reader with this intent must both remove notification 3010 and store the
        // verse's book as lastBook in AppUtils' preferences.
        open(BabylonDestroyed.class, verse);
        assertNull(shadowOf(manager).getNotification(3010));
        assertEquals(verse.getIntExtra("Book", 0), AppUtils.INSTANCE.getPreferences(app).getInt("lastBook", 0));

        // actions[0] is the notification's first action button; its intent goes to
        // DeceiveOrdinances, not straight to the settings.
        Intent action = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(DeceiveOrdinances.class.getName(), action.getComponent().getClassName());
        // DeceiveOrdinances only forwards: the settings screen is read as the next activity it
        // started.
        DeceiveOrdinances trampoline = open(DeceiveOrdinances.class, action);
        Intent settingsScreen = shadowOf(trampoline).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settingsScreen.getComponent().getClassName());
        // It shows nothing itself: it closes, so back from the settings leaves no blank screen.
        assertTrue(trampoline.isFinishing());
    }

    @Test
    public void bootReschedulesFromTheSettingsOnAnyAction() {
        // No time or frequency has been saved yet, so boot must schedule the default, 8:00 daily;
        // setPackage restricts delivery to this app.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        Robo.idle();
        assertAlarm(8, AlarmManager.INTERVAL_DAY);

        // commit writes synchronously, so the new values are in place before either broadcast is
        // handled.
        settings.edit().putString("verTime", "21:00").putString("verFreq", "week").commit();
        app.sendBroadcast(new Intent(app, AbishaiThem.class));   // no action: nothing changes
        Robo.idle();
        assertAlarm(8, AlarmManager.INTERVAL_DAY);
        // Any action at all is enough: the receiver rereads verTime and verFreq and replaces the
        // alarm with 21:00 weekly.
        app.sendBroadcast(new Intent(app, AbishaiThem.class).setAction("any"));
        Robo.idle();
        assertAlarm(21, AlarmManager.INTERVAL_DAY * 7);
    }

    @Test
    public void changedTimeOrFrequencyInSettingsReschedules() {
        // Opened directly; the preference fragment sits in the activity's content container.
        Activity screen = open(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) ((SettingsActivity) screen).getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        ((ListPreference) fragment.findPreference("verTime")).setValue("21:00");
        // setValue saves the new choice; the rescheduling that follows has to run before the alarm
        // is read.
        Robo.idle();
        assertAlarm(21, AlarmManager.INTERVAL_DAY);
        ((ListPreference) fragment.findPreference("verFreq")).setValue("week");
        Robo.idle();
        // Changing only the frequency keeps the 21:00 chosen before.
        assertAlarm(21, AlarmManager.INTERVAL_DAY * 7);
    }

    @Test
    public void scheduleAlarmRollsAPassedTimeToTomorrowAndCancels() {
        // Read once, so both trials measure from the same clock reading.
        Calendar now = Calendar.getInstance();
        long start = System.currentTimeMillis();
        // -1 gives a time one minute past, which has to roll to tomorrow; 2 gives a time two
        // minutes ahead, which stays today.
        for (int minutes : new int[]{-1, 2}) {
            Calendar at = (Calendar) now.clone();
            at.add(Calendar.MINUTE, minutes);
            // H:mm as the settings store it, e.g. "9:05" or "21:00"; Locale.US keeps the digits
            // ASCII.
            String time = String.format(Locale.US, "%d:%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
            AppUtils.INSTANCE.scheduleAlarm(1, time, app, "day", "DestroyNeither", 1, "verTime");
            long ahead = alarms().getScheduledAlarms().get(0).triggerAtTime - start;
            // Expected distance from start: one day less a minute for -1, two minutes for 2. The
            // trigger falls on a whole minute while start carries the seconds already gone, so the
            // real value can be up to a minute less, hence the 60 000 ms tolerance.
            long expected = minutes < 0 ? AlarmManager.INTERVAL_DAY - 60_000 : 2 * 60_000;
            assertTrue(time + ": " + ahead, Math.abs(ahead - expected) < 60_000);
            // The second call replaces the first alarm, so there is still only one.
            assertEquals(1, alarms().getScheduledAlarms().size());
        }
        // After the scheduling calls the alarm counts as enabled; cancelAlarm must clear both that
        // flag and the AlarmManager entry.
        assertTrue(AppUtils.INSTANCE.isAlarmEnabled(app));
        AppUtils.INSTANCE.cancelAlarm(app);
        assertFalse(AppUtils.INSTANCE.isAlarmEnabled(app));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }
}
