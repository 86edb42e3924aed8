/*
 * Wraps one SQLiteDatabase that open() stores in db. Every query uses that field, so open() must
 * run first, and the caller closes the helper afterwards. Single values come back through
 * firstValue, and lists as raw Cursors the caller must close. Every write goes through
 * updateVerse, which afterwards notifies the verse, favourite and note Uris so that open lists
 * reload. Random and daily verses are both chosen by an offset into the verses ordered by _id.
 */
package renbevia.bible.commentary;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

/**
 * The Bible database: the books, the verses with the user's marks, favourites and notes, and the
 * headings, commentaries and footnotes. It is created from assets/bible.sql on first use.
 */
public class BibleDatabase extends SQLiteOpenHelper {
    /**
     * A shared base, so getVerses and searchVerses return the same columns; callers append
     * conditions and ORDER BY after it.
     */
    private static final String CHAPTER_QUERY = "SELECT _id, numero, texto, mark, bis FROM verses WHERE libro = ? AND capitulo = ?";
    /**
     * Needed for the asset in onCreate and for the ContentResolver in notifyLists.
     */
    private final Context context;
    /**
     * Null until open() runs, so every query before that throws NullPointerException.
     */
    private SQLiteDatabase db;

    public BibleDatabase(Context context) {
        // Version 1: onCreate runs only when bible.db does not exist yet.
        super(context, "bible.db", null, 1);
        this.context = context;
    }

    // Runs the script a statement at a time; a statement ends with a line that ends in ";".
    @Override
    public void onCreate(SQLiteDatabase database) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("bible.sql"), "UTF-8"));
            StringBuilder statement = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Only whole lines starting with "--" are skipped; a comment after code on the
                // same line stays in the statement.
                if (line.startsWith("--")) {
                    continue;
                }
                statement.append(line).append('\n');
                // Lines are gathered until one ends with ";", so a CREATE TABLE over several lines
                // runs as one statement; a space after the ";" keeps the statement open.
                if (line.endsWith(";")) {
                    database.execSQL(statement.toString());
                    statement.setLength(0);
                }
            }
            reader.close();
        } catch (IOException e) {
            // onCreate runs inside the helper's transaction, so throwing rolls back the half-built
            // tables, and the next getWritableDatabase tries the script again.
            throw new RuntimeException(e);
        }
    }

    // There is only the first version.
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    public BibleDatabase open() {
        // The first call creates the database from the script; later calls return the helper's
        // cached connection.
        db = getWritableDatabase();
        return this;
    }

    // The first column of the first row, or null when there is none.
    private String firstValue(String sql, String... args) {
        Cursor cursor = db.rawQuery(sql, args);
        // An empty result gives null, which getChapterCount and getBookIndex pass to
        // Integer.parseInt, so an unknown book id throws NumberFormatException there.
        String value = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return value;
    }

    // Tells the open lists (highlights, favourites, notes and the chapter) to reload.
    private void notifyLists() {
        ContentResolver resolver = context.getContentResolver();
        // Sent after every update, even one that changed no row.
        resolver.notifyChange(VersesTable.CONTENT_URI, null);
        resolver.notifyChange(FavoritesTable.CONTENT_URI, null);
        resolver.notifyChange(NotesProvider.CONTENT_URI, null);
    }

    private boolean updateVerse(String verseId, ContentValues values) {
        // True when at least one row had this _id.
        boolean stored = db.update("verses", values, "_id = ?", new String[]{verseId}) > 0;
        notifyLists();
        return stored;
    }

    // Returns true when the verse is now a favourite, false when it was removed.
    public boolean toggleFavorite(String verseId) {
        boolean favorite = !isFavorite(verseId);
        ContentValues values = new ContentValues();
        values.put("fav", favorite ? 1 : 0);
        updateVerse(verseId, values);
        return favorite;
    }

    public boolean isFavorite(String verseId) {
        // The column comes back as text, so only a stored 1 counts; 0, null or a missing verse
        // give false.
        return "1".equals(firstValue("SELECT fav FROM verses WHERE _id = ?", verseId));
    }

    // 0 clears the mark, 1 is the default mark colour, any other value is an ARGB colour.
    public boolean setMark(String verseId, int color) {
        ContentValues values = new ContentValues();
        values.put("mark", color);
        return updateVerse(verseId, values);
    }

    public String getBookName(int bookId) {
        return firstValue("SELECT nombre FROM books WHERE _id = ?", String.valueOf(bookId));
    }

    public int getChapterCount(int bookId) {
        return Integer.parseInt(firstValue("SELECT capitulos FROM books WHERE _id = ?", String.valueOf(bookId)));
    }

    // The index that headings, commentaries and footnotes are kept under.
    public int getBookIndex(int bookId) {
        return Integer.parseInt(firstValue("SELECT indice FROM books WHERE _id = ?", String.valueOf(bookId)));
    }

    public String getHeader(int bookIndex, int chapter, int verse) {
        return firstValue("SELECT texto FROM headings WHERE libro = ? AND capitulo = ? AND numero = ?",
                String.valueOf(bookIndex), String.valueOf(chapter), String.valueOf(verse));
    }

    // HTML
    public String getCommentary(int bookIndex, int chapter, int verse) {
        return firstValue("SELECT texto FROM commentaries WHERE libro = ? AND capitulo = ? AND numero = ?",
                String.valueOf(bookIndex), String.valueOf(chapter), String.valueOf(verse));
    }

    // Fields separated by "|"
    public String getNote(int bookIndex, int chapter, int verse) {
        return firstValue("SELECT texto FROM footnotes WHERE libro = ? AND capitulo = ? AND numero = ?",
                String.valueOf(bookIndex), String.valueOf(chapter), String.valueOf(verse));
    }

    // A random verse: verse number, book id, chapter, book name, text.
    public ArrayList<String> getVerse() {
        // Any long will do, because the query takes the absolute value of the remainder.
        return getVerse(new Random().nextLong());
    }

    // The verse at a seed (the same seed gives the same verse), with the entries of getVerse().
    public ArrayList<String> getVerse(long seed) {
        ArrayList<String> verse = new ArrayList<>();
        // SQLite's % keeps the sign of the seed, and abs makes the offset positive: with 100
        // verses, seed 205 gives offset 5 (the sixth verse by _id), and so does seed -205.
        Cursor cursor = db.rawQuery("SELECT v.numero, v.libro, v.capitulo, b.nombre, v.texto FROM verses v JOIN books b ON b._id = v.libro"
                + " ORDER BY v._id LIMIT 1 OFFSET abs(? % (SELECT COUNT(*) FROM verses))", new String[]{String.valueOf(seed)});
        if (cursor.moveToFirst()) {
            for (int i = 0; i < 5; i++) {
                // getString turns the numeric columns into text, so callers parse the book id and
                // numbers back.
                verse.add(cursor.getString(i));
            }
        }
        cursor.close();
        return verse;
    }

    public Cursor getVerses(int bookId, int chapter) {
        // The caller owns the cursor and must close it.
        return db.rawQuery(CHAPTER_QUERY + " ORDER BY numero", new String[]{String.valueOf(bookId), String.valueOf(chapter)});
    }

    // The chapter's verses whose text holds the query.
    public Cursor searchVerses(int bookId, int chapter, String query) {
        // SQLite's LIKE ignores case only for ASCII letters, and a % or _ in the query acts as a
        // wildcard.
        return db.rawQuery(CHAPTER_QUERY + " AND texto LIKE ? ORDER BY numero",
                new String[]{String.valueOf(bookId), String.valueOf(chapter), "%" + query + "%"});
    }

    public String getVerseNote(int verseId) {
        return firstValue("SELECT notas FROM verses WHERE _id = ?", String.valueOf(verseId));
    }

    // Stores the note with today's date; an empty note removes it.
    public void setVerseNote(int verseId, String note) {
        ContentValues values = new ContentValues();
        // A note of only spaces counts as empty and clears both the note and its date.
        if (note == null || note.trim().length() == 0) {
            values.putNull("notas");
            values.putNull("date");
        } else {
            values.put("notas", note);
            // The date is stored as text in the device locale's default format at the moment of
            // saving.
            values.put("date", DateFormat.getDateInstance().format(new Date()));
        }
        updateVerse(String.valueOf(verseId), values);
    }
}
