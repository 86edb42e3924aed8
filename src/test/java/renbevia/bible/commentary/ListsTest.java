/*
 * Tests the three verse-list screens against BibleDatabase. Each test starts its screen empty
 * through start, then writes favourites, marks or notes straight into the database and waits for
 * the list to reload, so a screen must notice database changes while it is open. Rows are worked
 * through their context menus: contextMenu long-presses a row and returns the dialog that opens,
 * titles reads which actions it offers, and choose taps one. Results are read back from the
 * database, the snackbar, the clipboard and the activities started.
 */
package renbevia.bible.commentary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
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
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The favourites, highlights and notes screens: each lists its verses (and reloads when they change), says when
 * there are none, offers the verse actions of its context menu and opens a verse's chapter on a tap.
 */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> started = new ArrayList<>();
    /**
     * Opened before each test and closed after the screens.
     */
    private BibleDatabase db;

    @Before
    public void setUp() {
        db = new BibleDatabase(app).open();
        // A package named com.whatsapp is installed in the shadow package manager, so the whats
        // action is offered and its intent can start.
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).installPackage(whatsApp);
    }

    @After
    public void tearDown() {
        // Screens are destroyed before the database is closed.
        for (ActivityController<?> controller : started) controller.pause().stop().destroy();
        db.close();
    }

    @Test
    public void favorites() throws Exception {
        FavoritesActivity screen = start(FavoritesActivity.class, R.string.favorites_empty);
        // Verse ids 1 and 133 are Genesis 1:1 and John 3:16, as the rows below show.
        db.toggleFavorite("1");
        db.toggleFavorite("133");
        ListView list = waitForRows(screen, 2);
        assertRow(list, 1, "Genesis", "1:", "1");
        assertRow(list, 2, "John", "3:", "16");
        // listen is asked for but missing from the expected result, so that item must be hidden
        // here; fav offers removal because every verse on this screen is a favourite.
        assertEquals(List.of(str(R.string.fav_del), str(R.string.mark), str(R.string.whatsapp)),
                titles(list, 2, R.id.fav, R.id.mark, R.id.whats, R.id.listen));
        assertSharing(screen, list, 2, "✝ John 3:16\n\n\"For God so loved");
        row(list, 2).performClick();
        // A tap opens John chapter 3 at verse 16; 21 is John's chapter count.
        Robo.assertChapter(next(), 43, 3, 16, 21, "John", 0);

        // An unmarked verse opens the colour sheet, where a colour marks it; marked, the action clears it.
        choose(list, 2, R.id.mark);
        ShadowDialog.getLatestDialog().findViewById(R.id.yellow).performClick();
        // mark reads the verse's mark column, which stores the chosen colour's int.
        assertEquals(app.getResources().getColor(R.color.cfriendsFinished), mark(43, 3, 16));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(str(R.string.mark_ok), snackbar(screen));
        // The reload must finish before the menu is read again, or it would still show the verse
        // as unmarked.
        waitForRows(screen, 2);
        assertEquals(List.of(str(R.string.mark_del)), titles(list, 2, R.id.mark));
        choose(list, 2, R.id.mark);
        assertEquals(0, mark(43, 3, 16));
        assertEquals(str(R.string.mark_ok_del), snackbar(screen));

        // A note written straight to the database is what the editor must show.
        db.setVerseNote(133, "Love");
        choose(list, 2, R.id.note);
        assertEquals("Love", noteEditor().getText().toString());

        // Removing the favourite drops Genesis, so John moves up to position 1.
        choose(list, 1, R.id.fav);
        assertFalse(db.isFavorite("1"));
        assertEquals(str(R.string.fav_ok_del), snackbar(screen));
        waitForRows(screen, 1);
        assertRow(list, 1, "John", "3:", "16");
    }

    @Test
    public void highlights() throws Exception {
        DeclareListened screen = start(DeclareListened.class, R.string.highlighted_empty);
        db.setMark("1", app.getResources().getColor(R.color.pserveLingered));
        db.setMark("133", 1);
        // Both verses are marked, so both are listed.
        ListView list = waitForRows(screen, 2);
        assertRow(list, 1, "█ Genesis", "1:", "1");
        assertRow(list, 2, "█ John", "3:", "16");
        // The mark's colour is the block's alone (1 stands for the default mark colour).
        Spanned book = (Spanned) ((TextView) row(list, 2).findViewById(R.id.ver_book)).getText();
        ForegroundColorSpan[] spans = book.getSpans(0, book.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals(app.getResources().getColor(R.color.colorMark), spans[0].getForegroundColor());
        // The span covers only index 0 to 1, the block character, not the book name after it.
        assertEquals(0, book.getSpanStart(spans[0]));
        assertEquals(1, book.getSpanEnd(spans[0]));
        // Every verse here is marked, so the mark action offers to remove it.
        assertEquals(List.of(str(R.string.fav_add), str(R.string.mark_del), str(R.string.whatsapp)),
                titles(list, 2, R.id.fav, R.id.mark, R.id.whats, R.id.listen));
        assertSharing(screen, list, 2, "✝ John 3:16\n\n\"For God so loved");
        row(list, 2).performClick();
        Robo.assertChapter(next(), 43, 3, 16, 21, "John", 0);

        // Adding to favourites from this screen leaves the row in place, since the list holds
        // marked verses.
        choose(list, 2, R.id.fav);
        assertTrue(db.isFavorite("133"));
        assertEquals(str(R.string.fav_ok), snackbar(screen));
        db.setVerseNote(133, "Love");
        choose(list, 2, R.id.note);
        assertEquals("Love", noteEditor().getText().toString());

        // Cleared, the verse leaves the list.
        choose(list, 1, R.id.mark);
        assertEquals(0, mark(1, 1, 1));
        assertEquals(str(R.string.mark_ok_del), snackbar(screen));
        waitForRows(screen, 1);
        assertRow(list, 1, "█ John", "3:", "16");
    }

    @Test
    public void notes() throws Exception {
        NotesActivity screen = start(NotesActivity.class, R.string.notes_empty);
        // Id 81 is Psalms 23:1.
        db.setVerseNote(81, "Shepherd");
        db.setVerseNote(133, "Love");
        ListView list = waitForRows(screen, 2);
        assertRow(list, 1, "Psalms", "23:", "1");
        assertRow(list, 2, "John", "3:", "16");
        assertEquals("Shepherd", ((TextView) row(list, 1).findViewById(R.id.ver_nota)).getText().toString());
        // Each note row must show a date.
        assertFalse(((TextView) row(list, 1).findViewById(R.id.note_date)).getText().toString().isEmpty());
        // A verse with bis = 1 is in italics.
        assertTrue(italic(row(list, 1)));
        assertFalse(italic(row(list, 2)));
        assertEquals(List.of(str(R.string.fav_add), str(R.string.mark), str(R.string.whatsapp)),
                titles(list, 1, R.id.fav, R.id.mark, R.id.whats, R.id.listen));
        assertSharing(screen, list, 1, "✝ Psalms 23:1\n\n\"The LORD is my shepherd");
        row(list, 1).performClick();
        // Psalms has 150 chapters.
        Robo.assertChapter(next(), 19, 23, 1, 150, "Psalms", 0);

        choose(list, 1, R.id.fav);
        assertTrue(db.isFavorite("81"));
        assertEquals(str(R.string.fav_ok), snackbar(screen));
        choose(list, 1, R.id.mark);
        ShadowDialog.getLatestDialog().findViewById(R.id.green).performClick();
        assertEquals(app.getResources().getColor(R.color.vdisobediencePraise), mark(19, 23, 1));
        // Waits for the reload so that the menu offers to clear the new mark.
        waitForRows(screen, 2);
        choose(list, 1, R.id.mark);
        assertEquals(0, mark(19, 23, 1));

        // The editor shows the note; saved empty, the note goes and so does the verse from the list.
        choose(list, 1, R.id.note);
        // The same editor as on the other screens, filled with the saved note.
        EditText note = noteEditor();
        assertEquals("Shepherd", note.getText().toString());
        // Saving the emptied field removes the note.
        note.setText("");
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForRows(screen, 1);
        assertRow(list, 1, "John", "3:", "16");
    }

    // Starts the screen as the home menu does, with nothing to list yet: it says so.
    private <T extends Activity> T start(Class<T> type, int emptyMessage) throws InterruptedException {
        // Built with no intent, the way the home menu starts it.
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        started.add(controller);
        // With nothing stored, the screen must put its empty message in a snackbar.
        assertEquals(str(emptyMessage), snackbar(controller.get()));
        return controller.get();
    }

    // Waits until the list holds rows verses (the header aside), laid out.
    private static ListView waitForRows(Activity screen, int rows) throws InterruptedException {
        ListView list = screen.findViewById(R.id.versiculosList);
        // rows + 1 because the list has one header row; both the adapter count and the laid-out
        // children must match, so each row can be read as a view.
        Robo.waitFor(() -> list.getCount() == rows + 1 && list.getChildCount() == rows + 1);
        assertEquals(rows + 1, list.getChildCount());
        return list;
    }

    private static View row(ListView list, int position) {
        // The header is position 0, so the first verse is 1; subtracting the first visible
        // position gives the child's index.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static void assertRow(ListView list, int position, String book, String chapter, String verse) {
        View row = row(list, position);
        assertEquals(book, ((TextView) row.findViewById(R.id.ver_book)).getText().toString());
        assertEquals(chapter, ((TextView) row.findViewById(R.id.ver_chap)).getText().toString());
        assertEquals(verse, ((TextView) row.findViewById(R.id.ver_num)).getText().toString());
    }

    private static boolean italic(View row) {
        Typeface face = ((TextView) row.findViewById(R.id.ver_texto)).getTypeface();
        // A null typeface counts as not italic.
        return face != null && (face.getStyle() & Typeface.ITALIC) != 0;
    }

    // Copy, share and WhatsApp all hand on the same text, which starts with the verse's reference.
    private void assertSharing(Activity screen, ListView list, int position, String start) throws InterruptedException {
        choose(list, position, R.id.copy);
        String copied = ((ClipboardManager) app.getSystemService(Application.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.startsWith(start));
        // The shared text must end with the app's store link.
        assertTrue(copied.endsWith("details?id=" + app.getPackageName()));
        assertEquals(str(R.string.copy_ok), snackbar(screen));
        choose(list, position, R.id.share);
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Share goes through a chooser, whose EXTRA_INTENT must carry the same text.
        assertEquals(copied, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        choose(list, position, R.id.whats);
        Intent whats = next();
        // The WhatsApp intent is sent straight to that package, with no chooser.
        assertEquals("com.whatsapp", whats.getPackage());
        assertEquals(copied, whats.getStringExtra(Intent.EXTRA_TEXT));
    }

    // Long-presses the row: its context menu opens as a dialog listing the visible items.
    private static AlertDialog contextMenu(ListView list, int position) {
        // Only true if a context menu was built for the row.
        assertTrue(list.showContextMenuForChild(row(list, position)));
        Robo.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    // The titles of those of the items that the row's context menu shows.
    private static List<String> titles(ListView list, int position, int... itemIds) {
        AlertDialog menu = contextMenu(list, position);
        ListAdapter items = menu.getListView().getAdapter();
        // The outer loop over itemIds keeps the titles in the order asked; ids with no shown item
        // add nothing, so the list can be shorter than itemIds.
        List<String> titles = new ArrayList<>();
        for (int id : itemIds)
            for (int i = 0; i < items.getCount(); i++)
                if (((MenuItem) items.getItem(i)).getItemId() == id) titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
        // Dismissed so that the next menu opened becomes the latest dialog.
        menu.dismiss();
        return titles;
    }

    private static void choose(ListView list, int position, int itemId) {
        AlertDialog menu = contextMenu(list, position);
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getItemId() == itemId) {
                // Clicks the item as a user would, running the screen's context-item handling,
                // then lets the result settle.
                shadowOf(menu).clickOnItem(i);
                Robo.idle();
                return;
            }
        }
        // Reached only when the menu does not show that item.
        fail("No context menu item " + itemId);
    }

    private static String snackbar(Activity screen) throws InterruptedException {
        View decor = screen.getWindow().getDecorView();
        // The snackbar view appears asynchronously, so this waits for it; the assert below catches
        // a timeout.
        Robo.waitFor(() -> decor.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        TextView text = decor.findViewById(com.google.android.material.R.id.snackbar_text);
        assertNotNull(text);
        return text.getText().toString();
    }

    // The field of the note editor, the latest dialog.
    private static EditText noteEditor() {
        Dialog editor = ShadowDialog.getLatestDialog();
        assertTrue(editor.isShowing());
        // A depth-first search of the dialog's views, returning the first EditText found.
        EditText field = editText(editor.getWindow().getDecorView());
        assertNotNull(field);
        return field;
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        // Stops at once for a view that is not a ViewGroup.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private Intent next() {
        // Read from the application's shadow, which records activities started by any screen.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    private String str(int id) {
        return app.getString(id);
    }

    private int mark(int book, int chapter, int verse) {
        // Verse n is expected at row n - 1 of the chapter's cursor; try-with-resources closes the
        // cursor.
        try (Cursor cursor = db.getVerses(book, chapter)) {
            assertTrue(cursor.moveToPosition(verse - 1));
            return cursor.getInt(cursor.getColumnIndexOrThrow("mark"));
        }
    }
}
