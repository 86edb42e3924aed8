/*
 * Robolectric tests that drive the reader's verse actions and its ad footer, then read the effects
 * back from the app's own state. Each test opens Genesis 1 through genesis1, which records the
 * controller so closeReaders can tear it down. Actions are fired either through
 * ReaderTest.contextItem, which hands the reader a menu item carrying a row's position, or through
 * sheet, which taps a row and then a button on the dialog it opens. Results are checked in the
 * snackbar text, the content providers (listed), the note in BibleDatabase (note), the clipboard
 * and the intents the reader started.
 */
package renbevia.bible.commentary;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static renbevia.bible.commentary.ReaderTest.background;
import static renbevia.bible.commentary.ReaderTest.chapter;
import static renbevia.bible.commentary.ReaderTest.contextItem;
import static renbevia.bible.commentary.ReaderTest.find;
import static renbevia.bible.commentary.ReaderTest.list;
import static renbevia.bible.commentary.ReaderTest.loaded;
import static renbevia.bible.commentary.ReaderTest.row;
import static renbevia.bible.commentary.ReaderTest.text;

/**
 * The reader's verse actions (the context menu and the colour sheet) and its ad footer.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderActionsTest {

    /**
     * The same Application the reader runs in, so its clipboard, content resolver, package manager
     * and preferences show exactly what the reader wrote.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller built by genesis1, including the several built by the ad loops, so all of
     * them are shut down after the test.
     */
    private final List<ActivityController<BabylonDestroyed>> readers = new ArrayList<>();

    @After
    public void closeReaders() {
        // Runs each reader back down through pause, stop and destroy, the reverse of the create,
        // start and resume that setup gave it.
        for (ActivityController<BabylonDestroyed> reader : readers) reader.pause().stop().destroy();
    }

    @Test
    public void markWithAColourAndClearTheMark() throws Exception {
        BabylonDestroyed reader = genesis1();
        contextItem(reader, R.id.mark, 1);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof BottomSheetDialog && sheet.isShowing());
        sheet.findViewById(R.id.pink).performClick();
        int pink = app.getColor(R.color.umountainWhich);
        assertFalse(sheet.isShowing());
        assertEquals(reader.getString(R.string.mark_ok), snackbar(reader));
        // The VersesTable provider now has one row, verse 1, whose mark column holds the pink
        // colour as an int.
        assertEquals(List.of("1:" + pink), listed(VersesTable.CONTENT_URI));
        // The row shows the mark only once the reader has refreshed, so the test polls until the
        // row's ver_mark text is the colour written as a decimal string.
        Robo.waitFor(() -> text(row(reader, 1), R.id.ver_mark).equals(String.valueOf(pink)));
        assertEquals(pink, background(row(reader, 1)));

        // A marked verse's mark item clears it; a tap on an unmarked row opens the sheet.
        contextItem(reader, R.id.mark, 1);
        // A second mark on the same verse deletes it, which is why the list checked after the
        // sheet below holds verse 2 alone.
        assertEquals(reader.getString(R.string.mark_ok_del), snackbar(reader));
        sheet(reader, 2, R.id.green);
        assertEquals(List.of("2:" + app.getColor(R.color.vdisobediencePraise)), listed(VersesTable.CONTENT_URI));
    }

    @Test
    public void favouriteOnAndOff() throws Exception {
        BabylonDestroyed reader = genesis1();
        contextItem(reader, R.id.fav, 2);
        assertEquals(reader.getString(R.string.fav_ok), snackbar(reader));
        // Favourite rows carry 0 in their mark column, giving "2:0".
        assertEquals(List.of("2:0"), listed(FavoritesTable.CONTENT_URI));
        contextItem(reader, R.id.fav, 2);
        assertEquals(reader.getString(R.string.fav_ok_del), snackbar(reader));
        // Toggling off removes the row outright rather than keeping it with another value.
        assertEquals(List.of(), listed(FavoritesTable.CONTENT_URI));

        // The sheet's favourite button on verse 3 adds it the same way; the list was empty, so
        // only verse 3 is there.
        sheet(reader, 3, R.id.btn_favorites);
        assertEquals(reader.getString(R.string.fav_ok), snackbar(reader));
        assertEquals(List.of("3:0"), listed(FavoritesTable.CONTENT_URI));
    }

    @Test
    public void writeANoteAndRemoveIt() throws Exception {
        BabylonDestroyed reader = genesis1();
        contextItem(reader, R.id.note, 5);
        // The note editor is the newest dialog; its field is found by type with find, walking the
        // dialog's view tree.
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        find(editor.getWindow().getDecorView(), EditText.class).setText("Day and night");
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the save finish before the note is read back straight from the database.
        Robo.idle();
        assertEquals("Day and night", note(5));

        // The sheet's note button opens the same note; saved empty, it is removed.
        sheet(reader, 5, R.id.btn_note);
        editor = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = find(editor.getWindow().getDecorView(), EditText.class);
        // The editor opens filled with the stored note.
        assertEquals("Day and night", input.getText().toString());
        input.setText("");
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Robo.idle();
        // Saving an empty text leaves getVerseNote returning null for the verse.
        assertNull(note(5));
    }

    @Test
    public void copyShareAndWhatsAppFromTheMenuAndTheSheet() throws Exception {
        BabylonDestroyed reader = genesis1();
        // The full share text: the reference, the verse in quotes, a blank line, then the app's
        // name and store link.
        String shareText = "Genesis 1:1 \"In the beginning God created the heaven and the earth.\"\n\n"
                + "Bible Commentary: https://play.google.com/store/apps/details?id=renbevia.bible.commentary";
        contextItem(reader, R.id.copy, 1);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The menu's copy puts the whole share text on the clipboard, unlike the sheet's copy
        // below.
        assertEquals(shareText, clipboard.getText().toString());
        assertEquals(reader.getString(R.string.copy_ok), snackbar(reader));

        contextItem(reader, R.id.share, 1);
        // Sharing wraps an ACTION_SEND intent in a chooser; the inner intent is read from the
        // chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(shareText, send.getStringExtra(Intent.EXTRA_TEXT));

        // The sheet's copy takes the verse text alone; its share, the same text as above.
        sheet(reader, 1, R.id.btn_copy);
        assertEquals("In the beginning God created the heaven and the earth.", clipboard.getText().toString());
        sheet(reader, 1, R.id.btn_share);
        // getNextStartedActivity removes the intent it returns, so each check sees only the intent
        // the last action started.
        send = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(shareText, send.getStringExtra(Intent.EXTRA_TEXT));

        // Without WhatsApp the item does nothing; with it, the text goes straight to it.
        contextItem(reader, R.id.whats, 1);
        // The item starts nothing when that package is not installed.
        assertNull(shadowOf(reader).getNextStartedActivity());
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        // Installing the package in the shadow package manager makes the next tap send the text
        // directly to it, with no chooser.
        shadowOf(app.getPackageManager()).installPackage(whatsApp);
        contextItem(reader, R.id.whats, 1);
        send = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.whatsapp", send.getPackage());
        // This text puts the reference first between asterisks and drops the quotes; only its
        // start is checked.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("*Genesis 1:1* In the beginning God created"));
    }

    @Test
    public void facebookShareOpensTheFeedDialogWithTheVerse() throws Exception {
        // Done before the reader is built, so the SDK is already initialised when the share item
        // is used.
        startFacebookSdk();
        BabylonDestroyed reader = genesis1();
        contextItem(reader, R.id.face, 1);
        // The feed dialog's quote puts the quoted verse first and the reference after it, the
        // opposite order to the copied text.
        assertFeedDialog(shadowOf(reader).getNextStartedActivity(),
                "\"In the beginning God created the heaven and the earth.\" Genesis 1:1");
        // Verse 3's own share_fb button in the row takes the same path as the menu item.
        row(reader, 3).findViewById(R.id.share_fb).performClick();
        assertFeedDialog(shadowOf(reader).getNextStartedActivity(),
                "\"And God said, Let there be light: and there was light.\" Genesis 1:3");
    }

    @Test
    public void shareAsImageOpensTheVerseImageScreen() throws Exception {
        BabylonDestroyed reader = genesis1();
        contextItem(reader, R.id.share_as_img, 3);
        assertVerseImage(shadowOf(reader).getNextStartedActivity(), 3, "And God said, Let there be light: and there was light.");
        sheet(reader, 4, R.id.btn_img);
        assertVerseImage(shadowOf(reader).getNextStartedActivity(), 4, "And God saw the light, that it was good: and God divided the light from the darkness.");
    }

    @Test
    public void adsRunThroughTheStandInsToTheIframeBanner() throws Exception {
        // The default 1 (Facebook first), 2 (AdMob native first) and 3 (the iframe at once).
        for (int provider = 1; provider <= 3; provider++) {
            // Provider 1 is the default, so the first pass leaves the preferences as they are; the
            // later passes overwrite the stored value.
            if (provider > 1) AppUtils.INSTANCE.getPreferences(app).edit().putInt("adProvider", provider).apply();
            BabylonDestroyed reader = genesis1();
            // Lets the ad chain run through to its end before the banner is checked.
            Robo.idle();
            WebView banner = reader.findViewById(R.id.iframe_banner);
            assertEquals(View.VISIBLE, banner.getVisibility());
            // Whichever provider comes first, the reader ends with the banner visible and loaded
            // from the same page under server_url.
            assertEquals(reader.getString(R.string.server_url) + "a/renbevia.bible.commentary.banner.html",
                    shadowOf(banner).getLastLoadedUrl());
        }
    }

    @Test
    public void purchasedOrNoBannerHidesTheFooter() throws Exception {
        for (String off : new String[]{"isPurchased", "noBanner"}) {
            // clear() removes the flag set on the previous pass, so each flag is tested on its
            // own.
            AppUtils.INSTANCE.getPreferences(app).edit().clear().putBoolean(off, true).apply();
            BabylonDestroyed reader = genesis1();
            Robo.idle();
            WebView banner = reader.findViewById(R.id.iframe_banner);
            assertEquals(View.GONE, reader.findViewById(R.id.footer).getVisibility());
            assertEquals(View.GONE, banner.getVisibility());
            // A null last URL shows the banner was never asked to load anything.
            assertNull(shadowOf(banner).getLastLoadedUrl());
        }
    }

    // Android grants INTERNET at install and starts the manifest's providers (FacebookInitProvider here) with
    // the process; Robolectric does neither. The SDK's background work (a settings fetch) is dropped.
    private void startFacebookSdk() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        // The executor drops every task it is given, so nothing the SDK queues in the background
        // ever runs.
        FacebookSdk.setExecutor(work -> { });
        // Looks the provider up by authority, the package name plus ".FacebookInitProvider"; the
        // assertion gives a readable failure if it is not declared.
        ProviderInfo init = app.getPackageManager().resolveContentProvider(app.getPackageName() + ".FacebookInitProvider", 0);
        assertNotNull("FacebookInitProvider is not in the manifest", init);
        // The class is loaded from the manifest's name; setupContentProvider creates and attaches
        // it, which runs its initialisation as a process start would.
        Robolectric.setupContentProvider(Class.forName(init.name).asSubclass(ContentProvider.class), init.authority);
    }

    private BabylonDestroyed genesis1() throws InterruptedException {
        // Genesis is book 1, opened at chapter 1 of its 50; setup takes the activity through
        // create, start and resume.
        ActivityController<BabylonDestroyed> controller = Robolectric.buildActivity(BabylonDestroyed.class, chapter("Genesis", 1, 1, 50)).setup();
        readers.add(controller);
        // Waits until the chapter's verses are listed before the test touches any row.
        return loaded(controller);
    }

    // A tap on an unmarked row opens the colour sheet; then one of its buttons.
    private static void sheet(BabylonDestroyed reader, int position, int button) {
        // The tapped view is a freshly built row, and its position doubles as the item id.
        list(reader).performItemClick(row(reader, position), position, position);
        // The newest dialog is the sheet the tap just opened.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    private static String snackbar(BabylonDestroyed reader) {
        // Idles first so a snackbar queued by the action is on screen; returns null when none is
        // shown.
        Robo.idle();
        TextView text = reader.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    // The provider's list as "_id:mark" entries.
    private List<String> listed(Uri uri) {
        List<String> rows = new ArrayList<>();
        // With no projection, selection or order, the query returns every row; the cursor is
        // closed by try-with-resources.
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(cursor.getColumnIndex("_id")) + ":" + cursor.getString(cursor.getColumnIndex("mark")));
            }
        }
        return rows;
    }

    private String note(int verseId) {
        // Opens its own connection and closes it after reading, so nothing is left open between
        // tests.
        BibleDatabase database = new BibleDatabase(app).open();
        String note = database.getVerseNote(verseId);
        database.close();
        return note;
    }

    private static void assertFeedDialog(Intent dialog, String quote) {
        assertEquals(FacebookActivity.class.getName(), dialog.getComponent().getClassName());
        // The SDK carries the dialog's arguments in a METHOD_ARGS bundle whose "params" bundle
        // holds the quote and link.
        Bundle params = dialog.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getBundle("params");
        assertEquals(quote, params.getString("quote"));
        // The link continues past the store address with extra query parameters after "&", so only
        // its start is checked.
        assertTrue(params.getString("link").startsWith("https://play.google.com/store/apps/details?id=renbevia.bible.commentary&"));
    }

    private static void assertVerseImage(Intent intent, int verse, String text) {
        // Checks every extra the HyssopDepart screen gets; the int extras default to 0, so a
        // missing one fails.
        assertEquals(HyssopDepart.class.getName(), intent.getComponent().getClassName());
        assertEquals(verse, intent.getIntExtra("v_number", 0));
        assertEquals(text, intent.getStringExtra("v_text"));
        assertEquals("Genesis", intent.getStringExtra("b_name"));
        assertEquals(1, intent.getIntExtra("c_number", 0));
        assertEquals(1, intent.getIntExtra("b_id", 0));
        assertEquals(50, intent.getIntExtra("ChapQuant", 0));
        assertEquals("verse", intent.getStringExtra("from"));
    }
}
