/*
 * Shows a dialog with a single text field holding a verse's note and writes the field back to
 * BibleDatabase when OK is pressed.
 */
package renbevia.bible.commentary;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

/**
 * Edits the user's note of a verse. Built before the activity's onCreate, so the constructor
 * only keeps the activity.
 */
public class NoteEditor {

    private final Activity activity;

    public NoteEditor(Activity activity) {
        this.activity = activity;
    }

    // Opens the editor for the verse _id, filled with its note. Saving an empty note removes it.
    public void show(final int verseId) {
        // Each dialog gets one connection. It is opened here, used by the OK handler and closed by
        // the dismiss listener, which runs for OK, Cancel and back alike.
        final BibleDatabase bibleDb = new BibleDatabase(activity);
        bibleDb.open();
        final EditText input = new EditText(activity);
        input.setText(bibleDb.getVerseNote(verseId));
        new AlertDialog.Builder(activity)
                .setTitle(R.string.note)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This runs before the dismiss listener closes the connection, because the
                        // dialog dismisses itself only after the button handler returns.
                        bibleDb.setVerseNote(verseId, input.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        bibleDb.close();
                    }
                })
                .show();
    }
}
