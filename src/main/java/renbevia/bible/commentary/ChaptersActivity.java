/*
 * Shows one book's chapter grid as a full screen, reading the book id and name from the starting
 * intent. The chapter count is read once in onCreate, while the grid is rebuilt in each onResume.
 */
package renbevia.bible.commentary;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

/**
 * The chapters of the book tapped on the home screen (extras Book and BookName).
 */
public class ChaptersActivity extends BaseActivity {

    private int bookId;
    private int chapterCount;
    private String bookName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.INSTANCE.setupWindow(this, getWindow());
        // Missing extras give book id 0 and a null name. The name is also the suffix of the
        // preference key the grid reads.
        bookId = getIntent().getIntExtra("Book", 0);
        bookName = getIntent().getStringExtra("BookName");
        setTitle(bookName);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        BibleDatabase bibleDb = new BibleDatabase(this);
        // The database is opened only to get the count and is closed straight after, so no
        // connection stays open while the screen shows.
        bibleDb.open();
        chapterCount = bibleDb.getChapterCount(bookId);
        bibleDb.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Built on every resume, so the mark follows the chapters read since.
        setContentView(ChapterPickerDialog.chapterGrid(this, bookId, chapterCount, bookName, null));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
