/*
 * Holds the content Uris the books grid queries. All three share AUTHORITY, which must equal the
 * authority NotesProvider is registered under, or the resolver cannot reach it.
 */
package renbevia.bible.commentary;

import android.net.Uri;

/**
 * The book lists NotesProvider serves to the books grid, each with _id and nombre: every book,
 * the Old Testament (up to R.string.last_nt_book) and the New Testament.
 */
public class BibleContract {
    public static final String AUTHORITY = "renbevia.bible.commentary.provider";
    public static final Uri ALL_BOOKS_URI = Uri.parse("content://" + AUTHORITY + "/books/all");
    public static final Uri OLD_BOOKS_URI = Uri.parse("content://" + AUTHORITY + "/books/old");
    public static final Uri NEW_BOOKS_URI = Uri.parse("content://" + AUTHORITY + "/books/new");
}
