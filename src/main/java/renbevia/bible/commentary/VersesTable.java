/*
 * Only the URI constant. NotesProvider uses the presence of a selection to choose which of its two
 * verse queries answers a query on it.
 */
package renbevia.bible.commentary;

import android.net.Uri;

/**
 * The verses NotesProvider serves. With a selection (the chapter number, the sort order being the
 * book id) it is that chapter: _id, numero, texto, mark, bis. Without one it is the highlighted
 * verses: _id, texto, numero, capitulo, libro, mark.
 */
public class VersesTable {
    public static final Uri CONTENT_URI = Uri.parse("content://" + BibleContract.AUTHORITY + "/verses");
}
