/*
 * Tests the app's entry points and home screen under Robolectric. launch opens SplashActivity with
 * a launcher or shortcut intent, then opens the MainActivity intent it started; runs are counted
 * and the first-run alarm is set only on that path, and tests that open MainActivity directly skip
 * it. The books grid fills asynchronously, so tests call waitForBooks before reading cells, and
 * checkedAfterScroll advances the main looper before reading the checked position. closeAll
 * destroys every controller except the shortcut homes, which their test closes itself and removes
 * from the list.
 */
package renbevia.bible.commentary;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher, the home screen (books grid, tabs, menu, exit dialog) and the app shortcuts.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * AppUtils' own preferences, holding the run count, alarm flag, last tab and book, night mode
     * and purchase state; verTime lives in the default preferences instead.
     */
    private final SharedPreferences prefs = AppUtils.INSTANCE.getPreferences(app);
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @After
    public void closeAll() {
        for (ActivityController<?> controller : controllers)
            controller.pause().stop().destroy();
    }

    private <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        // setup() runs create, start and resume, so the activity's startup work, including any
        // activity it starts, has happened when this returns.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller;
    }

    // The launcher as Android or a shortcut starts it, followed to the screen it opens.
    private ActivityController<MainActivity> launch(Intent intent) {
        // The splash must start MainActivity with Ref "Splash"; the splash controller stays in
        // controllers so closeAll destroys it too.
        Intent home = shadowOf(open(SplashActivity.class, intent).get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("Splash", home.getStringExtra("Ref"));
        return open(MainActivity.class, home);
    }

    private Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    private static GridView grid(Activity home) {
        return home.findViewById(R.id.librosList);
    }

    private static void waitForBooks(Activity home, int count) throws InterruptedException {
        // After the wait the count is asserted again, so a timeout fails with the real count
        // instead of passing silently.
        Robo.waitFor(() -> grid(home).getAdapter().getCount() == count);
        assertEquals(count, grid(home).getAdapter().getCount());
    }

    private static String cell(GridView grid, int position) {
        // getView with a null convertView inflates a new cell; number and name are joined with a
        // space, e.g. "1 Genesis".
        ViewGroup cell = (ViewGroup) grid.getAdapter().getView(position, null, grid);
        return ((TextView) cell.findViewById(R.id.darchelausHouses)).getText() + " "
                + ((TextView) cell.findViewById(R.id.libro_name)).getText();
    }

    // A horizontal fling across the grid, as a finger gives it, to the grid's touch listener.
    private static void fling(GridView grid, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        // Four x positions: start, one third, two thirds and end; for 300 to 50 that is 300,
        // 216.7, 133.3 and 50, all at y 200 and 10 ms apart, a fast and purely horizontal
        // movement.
        float[] xs = {fromX, (fromX * 2 + toX) / 3, (fromX + toX * 2) / 3, toX};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < xs.length; i++) {
            // Each event goes straight to the grid's touch listener, not through view dispatch,
            // and is recycled because obtain takes it from a pool.
            MotionEvent event = MotionEvent.obtain(t, t + i * 10, actions[i], xs[i], 200, 0);
            shadowOf(grid).getOnTouchListener().onTouch(grid, event);
            event.recycle();
        }
    }

    // The remembered book is checked after scrollToBook's delay.
    private static int checkedAfterScroll(GridView grid) {
        // 300 ms of main-looper time is enough to cover that delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return grid.getCheckedItemPosition();
    }

    private static ShadowAlarmManager.ScheduledAlarm onlyAlarm(Context context) {
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        return alarms.get(0);
    }

    @Test
    public void launcherCountsTheRunAndSchedulesTheDailyVerseOnTheFirst() {
        // From a fresh install, the asserts below read the first run's side effects: 66 books
        // counted, the run count, the alarm flag and an 8:00 daily alarm aimed at DestroyNeither.
        launch(launcherIntent());
        assertEquals(66, prefs.getInt("bookTotal", 0));
        assertEquals(1, prefs.getInt("numRun", 0));
        assertEquals(1, prefs.getInt("isAlarm", 0));
        ShadowAlarmManager.ScheduledAlarm alarm = onlyAlarm(app);
        assertEquals(DestroyNeither.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(8, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);

        // The next run is counted and leaves the alarm as it is; a home screen opened otherwise is no run.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("verTime", "21:00").commit();
        launch(launcherIntent());
        open(MainActivity.class, new Intent(app, MainActivity.class));
        assertEquals(2, prefs.getInt("numRun", 0));
        // A second run that rescheduled would have used the new 21:00, so an unchanged trigger
        // time shows the alarm was left alone.
        assertEquals(alarm.triggerAtTime, onlyAlarm(app).triggerAtTime);
    }

    @Test
    public void booksGridTabsSwipesAndTheRememberedTabAndBook() throws Exception {
        MainActivity home = launch(launcherIntent()).get();
        GridView books = grid(home);
        // All 66 books are shown first; the Old tab then holds 39 (Genesis to Malachi) and the New
        // tab 27 (Matthew to Revelation).
        waitForBooks(home, 66);
        assertEquals("1 Genesis", cell(books, 0));
        assertEquals("66 Revelation", cell(books, 65));

        home.findViewById(R.id.oldBooks).performClick();
        waitForBooks(home, 39);
        assertEquals("39 Malachi", cell(books, 38));
        fling(books, 300, 50);   // left: the next tab
        waitForBooks(home, 27);
        assertEquals("40 Matthew", cell(books, 0));
        fling(books, 50, 300);   // right: the previous tab
        waitForBooks(home, 39);
        home.findViewById(R.id.newBooks).performClick();
        waitForBooks(home, 27);
        // The selected tab is saved under lastTab by its view id name.
        assertEquals("newBooks", prefs.getString("lastTab", ""));

        // Position 3 in the New tab is the fourth book there, John, which is book 43 (39 Old books
        // plus 4).
        books.performItemClick(books.getAdapter().getView(3, null, books), 3, 43);
        Intent chapters = shadowOf(home).getNextStartedActivity();
        assertEquals(ChaptersActivity.class.getName(), chapters.getComponent().getClassName());
        assertEquals(43, chapters.getIntExtra("Book", 0));
        assertEquals("John", chapters.getStringExtra("BookName"));
        assertEquals(43, prefs.getInt("lastBook", 0));

        Activity chapterList = open(ChaptersActivity.class, chapters).get();
        // The chapter grid is the first child of the content view; John has 21 chapters.
        GridView numbers = (GridView) ((ViewGroup) chapterList.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(21, numbers.getAdapter().getCount());
        // Chapters are numbered from 1, so position 2 opens chapter 3.
        numbers.performItemClick(numbers.getAdapter().getView(2, null, numbers), 2, 2);
        Intent reader = shadowOf(chapterList).getNextStartedActivity();
        assertEquals(BabylonDestroyed.class.getName(), reader.getComponent().getClassName());
        assertEquals(43, reader.getIntExtra("Book", 0));
        assertEquals(3, reader.getIntExtra("Chap", 0));
        assertEquals(21, reader.getIntExtra("ChapQuant", 0));
        assertEquals("John", reader.getStringExtra("BookName"));

        // The next start reopens the New tab with John (4th there) checked.
        MainActivity next = launch(launcherIntent()).get();
        waitForBooks(next, 27);
        // Position 3 in the New tab is John, the book saved as lastBook above.
        assertEquals(3, checkedAfterScroll(grid(next)));
    }

    @Test
    public void rememberedBookIsCheckedOnlyInItsOwnTab() throws Exception {
        MainActivity home = open(MainActivity.class, new Intent(app, MainActivity.class)).get();
        waitForBooks(home, 66);
        GridView books = grid(home);
        // Each case gives lastBook, a tab and the expected checked position. Book 10 in allBooks
        // is at 9; 39 in oldBooks is at 38; 43 is not in oldBooks and 39 is not in newBooks, so
        // nothing is checked (-1); 40 is first in newBooks.
        Object[][] cases = {{10, "allBooks", 9}, {39, "oldBooks", 38}, {43, "oldBooks", -1}, {39, "newBooks", -1}, {40, "newBooks", 0}};
        for (Object[] c : cases) {
            // Clears the check left by the previous case, so that -1 can be observed.
            books.clearChoices();
            // lastBook is set directly, skipping the preferences.
            home.lastBook = (Integer) c[0];
            home.selectTab((String) c[1]);
            assertEquals(c[0] + " in " + c[1], c[2], checkedAfterScroll(books));
        }
    }

    @Test
    public void homeMenuOpensEachScreenAndIntent() {
        ActivityController<MainActivity> controller = open(MainActivity.class, new Intent(app, MainActivity.class));
        MainActivity home = controller.get();
        // Paired with screens by index: each menu item must start the screen at the same index.
        int[] items = {R.id.menu_fav, R.id.menu_high, R.id.menu_notes, R.id.menu_settings, R.id.menu_ads};
        Class<?>[] screens = {FavoritesActivity.class, DeclareListened.class, NotesActivity.class, SettingsActivity.class, PurchaseActivity.class};
        for (int i = 0; i < items.length; i++) {
            home.onOptionsItemSelected(new RoboMenuItem(items[i]));
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_rateus));
        Intent rate = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=renbevia.bible.commentary", rate.getDataString());
        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_share));
        // Share and feedback start a chooser, so the intent offered is read from its EXTRA_INTENT.
        Intent share = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=renbevia.bible.commentary"));
        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_feedback));
        Intent mail = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals(app.getString(R.string.email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_more));
        assertEquals(app.getString(R.string.exit_url), shadowOf(home).getNextStartedActivity().getDataString());

        // Remove ads: the purchase answers unpaid, so the ads stay.
        Activity purchase = open(PurchaseActivity.class, new Intent(app, PurchaseActivity.class)).get();
        purchase.findViewById(R.id.buy).performClick();
        assertEquals(app.getString(R.string.purchase_not_done), ((TextView) purchase.findViewById(R.id.status)).getText().toString());
        // The buy button stays enabled for another try, and since isPurchased stays false, ads may
        // still show.
        assertTrue(purchase.findViewById(R.id.buy).isEnabled());
        assertFalse(prefs.getBoolean("isPurchased", false));
        assertTrue(AppUtils.INSTANCE.canShowAds(app));

        // Night mode turns on and off, each time on a recreated screen.
        for (int mode : new int[]{2, 1}) {
            // Read again on every pass, because recreation puts a new activity in the controller.
            MainActivity before = controller.get();
            before.onOptionsItemSelected(new RoboMenuItem(R.id.menu_night));
            Robo.idle();
            assertEquals(mode, prefs.getInt("modType", 0));
            assertEquals(mode, AppCompatDelegate.getDefaultNightMode());
            // The activity is a new instance, so the screen really was recreated.
            assertNotSame(before, controller.get());
        }
    }

    @Test
    public void exitDialogNoStaysYesClosesMoreOpensTheStoreAndCloses() {
        MainActivity home = open(MainActivity.class, new Intent(app, MainActivity.class)).get();
        // "no" first, while the activity can still answer a second back press; after "yes" it is
        // finishing.
        String[] answers = {"no", "yes"};
        for (String answer : answers) {
            home.onBackPressed();
            Dialog dialog = ShadowDialog.getLatestDialog();
            dialog.findViewById("no".equals(answer) ? R.id.no : R.id.yes).performClick();
            assertFalse(dialog.isShowing());
            assertEquals("yes".equals(answer), home.isFinishing());
        }
        // Neither answer started any other screen.
        assertNull(shadowOf(home).getNextStartedActivity());

        // A new screen, since the first one is finishing.
        MainActivity other = open(MainActivity.class, new Intent(app, MainActivity.class)).get();
        other.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.more).performClick();
        Intent more = shadowOf(other).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        assertEquals(app.getString(R.string.exit_url), more.getDataString());
        assertTrue(other.isFinishing());
    }

    @Test
    public void shortcutsFromTheSecondChapterEachOpenTheirScreen() {
        // openCount is static and shared by every test, so it is saved and restored. With it at 0,
        // the first chapter opened must leave no shortcuts and the second must publish them.
        int opened = AppState.openCount;
        AppState.openCount = 0;
        try {
            open(BabylonDestroyed.class, AppUtils.INSTANCE.chapterIntent(app, "Genesis", 1, 1, 0, 50, 0));
            assertTrue(ShortcutManagerCompat.getDynamicShortcuts(app).isEmpty());
            open(BabylonDestroyed.class, AppUtils.INSTANCE.chapterIntent(app, "Genesis", 2, 1, 0, 50, 0));
        } finally {
            AppState.openCount = opened;
        }
        List<ShortcutInfoCompat> shortcuts = ShortcutManagerCompat.getDynamicShortcuts(app);
        // Five dynamic shortcuts, one for each key in the map below.
        assertEquals(5, shortcuts.size());
        // Each ExtraData value maps to the screen it must open. remove makes a repeated value
        // throw, and an empty map at the end shows every value was met once.
        Map<String, Class<?>> screens = new HashMap<>();
        screens.put("Favorites", FavoritesActivity.class);
        screens.put("Notes", NotesActivity.class);
        screens.put("Daily", HyssopDepart.class);
        screens.put("Random", HyssopDepart.class);
        screens.put("Settings", SettingsActivity.class);
        for (ShortcutInfoCompat info : shortcuts) {
            Intent shortcut = info.getIntent();
            String extra = shortcut.getStringExtra("ExtraData");
            // Shortcuts start the splash like the launcher does and carry ExtraData, which the
            // home screen acts on by starting the matching screen.
            assertEquals(SplashActivity.class.getName(), shortcut.getComponent().getClassName());
            ActivityController<MainActivity> home = launch(shortcut);
            Intent screen = shadowOf(home.get()).getNextStartedActivity();
            assertEquals(extra, screens.remove(extra).getName(), screen.getComponent().getClassName());
            // Daily and Random both open HyssopDepart: Daily is told apart by from "daily" and a
            // verse's book, chapter and text, while Random has no from extra.
            if (extra.equals("Daily")) {
                assertEquals("daily", screen.getStringExtra("from"));
                assertTrue(screen.getIntExtra("b_id", 0) > 0 && screen.getIntExtra("c_number", 0) > 0);
                assertFalse(screen.getStringExtra("v_text").isEmpty());
            } else if (extra.equals("Random")) {
                assertFalse(screen.hasExtra("from"));
            }
            // Closed here, then removed from controllers so that closeAll does not destroy it a
            // second time.
            home.pause().stop().destroy();
            controllers.remove(home);
        }
        assertTrue(screens.isEmpty());
    }
}
