/*
 * Robolectric tests drive HyssopDepart through ActivityController: start builds each screen with
 * setup and records its controller, so tearDown can pause, stop and destroy them all. Each test
 * acts through clicks or onBackPressed and drains the main looper. It then reads the intents the
 * screen launched, in order, through next, which fails when none is left. daily supplies the
 * extras for John 3:16, and assertImageShared checks the chooser a share opens and the JPEG it
 * writes. FileProvider's static cache is cleared before each test, because every test has its own
 * folders.
 */
package renbevia.bible.commentary;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The verse image screen (HyssopDepart): a random or the daily verse, sharing it as an image, reload, the verse
 * opening its chapter, the way back, and its ads.
 */
@RunWith(RobolectricTestRunner.class)
public class VerseImageTest {

    /**
     * The daily intent's v_text; the screen is expected to show it between double quotes, and the
     * reload to hand it back unchanged.
     */
    private static final String JOHN_3_16 = "For God so loved the world, that he gave his only begotten Son, that whosoever "
            + "believeth in him should not perish, but have everlasting life.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds every controller start builds, so tearDown can close them all, including the second
     * screens opened in dailyVerse and adsEndInTheIframe.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    // FileProvider keeps each authority's folders for the life of the process, but every test has its own folders.
    @Before
    public void forgetFileProviderFolders() throws Exception {
        // sCache is private and static, so reflection opens it and get(null) reads it without an
        // instance; getDeclaredField throws NoSuchFieldException if no field has that name, which
        // fails every test in setup.
        Field folders = FileProvider.class.getDeclaredField("sCache");
        folders.setAccessible(true);
        ((Map<?, ?>) folders.get(null)).clear();
    }

    @After
    public void tearDown() {
        // Runs pause, stop and destroy for each screen, including those already finishing, so none
        // outlives its test.
        for (ActivityController<?> controller : started) controller.pause().stop().destroy();
    }

    @Test
    public void randomVerse() {
        HyssopDepart screen = start(new Intent(app, HyssopDepart.class));
        String verse = text(screen, R.id.verseTitle);
        String reference = text(screen, R.id.verseNumber);
        // The text is wrapped in double quotes; the query below drops them by cutting one
        // character from each end.
        assertTrue(verse, verse.startsWith("\"") && verse.endsWith("\""));
        // The reference and text are those of one verse of the database.
        BibleDatabase db = new BibleDatabase(app).open();
        // Matches the shown reference by rebuilding "name chapter:verse" in SQL, such as John
        // 3:16, together with the text. It returns the book id, chapter, verse and the book's
        // chapter count.
        try (Cursor found = db.getReadableDatabase().rawQuery("SELECT b._id, v.capitulo, v.numero, b.capitulos FROM verses v"
                        + " JOIN books b ON b._id = v.libro WHERE b.nombre || ' ' || v.capitulo || ':' || v.numero = ? AND v.texto = ?",
                new String[]{reference, verse.substring(1, verse.length() - 1)})) {
            // False when no verse matches; the reference becomes the failure message.
            assertTrue(reference, found.moveToFirst());
            screen.findViewById(R.id.verseTitle).performClick();
            Intent chapter = next();
            // The book name is the reference up to its last space, so "1 John 4:8" gives "1 John";
            // Daily is expected as 1 here too.
            Robo.assertChapter(chapter, found.getInt(0), found.getInt(1), found.getInt(2), found.getInt(3),
                    reference.substring(0, reference.lastIndexOf(' ')), 1);
        } finally {
            // In finally, so a failed assertion still closes the database.
            db.close();
        }
        // A random verse reloads as another random pick: no extras.
        click(screen, R.id.btn_reload);
        // next hands out launched intents oldest first, so the chapter intent had to be taken
        // above before this one can be read.
        Intent reload = next();
        assertEquals(HyssopDepart.class.getName(), reload.getComponent().getClassName());
        // Null only when the reload intent carries no extra at all.
        assertNull(reload.getExtras());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void dailyVerse() {
        HyssopDepart screen = start(daily());
        assertEquals("\"" + JOHN_3_16 + "\"", text(screen, R.id.verseTitle));
        assertEquals("John 3:16", text(screen, R.id.verseNumber));
        // Here the reference is clicked, where randomVerse clicked the verse text; both are
        // expected to open the chapter.
        screen.findViewById(R.id.verseNumber).performClick();
        Robo.assertChapter(next(), 43, 3, 16, 21, "John", 1);
        click(screen, R.id.imgVerse);
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());

        // Reload keeps the verse.
        click(screen, R.id.btn_reload);
        Intent reload = next();
        assertEquals(HyssopDepart.class.getName(), reload.getComponent().getClassName());
        // Checked as one bit, so other flags may also be set; the home intent below must match its
        // flags exactly.
        assertTrue((reload.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals(JOHN_3_16, reload.getStringExtra("v_text"));
        assertEquals("John", reload.getStringExtra("b_name"));
        assertEquals(43, reload.getIntExtra("b_id", 0));
        assertEquals(3, reload.getIntExtra("c_number", 0));
        assertEquals(16, reload.getIntExtra("v_number", 0));
        assertEquals(21, reload.getIntExtra("ChapQuant", 0));
        assertTrue(screen.isFinishing());

        // Back, with no screen that referred here, goes home.
        screen = start(daily());
        screen.onBackPressed();
        Intent home = next();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void shareAsImageFromTheReader() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The second putExtra for from replaces "daily" with "verse"; with ref set, back is
        // expected to start nothing.
        Intent fromReader = daily().putExtra("ref", "Verses").putExtra("from", "verse");
        HyssopDepart screen = start(fromReader);
        click(screen, R.id.btn_share);
        // With the permission granted, the image is expected under the external files folder, not
        // the cache.
        assertImageShared(new File(app.getExternalFilesDir(null), "images"));
        // Back returns to the reader, which is still there.
        screen.onBackPressed();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void shareAsImageWithoutStorage() {
        HyssopDepart screen = start(daily());
        click(screen, R.id.btn_share);
        // Without the grant, the click asks for storage instead of sharing, and Robolectric
        // records the request.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        // The request also shows up as a started activity, which must be taken before the chooser
        // can be read.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, next().getAction());
        // Denied, the image is shared from the cache.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertImageShared(new File(app.getCacheDir(), "images"));
    }

    @Test
    public void adsEndInTheIframe() {
        HyssopDepart screen = start(daily());
        // The ad answers are posted to the main looper after setup, so it is drained before the
        // iframe is checked.
        Robo.idle();
        WebView iframe = screen.findViewById(R.id.iframe_view);
        assertEquals(View.VISIBLE, iframe.getVisibility());
        // For a package a.b, the expected address is server_url followed by a/a.b.banner.html.
        assertEquals(app.getString(R.string.server_url) + "a/" + app.getPackageName() + ".banner.html",
                shadowOf(iframe).getLastLoadedUrl());
        // With noBanner set there are none.
        AppUtils.INSTANCE.getPreferences(app).edit().putBoolean("noBanner", true).commit();
        screen = start(daily());
        Robo.idle();
        assertEquals(View.GONE, screen.findViewById(R.id.iframe_view).getVisibility());
    }

    // The intent the home screen builds for the daily verse, here John 3:16.
    private Intent daily() {
        // Book 43, chapter 3, verse 16 of a 21-chapter book. Four tests start from this intent,
        // and one adds extras on top of it.
        return new Intent(app, HyssopDepart.class).putExtra("ChapQuant", 21).putExtra("v_text", JOHN_3_16)
                .putExtra("b_name", "John").putExtra("v_number", 16).putExtra("c_number", 3).putExtra("b_id", 43)
                .putExtra("imgBg", 1).putExtra("from", "daily");
    }

    private HyssopDepart start(Intent intent) {
        // setup runs create, start, postCreate, resume and visible, so the views are laid out and
        // clickable at once.
        ActivityController<HyssopDepart> controller = Robolectric.buildActivity(HyssopDepart.class, intent).setup();
        started.add(controller);
        return controller.get();
    }

    private static String text(HyssopDepart screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    // The buttons call afterClick from their layout.
    private static void click(HyssopDepart screen, int id) {
        // performClick is true only if a click listener ran, so a view without its onClick fails
        // here; idle then runs what the click posted.
        assertTrue(screen.findViewById(id).performClick());
        Robo.idle();
    }

    private Intent next() {
        // Takes the oldest launched intent not yet read, and fails the test when none is left.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    // A chooser offers the verse image, saved as a JPEG in folder, through the FileProvider.
    private void assertImageShared(File folder) {
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", image.getScheme());
        assertEquals(app.getPackageName() + ".fileprovider", image.getAuthority());
        // The name joins book, chapter and verse: 43, 3 and 16 give 43316. A missing or empty file
        // has length 0 and fails the check.
        File saved = new File(folder, app.getPackageName() + "_43316.jpg");
        assertTrue(saved.getPath(), saved.length() > 0);
        // The content URI ends with that file name, which ties what is shared to the file on disk.
        assertEquals(saved.getName(), image.getLastPathSegment());
    }
}
