/*
 * Offers a fixed list of sizes in a single-choice dialog, with the stored size preselected.
 * Picking a size saves it, reopens the reader at the given book, chapter and verse, and finishes
 * the current activity.
 */
package renbevia.bible.commentary;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * Chooses the text size of the reader, stored as fontSize in BiblePreferences (0 keeps the
 * layout's sizes). The reader then reopens at the same place with the new size.
 */
public class FontSettingsDialog {

    /**
     * Index 0 is the default entry and the others are shown as their numbers. Index and stored
     * value line up, so a tap at index 3 stores 18.
     */
    private static final int[] SIZES = {0, 14, 16, 18, 20, 22, 24, 28};

    private final Activity activity;

    public FontSettingsDialog(Activity activity) {
        this.activity = activity;
    }

    public void show(final int verse, final int bookId, final int chapter, final int chapterCount,
                     final String bookName, final int daily) {
        int fontSize = AppUtils.INSTANCE.getPreferences(activity).getInt("fontSize", 0);
        String[] labels = new String[SIZES.length];
        // Stays at -1, which preselects nothing, when the stored size is not in SIZES.
        int checked = -1;
        for (int i = 0; i < SIZES.length; i++) {
            labels[i] = i == 0 ? activity.getString(R.string.font_default) : String.valueOf(SIZES[i]);
            if (SIZES[i] == fontSize) {
                checked = i;
            }
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.text_size)
                .setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        AppUtils.INSTANCE.getPreferences(activity).edit().putInt("fontSize", SIZES[which]).apply();
                        // The reader reads fontSize in onCreate, so it is replaced by a new one.
                        AppUtils.INSTANCE.openChapter(activity, bookName, chapter, bookId, verse, chapterCount, daily);
                        // Finishing after the new reader starts means the reader with the old size
                        // does not stay behind it.
                        activity.finish();
                    }
                })
                .show();
    }
}
