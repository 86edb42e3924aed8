/*
 * Robolectric tests for the chapter reader, BabylonDestroyed, plus the static helpers
 * ReaderActionsTest reuses. Readers are opened through start or open, which record the controller
 * for teardown and wait through loaded until the chapter is listed. The list has one entry before
 * the verses, so verse n sits at position n and a full Genesis 1 counts 1 + 31. Settings the
 * reader keeps are checked in the preferences from AppUtils, and moves to other chapters are
 * checked as the intents the reader starts, not by following them.
 */
package renbevia.bible.commentary;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chapter reader (BabylonDestroyed): rows, toggles, moving on, chapter picker, text size, search, speech.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderTest.SpeechShadow.class)
public class ReaderTest {

    /**
     * The application the readers run in; its preferences are the ones the reader reads and
     * writes.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller opened by start, so closeReaders can shut all of them down, however many a
     * test opens.
     */
    private final List<ActivityController<BabylonDestroyed>> readers = new ArrayList<>();

    @After
    public void closeReaders() {
        for (ActivityController<BabylonDestroyed> reader : readers) reader.pause().stop().destroy();
    }

    @Test
    public void chapterShowsVersesWithHeadingsCommentariesAndFootnotes() throws Exception {
        BabylonDestroyed reader = open(chapter("Genesis", 1, 1, 50));
        // Genesis 1's 31 verses plus the leading entry.
        assertEquals(1 + 31, list(reader).getCount());
        View first = row(reader, 1);
        assertEquals("The Creation", text(first, R.id.ver_head));
        assertEquals("In the beginning: the Bible opens with God as the maker of all that is.", text(first, R.id.ver_com));
        // Verse 1 has a heading and a commentary but no footnote, so its footnote view is hidden;
        // verse 4 is the reverse.
        assertEquals(View.GONE, first.findViewById(R.id.ver_nota).getVisibility());
        View fourth = row(reader, 4);
        assertEquals(View.GONE, fourth.findViewById(R.id.ver_head).getVisibility());
        assertEquals(View.GONE, fourth.findViewById(R.id.ver_com).getVisibility());
        assertEquals("Heb. between the light and between the darkness", text(fourth, R.id.ver_nota));

        // A tap on the link in John 3:16's commentary opens it.
        BabylonDestroyed john = open(chapter("John", 3, 43, 21));
        View verse16 = row(john, 16);
        // Measuring and laying the row out at an exact 1000 px width gives the commentary a Layout
        // to turn a text offset into screen coordinates.
        verse16.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        verse16.layout(0, 0, 1000, verse16.getMeasuredHeight());
        TextView comment = verse16.findViewById(R.id.ver_com);
        assertTrue(comment.getMovementMethod() instanceof CommentLinkMovement);
        Spanned html = (Spanned) comment.getText();
        // Two characters past the start of the first link, so the tap lands inside it rather than
        // on its edge.
        int at = html.getSpanStart(html.getSpans(0, html.length(), URLSpan.class)[0]) + 2;
        Layout lines = comment.getLayout();
        // x is the offset's horizontal position plus the left padding; y is its line's top plus
        // the top padding and one pixel, just inside the line.
        tap(comment, lines.getPrimaryHorizontal(at) + comment.getTotalPaddingLeft(),
                lines.getLineTop(lines.getLineForOffset(at)) + comment.getTotalPaddingTop() + 1);
        Intent link = shadowOf(john).getNextStartedActivity();
        // Action and data are joined so a single assertion shows both if either is wrong.
        assertEquals(Intent.ACTION_VIEW + " https://en.wikipedia.org/wiki/John_3:16", link.getAction() + " " + link.getDataString());
    }

    @Test
    public void togglesStoreTheirFlagAndTheRowsFollow() throws Exception {
        // Kept as a controller because each toggle recreates the activity, and controller.get()
        // returns whichever instance is current.
        ActivityController<BabylonDestroyed> controller = start(chapter("Genesis", 1, 1, 50));
        controller.get().findViewById(R.id.comments).performClick();
        controller.get().findViewById(R.id.notes).performClick();
        controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.numbers));
        BabylonDestroyed reader = loaded(controller);
        // The default given is true, so false proves each toggle stored its flag.
        assertFalse(prefs().getBoolean("showComments", true));
        assertFalse(prefs().getBoolean("showNotes", true));
        assertFalse(prefs().getBoolean("showNumbers", true));
        assertEquals(View.GONE, row(reader, 1).findViewById(R.id.ver_com).getVisibility());
        assertEquals(View.GONE, row(reader, 4).findViewById(R.id.ver_nota).getVisibility());
        // Hidden numbers are INVISIBLE, not GONE, and keep their text.
        assertEquals(View.INVISIBLE, row(reader, 4).findViewById(R.id.ver_numero).getVisibility());
        // Hidden, the number still names the verse that the verse menu and the sheet share.
        assertEquals("4", text(row(reader, 4), R.id.ver_numero));

        // The comen and note menu items flip the same flags back; each recreates the reader, so it
        // is fetched again after every toggle.
        reader.onOptionsItemSelected(new RoboMenuItem(R.id.comen));
        reader = loaded(controller);
        reader.onOptionsItemSelected(new RoboMenuItem(R.id.note));
        reader = loaded(controller);
        reader.findViewById(R.id.numbers).performClick();
        reader = loaded(controller);
        assertEquals(View.VISIBLE, row(reader, 1).findViewById(R.id.ver_com).getVisibility());
        assertEquals(View.VISIBLE, row(reader, 4).findViewById(R.id.ver_nota).getVisibility());
        assertEquals("4", text(row(reader, 4), R.id.ver_numero));
    }

    @Test
    public void nextAndPreviousChapterAlsoAcrossBooks() throws Exception {
        BabylonDestroyed genesis2 = open(chapter("Genesis", 2, 1, 50));
        genesis2.findViewById(R.id.next).performClick();
        assertChapter(shadowOf(genesis2).getNextStartedActivity(), 1, 3, 50, "Genesis");
        // A swipe from right to left opens the next chapter, as the next button does; left to
        // right opens the previous one.
        swipe(list(genesis2), 600, 100);
        assertChapter(shadowOf(genesis2).getNextStartedActivity(), 1, 3, 50, "Genesis");
        swipe(list(genesis2), 100, 600);
        assertChapter(shadowOf(genesis2).getNextStartedActivity(), 1, 1, 50, "Genesis");

        // With a book total set, moves cross from the last chapter of one book to the next book.
        prefs().edit().putInt("bookTotal", 66).apply();
        // Malachi is book 39 with 4 chapters; from its chapter 4 the next move gives Matthew, book
        // 40, chapter 1 of 28.
        BabylonDestroyed malachi = open(chapter("Malachi", 4, 39, 4));
        swipe(list(malachi), 600, 100);
        Intent matthew = shadowOf(malachi).getNextStartedActivity();
        assertChapter(matthew, 40, 1, 28, "Matthew");
        // Opening the next book also stores its chapter under "last" plus the book name, as a
        // string.
        assertEquals("1", prefs().getString("lastMatthew", null));
        BabylonDestroyed matthew1 = open(matthew);
        assertEquals("The Genealogy of Jesus Christ", text(row(matthew1, 1), R.id.ver_head));
        matthew1.findViewById(R.id.prev).performClick();
        // Going back from Matthew 1 lands on Malachi's last chapter, 4 of 4.
        assertChapter(shadowOf(matthew1).getNextStartedActivity(), 39, 4, 4, "Malachi");
    }

    @Test
    public void chapterPickerOpensTheChosenChapter() throws Exception {
        BabylonDestroyed reader = open(chapter("Genesis", 1, 1, 50));
        reader.findViewById(R.id.toolbar_title).performClick();
        GridView grid = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridView.class);
        assertEquals(50, grid.getCount());
        // Grid position 2 is chapter 3, since positions start at 0; that choice is also stored as
        // lastGenesis "3".
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
        assertChapter(shadowOf(reader).getNextStartedActivity(), 1, 3, 50, "Genesis");
        assertEquals("3", prefs().getString("lastGenesis", null));

        reader.onOptionsItemSelected(new RoboMenuItem(R.id.chapters));
        grid = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridView.class);
        // The picker opened again checks position 2, chapter 3, though this reader still shows
        // chapter 1.
        assertEquals(2, grid.getCheckedItemPosition());
    }

    @Test
    public void textSizeIsStoredAndTheReaderReopensAtTheSamePlace() throws Exception {
        // Opens Genesis 1 with verse 5 to scroll to and the daily flag at 0.
        BabylonDestroyed reader = open(AppUtils.INSTANCE.chapterIntent(app, "Genesis", 1, 1, 5, 50, 0));
        reader.findViewById(R.id.text).performClick();
        chooseItem(3);
        assertEquals(18, prefs().getInt("fontSize", 0));
        // Choosing a size finishes the reader and starts it again with the same chapter and the
        // Ver extra still 5.
        assertTrue(reader.isFinishing());
        Intent again = shadowOf(reader).getNextStartedActivity();
        assertChapter(again, 1, 1, 50, "Genesis");
        assertEquals(5, again.getIntExtra("Ver", 0));
        BabylonDestroyed reopened = open(again);
        Robo.idle();
        // The reopened list starts at position 5, which is verse 5.
        assertEquals(5, list(reopened).getFirstVisiblePosition());
        View first = row(reopened, 1);
        assertEquals(18f, ((TextView) first.findViewById(R.id.ver_texto)).getTextSize(), 0.1);
        // Item 3 gives 18 for the verse text and 21 for the heading, 3 larger.
        assertEquals(21f, ((TextView) first.findViewById(R.id.ver_head)).getTextSize(), 0.1);

        reopened.onOptionsItemSelected(new RoboMenuItem(R.id.text_size));
        chooseItem(0);
        // The fallback is -1, so reading 0 shows item 0 stored the value 0.
        assertEquals(0, prefs().getInt("fontSize", -1));
    }

    @Test
    public void searchInTheChapter() throws Exception {
        BabylonDestroyed reader = open(chapter("Genesis", 1, 1, 50));
        // Calls the search listener directly; the list is filtered later, so the test polls for
        // the count.
        reader.onQueryTextChange("evening");
        // Six verses of Genesis 1 contain "evening", plus the leading entry.
        Robo.waitFor(() -> list(reader).getCount() == 1 + 6);
        assertEquals(1 + 6, list(reader).getCount());
        for (int i = 1; i <= 6; i++) assertTrue(text(row(reader, i), R.id.ver_texto).contains("evening"));
        // "e" matches all 31 verses, so the whole chapter returns.
        reader.onQueryTextChange("e");
        Robo.waitFor(() -> list(reader).getCount() == 1 + 31);
        assertEquals(1 + 31, list(reader).getCount());
    }

    @Test
    public void readsAVerseAndTheChapterAloud() throws Exception {
        BabylonDestroyed reader = open(chapter("Genesis", 1, 1, 50));
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The shadow never calls onInit itself, so the test reports a successful start by hand.
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        contextItem(reader, R.id.listen, 3);
        // One verse is spoken as two texts: the book, chapter and verse, then the verse itself.
        assertEquals(List.of("Genesis 1 3", "And God said, Let there be light: and there was light."), speech.getSpokenTextList());

        reader.findViewById(R.id.sound).performClick();
        List<String> spoken = speech.getSpokenTextList();
        // Reading the chapter adds its title and 31 verses after the two earlier texts: 2 + 1 + 31
        // = 34.
        assertEquals(2 + 1 + 31, spoken.size());
        assertEquals("Genesis 1", spoken.get(2));
        assertEquals("In the beginning God created the heaven and the earth.", spoken.get(3));
        reader.onOptionsItemSelected(new RoboMenuItem(R.id.listen));
        // The listen menu item reads the chapter once more: 2 + 2 * 32 = 66.
        assertEquals(2 + 2 * 32, speech.getSpokenTextList().size());

        // Nothing is spoken while a search is open.
        reader.onQueryTextChange("light");
        reader.findViewById(R.id.sound).performClick();
        assertEquals(2 + 2 * 32, speech.getSpokenTextList().size());
    }

    @Test
    public void rowsShowTheirMarkColourItalicsAndTheDailyVerse() throws Exception {
        BibleDatabase database = new BibleDatabase(app).open();
        // A mark of 1 is drawn with R.color.colorMark, while any other stored value is drawn as
        // that colour itself.
        database.setMark("2", 1);
        database.setMark("3", 0xFF336699);
        database.close();
        // Opens at verse 5 with the daily flag set to 1.
        BabylonDestroyed reader = open(AppUtils.INSTANCE.chapterIntent(app, "Genesis", 1, 1, 5, 50, 1));
        assertEquals(reader.getColor(R.color.colorMark), background(row(reader, 2)));
        assertEquals(0xFF336699, background(row(reader, 3)));
        assertEquals(reader.getColor(R.color.colorWhite), background(row(reader, 4)));
        // The daily verse, 5, gets colorPrimary; unmarked verse 4 stays white.
        assertEquals(reader.getColor(R.color.colorPrimary), background(row(reader, 5)));
        assertTrue(italic(row(reader, 1)));
        assertFalse(italic(row(reader, 2)));
        // Opening a chapter stores its number under the book's name and the book's id under
        // lastBook.
        assertEquals("1", prefs().getString("lastGenesis", null));
        assertEquals(1, prefs().getInt("lastBook", 0));
    }

    @Test
    public void movesStopAtTheEndsAndADailyEntryClosesItselfWhenMovingOn() throws Exception {
        BabylonDestroyed genesis1 = open(chapter("Genesis", 1, 1, 50));
        genesis1.findViewById(R.id.prev).performClick();
        // At Genesis 1 the previous move starts nothing.
        assertNull(shadowOf(genesis1).getNextStartedActivity());
        // With bookTotal unset (0), the last chapter of a book goes nowhere.
        BabylonDestroyed malachi = open(chapter("Malachi", 4, 39, 4));
        malachi.findViewById(R.id.next).performClick();
        assertNull(shadowOf(malachi).getNextStartedActivity());
        // The reader also stays open when it goes nowhere.
        assertFalse(malachi.isFinishing());

        // Psalms, book 19 of 150 chapters, at chapter 23, verse 1, opened as the daily entry.
        BabylonDestroyed daily = open(AppUtils.INSTANCE.chapterIntent(app, "Psalms", 23, 19, 1, 150, 1));
        daily.findViewById(R.id.next).performClick();
        assertChapter(shadowOf(daily).getNextStartedActivity(), 19, 24, 150, "Psalms");
        // Unlike the Malachi reader, a daily entry finishes itself once it moves on.
        assertTrue(daily.isFinishing());
    }

    // An engine refuses a null text with ERROR; the stock shadow throws instead.
    @Implements(TextToSpeech.class)
    public static class SpeechShadow extends ShadowTextToSpeech {
        @Implementation
        protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
            // Returns ERROR for a null text without recording it; any other text goes to the stock
            // shadow, which records it.
            return text == null ? TextToSpeech.ERROR : super.speak(text, queueMode, params, utteranceId);
        }
    }

    // The intent as AppUtils.openChapter builds it: no verse to scroll to, not from the daily verse.
    static Intent chapter(String bookName, int chapter, int bookId, int chapters) {
        // Verse 0 and daily flag 0 are the last two arguments.
        return AppUtils.INSTANCE.chapterIntent(RuntimeEnvironment.getApplication(), bookName, chapter, bookId, 0, chapters, 0);
    }

    private ActivityController<BabylonDestroyed> start(Intent intent) throws InterruptedException {
        // setup takes the reader to resumed before it is recorded for teardown and waited on.
        ActivityController<BabylonDestroyed> controller = Robolectric.buildActivity(BabylonDestroyed.class, intent).setup();
        readers.add(controller);
        loaded(controller);
        return controller;
    }

    private BabylonDestroyed open(Intent intent) throws InterruptedException {
        return start(intent).get();
    }

    // The reader once its chapter is listed (after a toggle, the recreated one).
    static BabylonDestroyed loaded(ActivityController<BabylonDestroyed> controller) throws InterruptedException {
        // The lambda calls controller.get() on every poll, so after a recreation it watches the
        // new reader; a count above 1 means at least one verse is listed.
        Robo.waitFor(() -> list(controller.get()).getCount() > 1);
        return controller.get();
    }

    static ListView list(BabylonDestroyed reader) {
        return reader.findViewById(android.R.id.list);
    }

    static View row(BabylonDestroyed reader, int position) {
        // A null convertView makes the adapter build a new row from its current data, rather than
        // returning the row on screen.
        return list(reader).getAdapter().getView(position, null, list(reader));
    }

    static int background(View row) {
        // Holds only for rows whose background is a plain ColorDrawable, which the colour checks
        // rely on.
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    private static boolean italic(View row) {
        TextView text = row.findViewById(R.id.ver_texto);
        // Italic either by the typeface's style or by a faked skew on the paint; && binds tighter
        // than ||.
        return text.getTypeface() != null && (text.getTypeface().getStyle() & Typeface.ITALIC) != 0 || text.getPaint().getTextSkewX() != 0;
    }

    static String text(View row, int id) {
        return String.valueOf(((TextView) row.findViewById(id)).getText());
    }

    private SharedPreferences prefs() {
        return AppUtils.INSTANCE.getPreferences(app);
    }

    static void contextItem(BabylonDestroyed reader, int itemId, int position) {
        // The position also serves as the id; the reader takes the verse from this info.
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row(reader, position), position, position);
        // A plain RoboMenuItem carries no menu info, so this subclass returns the info built
        // above.
        reader.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
    }

    private static void assertChapter(Intent intent, int book, int chapter, int chapters, String name) {
        assertEquals(BabylonDestroyed.class.getName(), intent.getComponent().getClassName());
        // The int extras default to 0 and the name to null, so a missing extra fails.
        assertEquals(book, intent.getIntExtra("Book", 0));
        assertEquals(chapter, intent.getIntExtra("Chap", 0));
        assertEquals(chapters, intent.getIntExtra("ChapQuant", 0));
        assertEquals(name, intent.getStringExtra("BookName"));
    }

    private static void chooseItem(int position) {
        // The newest dialog must be an AlertDialog showing a list.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
    }

    private static void tap(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        // Down and up share one down time and come 10 ms apart, a short tap at one point.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    // A fling from one x to the other.
    private static void swipe(View view, float fromX, float toX) {
        long down = SystemClock.uptimeMillis();
        // Down, a move halfway and up, 20 ms apart at a fixed y of 300, so the motion is quick and
        // purely horizontal.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, toX, 300, 0));
    }

    static <T extends View> T find(View root, Class<T> type) {
        // Depth-first and pre-order: the root is checked before its children, the first match
        // wins, and null means no view of that type.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
