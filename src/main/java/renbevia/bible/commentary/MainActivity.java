/*
 * Shows the home screen: a grid of books loaded from a content provider, filtered by three tabs
 * for all, old and new books. selectTab sets currentFilter and scrolls the grid to the last opened
 * book. onCreateLoader reads currentFilter, so a tab must be selected before the loader with id
 * 112 is started or restarted. Tab clicks, swipes (through performClick) and the stored "lastTab"
 * all go through the same path. Launches from Splash or IntroActivity are counted to schedule a
 * daily alarm and show promos. onResume opens a screen named by the stored "ExtraData" value, and
 * Back opens an exit dialog.
 */
package renbevia.bible.commentary;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.MenuCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements the loader callbacks so the book cursor is queried through a CursorLoader and handed
 * to the adapter. The same loader id is used for the first init and for every restart.
 */
public class MainActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Replaced by the "Ref" intent extra and reset to "nulo" when that extra is null or empty, so
     * the equals calls in onCreate never see null.
     */
    private String referrer = "nulo";
    /**
     * Counts only launches that arrive from Splash or IntroActivity, and is stored as "numRun".
     */
    int runCount;
    /**
     * Stays 0 until the daily alarm is scheduled; then "isAlarm" is stored as 1, so scheduling
     * happens at most once.
     */
    int alarmSet;
    /**
     * Holds an AppCompatDelegate night mode constant, read from and written back to "modType".
     */
    int modType;
    private Context context;
    private AppCompatActivity activity;
    private TextView selectedNumberView, selectedBookNameView;
    private VerseCursorAdapter adapter;
    private GridView booksList;
    private TextView allBooksTab, oldBooksTab, newBooksTab;
    private com.android.volley.RequestQueue requestQueue;
    /**
     * Read from "lastBook" only in onCreate. The book click handler writes the preference but not
     * this field, so tab scrolling uses the value read at creation.
     */
    int lastBook;
    /**
     * Names a screen for onResume to open. It is cleared once that screen is launched.
     */
    private String extraData;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Book number where the old/new split falls, parsed from a string resource. selectTab
     * subtracts it to turn a book number into a position on the new-books tab.
     */
    public static int lastNtBook;
    private TextView toolbarTitle;
    private boolean isPurchased;
    /**
     * Read from "exits", defaulting to the exit_inter resource. It is passed to showExitAd when it
     * is above zero.
     */
    int exitCount;
    /**
     * Parallel to toIds: "_id" fills R.id.darchelausHouses and "nombre" fills R.id.libro_name. The
     * click handler parses the first view's text as the book number, so both arrays must stay in
     * this order.
     */
    private final String[] fromColumns = {"_id", "nombre"};
    private final int[] toIds = {R.id.darchelausHouses, R.id.libro_name};
    private final Analytics analytics = Analytics.INSTANCE;
    private final AppUtils appHelper = AppUtils.INSTANCE;
    private Runnable delayedRunnable;
    /**
     * Used only to post delayedRunnable and to remove it again in onPause and onDestroy.
     */
    private final LeakSafeHandler handler = new LeakSafeHandler(this);

    // Static LeakSafeHandler class
    private static class LeakSafeHandler extends Handler {
        /**
         * Uses the default Handler constructor, which binds to the looper of the creating thread.
         * The field is built with the activity on the main thread, so posted runnables run there.
         */
        public LeakSafeHandler(MainActivity activity) {
            new WeakReference<>(activity);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before the findViewById calls below, which look up views in this layout.
        setContentView(R.layout.silvanus_jetheth);

        context = this;
        activity = this;
        appHelper.setupWindow(this, getWindow());
        allBooksTab = findViewById(R.id.allBooks);
        oldBooksTab = findViewById(R.id.oldBooks);
        newBooksTab = findViewById(R.id.newBooks);
        // Throws NumberFormatException if the resource is not an integer.
        lastNtBook = Integer.parseInt(context.getString(R.string.last_nt_book));

        // With a split below 30, the tab bar is hidden and only the tab restored from "lastTab" is
        // shown.
        if (lastNtBook < 30) {
            LinearLayout topMenu = findViewById(R.id.topMenu);
            topMenu.setVisibility(View.GONE);
        }

        // Two stores are in play: the default shared preferences hold "verTime" and the permission
        // flags, while appHelper's preferences hold everything else.
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        prefs = appHelper.getPreferences(context);
        @SuppressWarnings("unused")
        int fontSize = prefs.getInt("fontSize", 0);
        lastBook = prefs.getInt("lastBook", 0);
        String lastTab = prefs.getString("lastTab", "allBooks");
        runCount = prefs.getInt("numRun", 0);
        alarmSet = prefs.getInt("isAlarm", 0);
        modType = prefs.getInt("modType", AppCompatDelegate.MODE_NIGHT_NO);
        String timeOfDay = sharedPreferences.getString("verTime", appHelper.getDefaultVerseTime());
        exitCount = prefs.getInt("exits", Integer.parseInt(getString(R.string.exit_inter)));
        isPurchased = prefs.getBoolean("isPurchased", false);
        extraData = prefs.getString("ExtraData", "");

        // Each creation writes the current grant state into the pref_perm_* keys, so the stored
        // flags follow permissions changed outside the app.
        boolean locationPermission = EasyPermissions.hasPermissions(activity.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
        boolean phonePermission = EasyPermissions.hasPermissions(activity.getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
        // Canvas overlays need a runtime check only from API 23 (M). Below that, the flag is
        // stored as false.
        boolean overlayPermission = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            overlayPermission = Settings.canDrawOverlays(context);
        sharedPreferences.edit().putBoolean("pref_perm_location", locationPermission).apply();
        sharedPreferences.edit().putBoolean("pref_perm_state", phonePermission).apply();
        sharedPreferences.edit().putBoolean("pref_perm_overlay", overlayPermission).apply();

        // With readAgain false, defaults from R.xml.pref are applied only if they were never
        // applied before. "verTime" is read earlier, so on a first run it falls back to
        // getDefaultVerseTime().
        PreferenceManager.setDefaultValues(this, R.xml.pref, false);
        prefsEditor = prefs.edit();

        // Applies the stored night mode before the action bar and grid are set up.
        AppCompatDelegate.setDefaultNightMode(modType);

        Bundle extras = getIntent().getExtras();
        if (extras != null && !extras.isEmpty())
            referrer = extras.getString("Ref");
        if (referrer == null || referrer.isEmpty())
            referrer = "nulo";

        if (analytics != null)
            analytics.trackScreen(this, "Home");

        // Only entries from the splash or intro screen count as launches. Other entries, such as
        // the recreate() after a night-mode toggle, skip the counting, alarm and promo.
        if (referrer.equals("Splash") || referrer.equals("IntroActivity")) {
            appHelper.registerLaunch(context, analytics, "tool");
            runCount++;
            prefs.edit().putInt("numRun", runCount).apply();

            if (alarmSet == 0) {
                String notification = getResources().getString(R.string.notification);
                if (notification.equals("1")) {
                    // Expects "H:M" text. For example "08:05" gives hour 8 and minute 5, which is
                    // passed on as "8:5". A value without a colon throws
                    // ArrayIndexOutOfBoundsException.
                    String[] parts = timeOfDay.split(":");
                    int minute = Integer.parseInt(parts[1]);
                    int hour = Integer.parseInt(parts[0]);
                    appHelper.scheduleAlarm(1, hour + ":" + minute, context, "day", "DestroyNeither", AlarmManager.RTC, "verTime");
                    prefs.edit().putInt("isAlarm", 1).apply();
                }
            }
            // A promo is shown only on these run counts. For example, run 12 qualifies and run 13
            // does not, and canShowAds must also agree.
            if ((runCount == 3 || runCount == 5 || runCount == 7 || runCount == 9 || runCount == 12 || runCount == 15 || runCount == 18 || runCount == 22 || runCount == 27 || runCount == 33 || runCount == 38) && appHelper.canShowAds(context) && referrer != null) {
                {
                    if (analytics != null)
                        appHelper.showPromo(analytics, context, MainActivity.this);
                }
            }
        }

        // Replaces the plain title with a custom view. toolbarTitle is assigned only here, and its
        // click listener is set later in onCreate.
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            LayoutInflater inflater = LayoutInflater.from(this);
            View customView = inflater.inflate(R.layout.brothers_received, null);
            toolbarTitle = customView.findViewById(R.id.toolbar_title);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(customView);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setElevation(0.0F);
            toolbarTitle.setText(getResources().getString(R.string.title));
        }

        booksList = findViewById(R.id.librosList);
        booksList.setTextFilterEnabled(true);
        // Must run before initLoader, because onCreateLoader builds the query from the
        // currentFilter set here.
        selectTab(lastTab);
        LoaderManager.getInstance(activity).initLoader(112, null, MainActivity.this);

        // Starts with no cursor; onLoadFinished supplies one. Each row's book name is rewritten by
        // formatBookName, in short form when useShortBookNames is true.
        adapter = new VerseCursorAdapter(MainActivity.this, R.layout.disobedience_contemplatio, null, fromColumns, toIds, 0) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                final View rowView = super.getView(position, convertView, parent);
                final TextView numberView = rowView.findViewById(R.id.darchelausHouses);
                TextView bookName = rowView.findViewById(R.id.libro_name);
                bookName.setText(appHelper.formatBookName(bookName.getText().toString(), appHelper.useShortBookNames(context)));
                return rowView;
            }
        };
        booksList.setAdapter(adapter);

        // The three tab listeners share one order: animate, persist "lastTab", call selectTab to
        // set currentFilter, then restart the loader so the query uses the new filter.
        allBooksTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appHelper.animateView(booksList, 1000);
                prefsEditor.putString("lastTab", "allBooks").apply();
                selectTab("allBooks");
                LoaderManager.getInstance(activity).restartLoader(112, null, MainActivity.this);
            }
        });
        oldBooksTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appHelper.animateView(booksList, 1000);
                prefsEditor.putString("lastTab", "oldBooks").apply();
                selectTab("oldBooks");
                LoaderManager.getInstance(activity).restartLoader(112, null, MainActivity.this);
            }
        });
        newBooksTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appHelper.animateView(booksList, 1000);
                prefsEditor.putString("lastTab", "newBooks").apply();
                selectTab("newBooks");
                LoaderManager.getInstance(activity).restartLoader(112, null, MainActivity.this);
            }
        });
        // Reads the book number from the text bound from the "_id" column, not from position. It
        // stores that number as "lastBook" and passes it as "Book" with the shown name as
        // "BookName".
        booksList.setOnItemClickListener(new GridView.OnItemClickListener() {
            @Override
            public void onItemClick(@SuppressWarnings("rawtypes") AdapterView parent, final View view, @SuppressWarnings("unused") int position, @SuppressWarnings("unused") long id) {
                selectedNumberView = view.findViewById(R.id.darchelausHouses);
                final int bookNumber = Integer.parseInt(selectedNumberView.getText().toString());
                selectedBookNameView = view.findViewById(R.id.libro_name);
                String bookName = selectedBookNameView.getText().toString();
                prefsEditor.putInt("lastBook", bookNumber);
                prefsEditor.apply();

                view.setSelected(true);
                Intent cxIntent = new Intent(MainActivity.this, ChaptersActivity.class);
                cxIntent.putExtra("Book", bookNumber);
                cxIntent.putExtra("BookName", bookName);
                startActivity(cxIntent);
            }
        });

        // Tapping the title logs an event and shows a promo, and does nothing when analytics is
        // null.
        toolbarTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (analytics != null) {
                    analytics.trackEvent(context, "Home title", "Click", "Play");
                    appHelper.showPromo(analytics, context, MainActivity.this);
                }
            }
        });

        // A left swipe moves to the next tab and a right swipe to the previous one, through
        // navigateBook.
        booksList.setOnTouchListener(new SwipeListener(this) {
            @Override
            public void onSwipeLeft() {
                navigateBook("next");
            }

            @Override
            public void onSwipeRight() {
                navigateBook("prev");
            }
        });

        // Network requests start 7000 ms after creation. onPause and onDestroy remove the pending
        // runnable, and it is posted only here, so an activity paused within 7 s does not start
        // them on resume.
        delayedRunnable = new Runnable() {
            @Override
            public void run() {
                requestQueue = appHelper.startRequests(context);
            }
        };
        handler.postDelayed(delayedRunnable, 7000);
    }

    /**
     * Unknown item values change nothing, not even currentFilter. Example with a split of 39: on
     * the new tab, lastBook 45 scrolls to 6 and lastBook 10 scrolls to 0; on the old tab, lastBook
     * 10 scrolls to 10 and 45 scrolls to 0.
     */
    public void selectTab(String item) {
        switch (item) {
            case "allBooks":
                allBooksTab.setBackgroundResource(R.drawable.top_border_bottom_selected);
                newBooksTab.setBackgroundResource(0);
                oldBooksTab.setBackgroundResource(0);
                allBooksTab.setTextColor(getResources().getColor(R.color.colorYellow));
                newBooksTab.setTextColor(Color.WHITE);
                oldBooksTab.setTextColor(Color.WHITE);
                currentFilter = BibleContract.ALL_BOOKS_URI;
                scrollToBook(booksList, lastBook);
                break;
            case "newBooks":
                newBooksTab.setBackgroundResource(R.drawable.top_border_bottom_selected);
                allBooksTab.setBackgroundResource(0);
                oldBooksTab.setBackgroundResource(0);
                allBooksTab.setTextColor(Color.WHITE);
                newBooksTab.setTextColor(getResources().getColor(R.color.colorYellow));
                oldBooksTab.setTextColor(Color.WHITE);
                currentFilter = BibleContract.NEW_BOOKS_URI;
                if (lastBook >= lastNtBook)
                    scrollToBook(booksList, lastBook - lastNtBook);
                else
                    scrollToBook(booksList, 0);
                break;
            case "oldBooks":
                oldBooksTab.setBackgroundResource(R.drawable.top_border_bottom_selected);
                newBooksTab.setBackgroundResource(0);
                allBooksTab.setBackgroundResource(0);
                allBooksTab.setTextColor(Color.WHITE);
                newBooksTab.setTextColor(Color.WHITE);
                oldBooksTab.setTextColor(getResources().getColor(R.color.colorYellow));
                currentFilter = BibleContract.OLD_BOOKS_URI;
                if (lastBook <= lastNtBook)
                    scrollToBook(booksList, lastBook);
                else
                    scrollToBook(booksList, 0);
                break;
        }
    }

    /**
     * "next" cycles all → old → new → all and "prev" goes the other way. performClick runs the tab
     * listener, so persistence and the loader restart happen as on a tap. The == checks work
     * because currentFilter is only ever assigned these constants. A null filter does nothing.
     */
    public void navigateBook(String direction) {
        switch (direction) {
            case "next":
                if (this.currentFilter == BibleContract.ALL_BOOKS_URI)
                    this.oldBooksTab.performClick();
                else if (this.currentFilter == BibleContract.OLD_BOOKS_URI)
                    this.newBooksTab.performClick();
                else if (this.currentFilter == BibleContract.NEW_BOOKS_URI)
                    this.allBooksTab.performClick();
                break;
            case "prev":
                if (this.currentFilter == BibleContract.ALL_BOOKS_URI)
                    this.newBooksTab.performClick();
                else if (this.currentFilter == BibleContract.OLD_BOOKS_URI)
                    this.allBooksTab.performClick();
                else if (this.currentFilter == BibleContract.NEW_BOOKS_URI)
                    this.oldBooksTab.performClick();
                break;
        }
    }

    /**
     * Treats pos as 1-based and runs 200 ms later on the grid's message queue. For example, pos 10
     * selects and checks index 9 and scrolls index 7 to the top. Pos 0 selects nothing and only
     * scrolls.
     */
    public void scrollToBook(final GridView listBooks, final int pos) {
        listBooks.postDelayed(new Runnable() {
            @Override
            public void run() {
                int position = pos;
                if (position > 0) {
                    listBooks.setSelection(position - 1);
                    listBooks.setItemChecked(pos - 1, true);
                }
                listBooks.smoothScrollToPositionFromTop(pos - 3, 0, 120);
            }
        }, 200);
    }

    /**
     * Hides the store and video items when their features are disabled. In night mode, the night
     * item's title switches to menu_day.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuCompat.setGroupDividerEnabled(menu, true);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.jerusalem_aaron, menu);
        MenuItem modeMenu = menu.findItem(R.id.menu_night);
        MenuItem shoppingItem = menu.findItem(R.id.menu_store);
        MenuItem videoItem = menu.findItem(R.id.menu_video);
        if (!appHelper.isFeatureEnabled(context, "str"))
            shoppingItem.setVisible(false);
        if (!appHelper.isFeatureEnabled(context, "vid"))
            videoItem.setVisible(false);
        // In night mode the item offers switching back to day.
        if (modType == AppCompatDelegate.MODE_NIGHT_YES) {
            modeMenu.setTitle(getResources().getString(R.string.menu_day));
        }
        return true;
    }

    /**
     * Cancels queued requests tagged with this activity and drops the pending start runnable. It
     * also clears "ExtraData" in the "BiblePreferences" store.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        appHelper.setActivityActive(false, this);
        extraData = null;
        if (requestQueue != null)
            requestQueue.cancelAll(this);
        handler.removeCallbacks(delayedRunnable);
        getApplicationContext().getSharedPreferences("BiblePreferences", MODE_MULTI_PROCESS).edit().putString("ExtraData", "").apply();
    }

    /**
     * Every branch, including unknown ids, returns true, so no item reaches the superclass
     * handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent activityIntent;
        switch (item.getItemId()) {
            case R.id.menu_night:
                if (analytics != null)
                    analytics.trackEvent(context, "Home menu", "Click", "Night");
                // This toggles between MODE_NIGHT_NO and MODE_NIGHT_YES, and any other stored
                // value falls back to MODE_NIGHT_NO. recreate() is needed so the new mode takes
                // effect on this screen.
                if (modType != AppCompatDelegate.MODE_NIGHT_YES) {
                    if (modType == AppCompatDelegate.MODE_NIGHT_NO) {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                        modType = AppCompatDelegate.MODE_NIGHT_YES;
                    } else {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                        modType = AppCompatDelegate.MODE_NIGHT_NO;
                    }
                } else {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    modType = AppCompatDelegate.MODE_NIGHT_NO;
                }
                // The new mode is saved before recreate() so the recreated activity reads it in
                // onCreate.
                prefs.edit().putInt("modType", modType).apply();
                recreate();
                return true;
            case R.id.menu_fav:
                if (analytics != null)
                    analytics.trackEvent(context, "Home menu", "Click", "Favorites");
                activityIntent = new Intent(MainActivity.this, FavoritesActivity.class);
                startActivity(activityIntent);
                return true;
            case R.id.menu_high:
                if (analytics != null)
                    analytics.trackEvent(context, "Home menu", "Click", "Marked");
                activityIntent = new Intent(MainActivity.this, DeclareListened.class);
                startActivity(activityIntent);
                return true;
            case R.id.menu_notes:
                if (analytics != null)
                    analytics.trackEvent(context, "Home menu", "Click", "Notes");
                activityIntent = new Intent(MainActivity.this, NotesActivity.class);
                startActivity(activityIntent);
                return true;
            case R.id.menu_ads:
                if (analytics != null)
                    analytics.trackEvent(context, "Home menu", "Click", "Remove ads");
                // If either billing resource is blank, the item does nothing beyond logging the
                // event.
                if (getResources().getString(R.string.product_id).equals("") || getResources().getString(R.string.merchant_id).equals(""))
                    return true;
                activityIntent = new Intent(MainActivity.this, PurchaseActivity.class);
                startActivity(activityIntent);
                return true;
            case R.id.menu_settings:
                if (analytics != null)
                    analytics.trackEvent(context, "Home menu", "Click", "Settings");
                activityIntent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(activityIntent);
                return true;
            case R.id.menu_store:
                if (analytics != null)
                    analytics.trackEvent(context, "Home menu", "Click", "Store");
                appHelper.openFeature(context, "str");
                return true;
            case R.id.menu_video:
                if (analytics != null)
                    analytics.trackEvent(context, "Home menu", "Click", "Video");
                appHelper.openFeature(context, "vid");
                return true;
            case R.id.menu_rateus:
                if (analytics != null)
                    analytics.trackEvent(context, "Home menu", "Click", "Rate Us");
                appHelper.rateApp(context);
                return true;
            case R.id.menu_share:
                if (analytics != null)
                    analytics.trackEvent(context, "Home menu", "Click", "Share app");
                // The shared text is share_app_body, then a newline and space, then the store
                // listing URL built from this package name.
                String appUrl = "https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName();
                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_app_title));
                sharingIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_app_body) + "\n " + appUrl);
                sharingIntent.setType("text/plain");
                startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.menu_share)));
                return true;
            case R.id.menu_feedback:
                if (analytics != null)
                    analytics.trackEvent(context, "Home menu", "Click", "Feedback");
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.email)});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.feedback_title) + ": " + getPackageName());
                emailIntent.setType("message/rfc822");
                startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.feedback_client)));
                return true;
            case R.id.menu_more:
                if (analytics != null)
                    analytics.trackEvent(context, "Home menu", "Click", "More apps");
                activityIntent = new Intent(Intent.ACTION_VIEW);
                activityIntent.setData(Uri.parse(getResources().getString(R.string.exit_url)));
                startActivity(activityIntent);
                return true;
            default:
                return true;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> arg0, Cursor data) {
        // A closed cursor is not handed to the adapter, which keeps its previous cursor.
        if (!data.isClosed()) {
            adapter.swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor so no reference to the reset loader's data remains.
        adapter.swapCursor(null);
    }

    @Override
    public Loader<Cursor> onCreateLoader(@SuppressWarnings("unused") int arg0, @SuppressWarnings("unused") Bundle arg1) {
        // Queries whichever book URI the selected tab set, with no projection, selection or sort
        // order. The id and args are ignored.
        return new CursorLoader(activity, currentFilter, null, null, null, null);
    }

    /**
     * Runs on every return to the screen, so a screen named in "ExtraData" (for example by a
     * notification) is opened on the next resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (appHelper.shouldFinish(MainActivity.this))
            finish();

        // A value that matches no case leaves intent null. It is then neither cleared nor launched
        // and is checked again on each resume.
        if (extraData != null && !extraData.equals("")) {
            Intent intent = null;
            switch (extraData) {
                case "Favorites":
                    intent = new Intent(context, FavoritesActivity.class);
                    break;
                case "Notes":
                    intent = new Intent(context, NotesActivity.class);
                    break;
                case "Daily":
                    intent = new Intent(context, HyssopDepart.class);
                    ArrayList<String> dailyVerseInfo = appHelper.getDailyVerse(context);
                    // A non-empty result must hold at least eight entries in this order: the value
                    // sent as ChapQuant, text, book id, book name, verse, chapter, an unused
                    // number and the background image. An empty result opens HyssopDepart with no
                    // extras.
                    if (dailyVerseInfo.size() > 0) {
                        int vRandomQuant = Integer.parseInt(dailyVerseInfo.get(0));
                        String vRandomText = dailyVerseInfo.get(1);
                        int randomBook = Integer.parseInt(dailyVerseInfo.get(2));
                        String vRandomBookName = dailyVerseInfo.get(3);
                        int vRandomVerseNumber = Integer.parseInt(dailyVerseInfo.get(4));
                        int vRandomChapterNumber = Integer.parseInt(dailyVerseInfo.get(5));
                        @SuppressWarnings("unused")
                        int vRandomNumber = Integer.parseInt(dailyVerseInfo.get(6));

                        int vRandomImg = Integer.parseInt(dailyVerseInfo.get(7));
                        intent.putExtra("ChapQuant", vRandomQuant);
                        intent.putExtra("v_text", vRandomText);
                        intent.putExtra("b_name", vRandomBookName);
                        intent.putExtra("v_number", vRandomVerseNumber);
                        intent.putExtra("c_number", vRandomChapterNumber);
                        intent.putExtra("b_id", randomBook);
                        intent.putExtra("imgBg", vRandomImg);
                        intent.putExtra("from", "daily");
                    }
                    break;
                case "Random":
                    // "Random" opens HyssopDepart with no extras, unlike "Daily".
                    intent = new Intent(context, HyssopDepart.class);
                    break;
                case "Settings":
                    intent = new Intent(context, SettingsActivity.class);
                    break;
            }

            // The field and the stored value are cleared before launching, so the same screen is
            // not reopened on the next resume.
            if (intent != null) {
                extraData = null;
                prefs.edit().putString("ExtraData", "").apply();

                // FLAG_ACTIVITY_NEW_TASK is added, so the screen is started as a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    /**
     * Removes the pending request start; it is not posted again later.
     */
    @Override
    public void onPause() { // Called when the current activity is being paused.
        super.onPause();
        handler.removeCallbacks(delayedRunnable);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        // Back never finishes directly; it opens a cancelable dialog with yes, more and no
        // buttons.
        final Dialog dialog = new Dialog(MainActivity.this, R.style.popupRationaleStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.privately_cried, null);
        Button yes = layout.findViewById(R.id.yes);
        Button more = layout.findViewById(R.id.more);
        Button no = layout.findViewById(R.id.no);
        dialog.setContentView(layout);
        dialog.show();

        yes.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // An exit ad is shown instead of closing only when exitCount is above zero, ads
                // are allowed, nothing was purchased and the application counts more than one
                // session. In that case this handler returns without finishing.
                if (exitCount > 0 && appHelper.canShowAds(context) && !isPurchased) {
                    if ((((BibleApplication) getApplication()).getSessionCount()) > 1) {
                        appHelper.showExitAd(exitCount, context);
                        return;
                    }
                }
                // Marks the app as not open, then closes every activity in this task affinity.
                appHelper.setAppOpen(getApplicationContext(), false);
                finishAffinity();
            }
        });

        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (analytics != null)
                    analytics.trackEvent(context, "Exit menu", "Button", "More");
                // Opens exit_url, then closes the app the same way as the yes button.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(getString(R.string.exit_url)));
                startActivity(i);
                appHelper.setAppOpen(getApplicationContext(), false);
                finishAffinity();
            }
        });

        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Performs the same finish check as onResume.
        if (appHelper.shouldFinish(MainActivity.this))
            finish();
    }

    /**
     * Null until selectTab matches a known tab, and afterwards holds one of the three
     * BibleContract book URIs. onCreateLoader and navigateBook read it.
     */
    private Uri currentFilter;
}
