/*
 * Holds only the URI on which NotesProvider answers the favourites query, the verses with fav = 1.
 */
package renbevia.bible.commentary;

import android.net.Uri;

/**
 * The favourite verses NotesProvider serves: _id, texto, numero, capitulo, libro, mark.
 */
public class FavoritesTable {
    public static final Uri CONTENT_URI = Uri.parse("content://" + BibleContract.AUTHORITY + "/favorites");
}
