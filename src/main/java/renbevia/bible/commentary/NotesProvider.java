/*
 * Answers read queries only, mapping each URI path to one SQL query on BibleDatabase. Insert,
 * update and delete return null or 0 and change nothing. Each cursor is tied to its request URI,
 * so a notifyChange on that URI tells observers to reload.
 */
package renbevia.bible.commentary;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * The one content provider: the book lists (BibleContract), a chapter and the highlighted verses
 * (VersesTable), the favourites (FavoritesTable) and the verses with a note (CONTENT_URI:
 * the list columns and bis, notas, date). Lists reload when BibleDatabase notifies their URI.
 */
public class NotesProvider extends ContentProvider {
    public static final Uri CONTENT_URI = Uri.parse("content://" + BibleContract.AUTHORITY + "/notes");
    /**
     * A shared column list lets the highlight, favourite and note lists bind with the same row
     * layout. The notes query appends three more columns.
     */
    private static final String LIST_COLUMNS = "SELECT _id, texto, numero, capitulo, libro, mark";
    private BibleDatabase database;

    @Override
    public boolean onCreate() {
        database = new BibleDatabase(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = database.open().getReadableDatabase();
        // A book id from resources splits the lists: /books/old takes the ids up to this value and
        // /books/new the ids above it.
        String lastOldBook = getContext().getString(R.string.last_nt_book);
        Cursor cursor;
        // Matching is on the exact path, so any extra segment falls through to the default case.
        switch (uri.getPath()) {
            case "/books/all":
                cursor = db.rawQuery("SELECT _id, nombre FROM books ORDER BY _id", null);
                break;
            case "/books/old":
                cursor = db.rawQuery("SELECT _id, nombre FROM books WHERE _id <= ? ORDER BY _id", new String[]{lastOldBook});
                break;
            case "/books/new":
                cursor = db.rawQuery("SELECT _id, nombre FROM books WHERE _id > ? ORDER BY _id", new String[]{lastOldBook});
                break;
            case "/verses":
                // A chapter comes as selection = the chapter number and sortOrder = the book id.
                if (selection != null) {
                    // Both arguments are parsed as ints. For book 1, chapter 3 the caller passes
                    // selection "3" and sortOrder "1".
                    cursor = database.getVerses(Integer.parseInt(sortOrder), Integer.parseInt(selection));
                } else {
                    cursor = db.rawQuery(LIST_COLUMNS + " FROM verses WHERE mark != 0 ORDER BY _id", null);
                }
                break;
            case "/favorites":
                cursor = db.rawQuery(LIST_COLUMNS + " FROM verses WHERE fav = 1 ORDER BY _id", null);
                break;
            case "/notes":
                cursor = db.rawQuery(LIST_COLUMNS + ", bis, notas, date FROM verses WHERE notas IS NOT NULL ORDER BY _id", null);
                break;
            default:
                // Any path not listed throws, so a mistyped URI from a caller fails at once.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
