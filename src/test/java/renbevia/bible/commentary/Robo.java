/*
 * Helpers shared by the Robolectric tests: idle drains the main looper, waitFor repeats that while
 * polling a condition, and assertChapter checks the intent that opens a chapter in the reader.
 */
package renbevia.bible.commentary;

import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: loaders and ad answers run on other threads or are posted to the main looper.
 */
final class Robo {

    private Robo() {
    }

    // Runs what is due on the main looper.
    static void idle() {
        // Runs only tasks that are already due; the looper clock is not moved forward, so delayed
        // posts stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Lets background work (a CursorLoader's query) finish and its results reach the main thread, for up to 5 s.
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At 10 ms a pass, 500 passes cap the wait near 5 s. A timeout ends quietly and leaves the
        // caller's own assertion to fail.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        // One last drain, also run when done was true from the start, delivers what the final pass
        // let through.
        idle();
    }

    // The intent opens the reader (AppUtils.openChapter) at that verse.
    static void assertChapter(Intent intent, int book, int chapter, int verse, int chapters, String name, int daily) {
        // Missing int extras read as 0 and Daily as -1, so an expected Daily of 0 fails when that
        // extra is absent.
        assertEquals(BabylonDestroyed.class.getName(), intent.getComponent().getClassName());
        assertEquals(book, intent.getIntExtra("Book", 0));
        assertEquals(chapter, intent.getIntExtra("Chap", 0));
        assertEquals(verse, intent.getIntExtra("Ver", 0));
        assertEquals(chapters, intent.getIntExtra("ChapQuant", 0));
        assertEquals(name, intent.getStringExtra("BookName"));
        assertEquals(daily, intent.getIntExtra("Daily", -1));
    }
}
