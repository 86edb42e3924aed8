/*
 * Passes every argument straight to SimpleCursorAdapter, which binds column from[i] to the view
 * with id to[i] in each row.
 */
package renbevia.bible.commentary;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

/**
 * The list adapter the screens subclass: binds the cursor columns to the row views.
 */
public class VerseCursorAdapter extends SimpleCursorAdapter {
    public VerseCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }
}
