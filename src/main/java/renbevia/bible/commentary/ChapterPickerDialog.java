/*
 * Builds a grid of one book's chapter numbers, used both inside a dialog by show and as a whole
 * screen by ChaptersActivity, which passes a null dialog. The grid marks the chapter stored under
 * "last" plus the book name. A tap writes the tapped chapter back under that key before AppUtils
 * opens it, so the next grid built marks it.
 */
package renbevia.bible.commentary;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;

/**
 * The chapters of a book as a grid in a dialog over the reader. A tap opens that chapter.
 */
public class ChapterPickerDialog {

    /**
     * The host is used to inflate the grid, read preferences and start the reader, and it serves
     * every show call.
     */
    private final Activity activity;

    public ChapterPickerDialog(Activity activity) {
        this.activity = activity;
    }

    public void show(int bookId, int chapterCount, String bookName) {
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(bookName).create();
        // The view is set after create because the grid's click listener needs the dialog in order
        // to dismiss it.
        dialog.setView(chapterGrid(activity, bookId, chapterCount, bookName, dialog));
        dialog.show();
    }

    /**
     * A grid of the numbers 1 to chapterCount, the last chapter read ("last" + bookName in
     * BiblePreferences) checked. A tap stores the chapter as the last one read, as
     * BabylonDestroyed.navigateChapter does, and opens it; the dialog, if any, is dismissed.
     */
    static GridView chapterGrid(final Activity activity, final int bookId, final int chapterCount,
                                final String bookName, final DialogInterface dialog) {
        String[] numbers = new String[chapterCount];
        for (int i = 0; i < chapterCount; i++) {
            // Labels are 1-based: with chapterCount 3 the cells read 1, 2 and 3 at positions 0 to
            // 2.
            numbers[i] = String.valueOf(i + 1);
        }
        GridView grid = (GridView) activity.getLayoutInflater().inflate(R.layout.chapter_grid, null);
        grid.setAdapter(new ArrayAdapter<>(activity, R.layout.chapter_cell, numbers));
        int last = Integer.parseInt(AppUtils.INSTANCE.getPreferences(activity).getString("last" + bookName, "0"));
        // A stored 0, which is also the default when nothing is stored, or a value above
        // chapterCount marks nothing. A stored 5 checks position 4 and scrolls to it.
        if (last > 0 && last <= chapterCount) {
            grid.setItemChecked(last - 1, true);
            grid.setSelection(last - 1);
        }
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                int chapter = position + 1;
                AppUtils.INSTANCE.getPreferences(activity).edit().putString("last" + bookName, String.valueOf(chapter)).apply();
                // Verse 0 and daily 0 go in the slots where FontSettingsDialog passes its own
                // verse and daily values.
                AppUtils.INSTANCE.openChapter(activity, bookName, chapter, bookId, 0, chapterCount, 0);
            }
        });
        return grid;
    }
}
