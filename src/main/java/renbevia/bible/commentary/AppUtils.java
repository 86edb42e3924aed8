/*
 * Shared helpers reached through the single INSTANCE. Their only shared state is the
 * BiblePreferences file and AppState's static switches. Ad settings flow from startRequests, which
 * stores the server's JSON in preferences, through loadAdSwitches into AppState, and are read back
 * by getAdProvider, getNativeAdType and isFeatureEnabled. The daily-verse alarm keeps its target
 * and request code in preferences, so scheduleAlarm, isAlarmEnabled and cancelAlarm all rebuild
 * the same PendingIntent through alarmIntent, and scheduleAlarm must run before the other two can
 * find it. The exit flow clears "appOpen" in showExitAd, and setActivityActive(false) sets it
 * again.
 */
package renbevia.bible.commentary;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.snackbar.Snackbar;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The helpers every screen shares: preferences, window styling, list and share helpers, the daily-verse alarm,
 * the app shortcuts, and the ad settings and promotion.
 */
public class AppUtils {

    /**
     * The one shared instance, because the constructor is private.
     */
    public static final AppUtils INSTANCE = new AppUtils();

    private static final String TAG = "AppUtils";
    /**
     * Indices into this array are handed around (day % length in getDailyVerse,
     * getBackgroundImage) and turned back into images by getBackgroundDrawable, so reordering or
     * adding entries changes which image a stored index shows.
     */
    private static final int[] BACKGROUNDS = {R.drawable.verse_bg1, R.drawable.verse_bg2, R.drawable.verse_bg3};
    // The ExtraData each app shortcut hands to the launcher, which MainActivity.onResume opens.
    private static final String[] SHORTCUTS = {"Favorites", "Notes", "Daily", "Random", "Settings"};
    /**
     * Written under "ShorcutInstalled" by createShortcut once the launcher accepts the shortcuts,
     * and returned by getShortcutVersion.
     */
    private static final int SHORTCUT_VERSION = 1;

    private AppUtils() {
    }

    // Window and activity

    public void setupWindow(Context context, Window window) {
        // setStatusBarColor exists only from Lollipop, so on older devices the window keeps its
        // theme's status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Without this flag the window does not draw the status bar background, and the colour
            // set next would not show.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(context, R.color.colorPrimary));
        }
    }

    // The volume keys turn the media stream, which the chapter's speech uses.
    public void setupActivity(Activity activity) {
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    // "appOpen" is false from the moment the user chooses to leave until the home screen is gone, so a home
    // screen that comes back in between (after an exit ad) finishes itself.
    public void setAppOpen(Context context, boolean open) {
        // apply() writes to disk in the background but changes the in-memory value at once, so a
        // shouldFinish call right after sees the new value.
        getPreferences(context).edit().putBoolean("appOpen", open).apply();
    }

    public boolean shouldFinish(Activity activity) {
        // A missing key (first start or cleared data) counts as open, so nothing finishes itself.
        return !getPreferences(activity).getBoolean("appOpen", true);
    }

    // Once the home screen is destroyed the exit is done, and the next start opens normally.
    public void setActivityActive(boolean active, Activity activity) {
        // Passing true changes nothing, so only the destroy path sets the flag back.
        if (!active) setAppOpen(activity, true);
    }

    public void animateView(View view, int duration) {
        // Fades from fully transparent to fully opaque over duration milliseconds.
        AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(duration);
        view.startAnimation(fadeIn);
    }

    // Preferences and settings

    public SharedPreferences getPreferences(Context context) {
        // The app's own state keys live here, apart from the default preferences the settings
        // screen writes, which useShortBookNames reads.
        return context.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
    }

    // The one version the database holds (see formatText).
    public String getBibleVersion(Context context) {
        return "KJV";
    }

    public String getLanguage(Context context) {
        // The device locale's language code, such as "en", not a value from the app's settings.
        return Locale.getDefault().getLanguage();
    }

    public boolean useShortBookNames(Context context) {
        // Reads the default preferences, not BiblePreferences; off when the setting was never
        // saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_short_names", false);
    }

    // The short form keeps a leading book number and three letters: "1 Samuel" gives "1 Sam".
    public String formatBookName(String name, boolean shortName) {
        // With shortName off, or with a null name, the name comes back unchanged.
        if (!shortName || name == null) return name;
        String[] parts = name.split(" ", 2);
        // Numbered only when the first word is all digits, so "Song of Solomon" splits into "Song"
        // and "of Solomon" but is not numbered, the whole name is used, and it gives "Son".
        boolean numbered = parts.length == 2 && parts[0].matches("\\d+");
        String word = numbered ? parts[1] : name;
        // Words of three letters or fewer stay whole, so "Job" gives "Job".
        return (numbered ? parts[0] + " " : "") + (word.length() > 3 ? word.substring(0, 3) : word);
    }

    // The database holds one version in one language, so text and book names need no change for either.
    public String formatText(String text, String version) {
        // Null becomes an empty string, so callers can append or set the result without checking
        // for null; the result depends on the text only.
        return text == null ? "" : text;
    }

    public String localizeBookName(String name, String language) {
        // The language goes in as the version argument, and the name comes back unchanged.
        return formatText(name, language);
    }

    // {hour, minute} of the daily verse when the settings hold no time.
    public int[] getDefaultTime() {
        // A new array on each call, so a caller may change it without affecting later calls.
        return new int[]{8, 0};
    }

    public String getDefaultVerseTime() {
        // Locale.US keeps the digits ASCII, so this gives "8:00", the "h:m" form scheduleAlarm
        // parses.
        return String.format(Locale.US, "%d:%02d", getDefaultTime()[0], getDefaultTime()[1]);
    }

    // The daily-verse alarm: one repeating broadcast to the receiver named by target

    /**
     * Sets the alarm at time ("h:m", the next such moment) to repeat daily, or weekly for "week". type is the
     * AlarmManager type and key names the setting the time comes from. The request code and target are
     * kept so that isAlarmEnabled and cancelAlarm find the same PendingIntent.
     */
    public void scheduleAlarm(int requestCode, String time, Context context, String frequency, String target, int type, String key) {
        // A time with no colon throws ArrayIndexOutOfBoundsException on parts[1], and a part that
        // is not a number throws NumberFormatException.
        String[] parts = time.split(":");
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0].trim()));
        at.set(Calendar.MINUTE, Integer.parseInt(parts[1].trim()));
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        // A time equal to now counts as past, so the first alarm never fires at once: at 07:00
        // with "8:00" it fires today at 08:00, and at 08:00 or later it fires tomorrow.
        if (at.getTimeInMillis() <= System.currentTimeMillis()) at.add(Calendar.DAY_OF_YEAR, 1);
        // Any frequency other than "week", including null, repeats daily.
        long interval = "week".equals(frequency) ? AlarmManager.INTERVAL_DAY * 7 : AlarmManager.INTERVAL_DAY;
        // Stored before the PendingIntent is built because alarmIntent reads both back from these
        // preferences, and apply() makes them visible to that read at once.
        getPreferences(context).edit().putString("alarmTarget", target).putInt("alarmCode", requestCode).apply();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // FLAG_UPDATE_CURRENT reuses the matching PendingIntent, and AlarmManager replaces an
        // alarm with an equal PendingIntent, so scheduling again moves the alarm instead of adding
        // a second one.
        alarmManager.setRepeating(type, at.getTimeInMillis(), interval, alarmIntent(context, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public boolean isAlarmEnabled(Context context) {
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so this checks
        // without creating one; after cancelAlarm it reports false.
        return alarmIntent(context, PendingIntent.FLAG_NO_CREATE) != null;
    }

    public void cancelAlarm(Context context) {
        // FLAG_UPDATE_CURRENT creates the PendingIntent when none exists, so operation is never
        // null and the cancel calls below work even when nothing was scheduled.
        PendingIntent operation = alarmIntent(context, PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(operation);
        // Cancelling the PendingIntent as well is what makes isAlarmEnabled report false
        // afterwards; AlarmManager.cancel alone would leave it in place.
        operation.cancel();
    }

    private PendingIntent alarmIntent(Context context, int flags) {
        SharedPreferences prefs = getPreferences(context);
        // An explicit class name, the package plus "." plus the stored target, with
        // "DestroyNeither" when no alarm was ever scheduled.
        Intent intent = new Intent().setClassName(context, context.getPackageName() + "." + prefs.getString("alarmTarget", "DestroyNeither"));
        // The request code defaults to 1. From Android 12 a PendingIntent must state its
        // mutability, hence FLAG_IMMUTABLE.
        return PendingIntent.getBroadcast(context, prefs.getInt("alarmCode", 1), intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The verse of the day, the same all day: ChapQuant, text, book id, book name, verse, chapter, the day number
     * and the background image; empty when the database gives no verse.
     */
    public ArrayList<String> getDailyVerse(Context context) {
        Calendar now = Calendar.getInstance();
        // Adding the zone and daylight offsets turns UTC milliseconds into local time, so the day
        // number changes at local midnight: at 23:30 UTC in a UTC+2 zone it is already the next
        // day's number.
        long day = (now.getTimeInMillis() + now.get(Calendar.ZONE_OFFSET) + now.get(Calendar.DST_OFFSET)) / AlarmManager.INTERVAL_DAY;
        ArrayList<String> daily = new ArrayList<>();
        // Each call opens its own connection and closes it before returning.
        BibleDatabase db = new BibleDatabase(context);
        db.open();
        // getVerse takes the verse at offset day % count in _id order, so one day always gives one
        // verse and the next day gives the next verse, wrapping at the end.
        ArrayList<String> verse = db.getVerse(day);
        if (verse.size() > 0) {
            // verse.get(1) is the book id, so this is the number of chapters in the verse's book.
            String chapQuant = String.valueOf(db.getChapterCount(Integer.parseInt(verse.get(1))));
            // Reorders getVerse's entries (number, book id, chapter, name, text) into this
            // method's order: count, text, book id, name, number, chapter.
            daily.addAll(Arrays.asList(chapQuant, verse.get(4), verse.get(1), verse.get(3), verse.get(0), verse.get(2),
                    String.valueOf(day), String.valueOf(day % BACKGROUNDS.length)));
        }
        db.close();
        return daily;
    }

    // Launch, promotion and ads

    public void registerLaunch(Context context, Analytics analytics, String source) {
        // numRun is only read here, so a stored 4 gives the label "Run 5".
        analytics.trackEvent(context, "Launch", source, "Run " + (getPreferences(context).getInt("numRun", 0) + 1));
    }

    public boolean canShowAds(Context context) {
        // Both conditions must hold: not purchased, with "isPurchased" false when missing, and a
        // connected network.
        return !getPreferences(context).getBoolean("isPurchased", false) && isOnline(context);
    }

    // Offers the maker's other apps.
    public void showPromo(final Analytics analytics, final Context context, Activity activity) {
        // The "Show" event is sent before the dialog appears, so it counts every offer whether or
        // not the user opens it.
        analytics.trackEvent(context, "Promo", "Show", "More apps");
        new AlertDialog.Builder(activity)
                .setTitle(R.string.promo_title)
                .setMessage(R.string.promo_text)
                .setPositiveButton(R.string.promo_open, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        analytics.trackEvent(context, "Promo", "Click", "More apps");
                        openUrl(context, context.getString(R.string.exit_url));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    // The exit ad would come from the ad networks, which are not rebuilt here: with no ad to show, the app
    // closes as the exit dialog's "Yes" does otherwise.
    public void showExitAd(int exitCount, Context context) {
        // Cleared first so that a home screen that comes back finishes itself through
        // shouldFinish.
        setAppOpen(context, false);
        // With a non-Activity context only the flag changes and no screen is closed.
        if (context instanceof Activity) ((Activity) context).finishAffinity();
    }

    /**
     * Asks the server for the app's ad settings (a JSON object with any of adProvider, nativeAdType, facebookAds,
     * admobAds, strUrl and vidUrl) and keeps the answer in BiblePreferences; without an answer the defaults stay.
     * The request is tagged with the context, which cancels it with cancelAll.
     */
    public RequestQueue startRequests(final Context context) {
        // A new queue on each call; the caller keeps it so it can call cancelAll(context) later.
        RequestQueue queue = Volley.newRequestQueue(context);
        // Only "a/" is appended, so server_url must end with a slash.
        String url = context.getString(R.string.server_url) + "a/" + context.getPackageName() + ".json";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject answer) {
                SharedPreferences prefs = getPreferences(context);
                // Each key falls back to the value stored now, so a key missing from the answer
                // keeps its setting. The Facebook and AdMob fallbacks are AppState's switches,
                // which loadAdSwitches copied from these preferences.
                prefs.edit().putInt("adProvider", answer.optInt("adProvider", getAdProvider(context)))
                        .putInt("nativeAdType", answer.optInt("nativeAdType", getNativeAdType(context)))
                        .putBoolean("facebookAds", answer.optBoolean("facebookAds", AppState.facebookAdsEnabled))
                        .putBoolean("admobAds", answer.optBoolean("admobAds", AppState.admobAdsEnabled))
                        .putString("strUrl", answer.optString("strUrl", prefs.getString("strUrl", "")))
                        .putString("vidUrl", answer.optString("vidUrl", prefs.getString("vidUrl", "")))
                        .apply();
                // Copies the new switches into AppState, which sees them at once because apply()
                // has already updated the in-memory preferences.
                loadAdSwitches(context);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On error nothing is written, so the last stored settings, or the defaults, stay
                // in force.
                Log.d(TAG, "No ad settings: " + error);
            }
        });
        request.setTag(context);
        queue.add(request);
        return queue;
    }

    // The ad networks' switches, from the stored ad settings (both on until the server says otherwise).
    void loadAdSwitches(Context context) {
        // Both switches are on when the key was never stored.
        AppState.facebookAdsEnabled = getPreferences(context).getBoolean("facebookAds", true);
        AppState.admobAdsEnabled = getPreferences(context).getBoolean("admobAds", true);
    }

    // 0 = clear the container then Facebook, 1 = Facebook, 2 = AdMob native, 3 = the iframe banner.
    public int getAdProvider(Context context) {
        // With no stored answer the provider is 1, Facebook.
        return getPreferences(context).getInt("adProvider", 1);
    }

    // 1 = AdMob native ad, anything else = AdMob banner.
    public int getNativeAdType(Context context) {
        return getPreferences(context).getInt("nativeAdType", 1);
    }

    // "str" (store) and "vid" (video) are shown only when the ad settings gave their address.
    public boolean isFeatureEnabled(Context context, String feature) {
        // Looks up "strUrl" or "vidUrl"; an address that is missing or empty turns the feature
        // off.
        return !getPreferences(context).getString(feature + "Url", "").isEmpty();
    }

    public void openFeature(Context context, String feature) {
        openUrl(context, getPreferences(context).getString(feature + "Url", ""));
    }

    public void rateApp(Context context) {
        // A market link, which openUrl turns into the store's web page when no app handles the
        // market scheme.
        openUrl(context, "market://details?id=" + context.getPackageName());
    }

    // Opens the link outside the app; a market link falls back to the store's web page.
    public void openUrl(Context context, String url) {
        // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            if (url.startsWith("market://"))
                openUrl(context, "https://play.google.com/store/apps/" + url.substring("market://".length()));
            else
                Log.d(TAG, "No app opens " + url);
        }
    }

    public boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as offline, as does no active network.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    // Lists and views

    public void showSnackbar(Context context, View view, String text, String length) {
        // Any length other than exactly "LONG", null included, gives a short snackbar.
        Snackbar.make(view, text, "LONG".equals(length) ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT).show();
    }

    // Fades the row's background from one colour to the other over duration ms. daily (1 when the chapter was
    // opened from the daily verse) leaves the fade as it is.
    public void animateBackground(Context context, final View view, int fromColor, int toColor, int duration, int daily) {
        // ArgbEvaluator blends each channel of the two ARGB ints separately, so the colours must
        // be full ARGB values, not resource ids.
        ValueAnimator fade = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
        fade.setDuration(duration);
        fade.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // The cast holds because ArgbEvaluator produces Integer values.
                view.setBackgroundColor((Integer) animator.getAnimatedValue());
            }
        });
        fade.start();
    }

    public int dpToPx(Context context, float dp) {
        // At density 2.0, 8 dp gives 16 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public int pxToDp(Context context, int px) {
        // At density 2.0, 15 px gives 7.5, which rounds to 8 dp, so a round trip can drift by one.
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    // The row at a list position (headers counted); a row off screen is built by the adapter.
    public View getViewByPosition(int position, ListView listView) {
        int first = listView.getFirstVisiblePosition();
        // Only positions first to first + childCount - 1 have an attached child: with first 10 and
        // five children, position 12 is child 2 and position 15 gets a new, detached view.
        if (position < first || position >= first + listView.getChildCount())
            return listView.getAdapter().getView(position, null, listView);
        return listView.getChildAt(position - first);
    }

    public CharSequence colorize(String text, String token, int color) {
        SpannableString styled = new SpannableString(text);
        // The search resumes after the end of each match, so matches never overlap: in "aaa" the
        // token "aa" colours only the first two letters. An empty token skips the loop, because
        // indexOf("") would find a match at every step.
        for (int i = text.indexOf(token); i >= 0 && !token.isEmpty(); i = text.indexOf(token, i + token.length()))
            styled.setSpan(new ForegroundColorSpan(color), i, i + token.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return styled;
    }

    // "3:" gives "3".
    public String extractNumber(String text) {
        // Every non-digit is removed, so "12:3" gives "123" and text with no digits gives "".
        return text.replaceAll("[^0-9]", "");
    }

    // Sharing

    public String buildShareText(Context context, String kind, String book, String chapter, String verse, String text) {
        // Html.fromHtml drops the markup and decodes entities, so the shared text is plain.
        String plain = Html.fromHtml(text).toString().trim();
        String reference = book + " " + chapter + ":" + verse;
        String link = context.getString(R.string.title) + ": https://play.google.com/store/apps/details?id=" + context.getPackageName();
        // A null kind throws NullPointerException, because a switch on a String dereferences it.
        switch (kind) {
            case "FB":
                // Facebook gets the store link as the post's link.
                return "\"" + plain + "\" " + reference;
            case "WA":
                // WhatsApp shows text between asterisks in bold, so the reference stands out.
                return "*" + reference + "* " + plain + "\n\n" + link;
            default:
                // For example: John 3:16 "For God so loved..." followed by a blank line, the app
                // title and the store link.
                return reference + " \"" + plain + "\"\n\n" + link;
        }
    }

    // A fresh pick among the verse-image backgrounds.
    public int getBackgroundImage(Context context) {
        // A new Random on each call, giving 0 to 2 with three backgrounds; nothing is saved.
        return new Random().nextInt(BACKGROUNDS.length);
    }

    public Drawable getBackgroundDrawable(Context context, int index) {
        // Math.abs and the modulo fold any index into the array: 7 gives 1 and -4 gives 1.
        return ContextCompat.getDrawable(context, BACKGROUNDS[Math.abs(index) % BACKGROUNDS.length]);
    }

    // Up to 150 characters the text keeps the base size; longer text shrinks so that it takes about the same
    // area, down to half the base size.
    public float getFittingTextSize(int baseSize, String text) {
        int length = text == null ? 0 : text.length();
        // With base 20, 600 characters give 20 × √(150/600) = 10, 300 give about 14.1, and 1000
        // would give 7.7 but are held at 10.
        return length <= 150 ? baseSize : Math.max(baseSize / 2f, (float) (baseSize * Math.sqrt(150.0 / length)));
    }

    public Bitmap getBitmapFromView(View view) {
        // createBitmap throws on a zero size, so a view not yet laid out gives a blank 1×1 bitmap
        // instead.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Saves the image as fileBase + suffix + ".jpg" in images/ of the app's external files (when storage is
     * granted and present) or cache, and returns a content Uri through the FileProvider (a file Uri when
     * shareable is false); null when it cannot be saved. The reference and text go with the share, not the file.
     */
    public Uri saveShareImage(Context context, Bitmap bitmap, boolean storageGranted, String reference, String text,
                              String fileBase, String suffix, boolean shareable) {
        // getExternalFilesDir returns null when external storage is unavailable, and then the
        // cache is used instead.
        File base = storageGranted ? context.getExternalFilesDir(null) : null;
        File dir = new File(base != null ? base : context.getCacheDir(), "images");
        // The same fileBase and suffix overwrite the earlier image.
        File file = new File(dir, fileBase + suffix + ".jpg");
        try {
            // The result of mkdirs is not checked; if the folder cannot be made, opening the file
            // throws and the method returns null.
            dir.mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            // FileProvider throws IllegalArgumentException when no provider with this authority is
            // declared or its paths do not cover the file, and that also ends in null.
            return shareable ? FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file) : Uri.fromFile(file);
        } catch (Exception e) {
            Log.w(TAG, "Image not saved: " + e);
            return null;
        }
    }

    // Navigation

    // The chapter screen's intent, shared with the daily-verse notification.
    Intent chapterIntent(Context context, String bookName, int chapter, int bookId, int verse, int chapQuant, int daily) {
        Intent intent = new Intent(context, BabylonDestroyed.class).putExtra("BookName", bookName).putExtra("Chap", chapter)
                .putExtra("Book", bookId).putExtra("Ver", verse).putExtra("ChapQuant", chapQuant).putExtra("Daily", daily);
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public void openChapter(Context context, String bookName, int chapter, int bookId, int verse, int chapQuant, int daily) {
        context.startActivity(chapterIntent(context, bookName, chapter, bookId, verse, chapQuant, daily));
    }

    // Installed apps and the device

    public boolean isPackageInstalled(Context context, String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is absent or, from
            // Android 11, not visible to this app, and both give false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isWhatsAppInstalled(Context context) { return isPackageInstalled(context, "com.whatsapp"); }

    public boolean isFacebookAvailable(Context context) {
        // Any one of these Facebook packages counts as available.
        return isPackageInstalled(context, "com.facebook.katana") || isPackageInstalled(context, "com.facebook.orca")
                || isPackageInstalled(context, "com.facebook.android") || isPackageInstalled(context, "com.facebook.lite");
    }

    public boolean isInstagramAvailable(Context context) { return isPackageInstalled(context, "com.instagram.android"); }

    // Below a fifth of the media stream's range.
    public boolean isVolumeLow(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Multiplying avoids integer division: with a maximum of 15, volume 2 gives 10 < 15 (low)
        // and volume 3 gives 15, which is not low.
        return audio.getStreamVolume(AudioManager.STREAM_MUSIC) * 5 < audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    // App shortcuts: each opens the launcher with its ExtraData; "ShorcutInstalled" keeps the version set up.

    public int getShortcutVersion(Context context) {
        // A constant; the context does not change it.
        return SHORTCUT_VERSION;
    }

    public boolean canCreateShortcut(Context context) {
        // Dynamic shortcuts need API 25 (N_MR1), the level ShortcutManager arrived in.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1;
    }

    public void createShortcut(Context context, Analytics analytics) {
        // Must match SHORTCUTS in length and order, or a label goes to the wrong shortcut or the
        // loop runs past the end.
        int[] labels = {R.string.favorites, R.string.notes, R.string.daily_verse, R.string.random_verse, R.string.menu_settings};
        List<ShortcutInfoCompat> shortcuts = new ArrayList<>();
        for (int i = 0; i < SHORTCUTS.length; i++) {
            // Shortcut intents must carry an action, hence ACTION_VIEW.
            Intent intent = new Intent(context, SplashActivity.class).setAction(Intent.ACTION_VIEW).putExtra("ExtraData", SHORTCUTS[i]);
            // The shortcut id is the ExtraData string, so creating them again replaces the same
            // five shortcuts.
            shortcuts.add(new ShortcutInfoCompat.Builder(context, SHORTCUTS[i]).setShortLabel(context.getString(labels[i])).setIntent(intent).build());
        }
        // setDynamicShortcuts replaces every dynamic shortcut and returns false when the call is
        // rate-limited; the version is then not recorded and no event is sent.
        if (ShortcutManagerCompat.setDynamicShortcuts(context, shortcuts)) {
            getPreferences(context).edit().putInt("ShorcutInstalled", getShortcutVersion(context)).apply();
            analytics.trackEvent(context, "Shortcut", "Create", "Version " + getShortcutVersion(context));
        }
    }
}
