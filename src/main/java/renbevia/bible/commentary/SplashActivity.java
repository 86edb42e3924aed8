/*
 * Runs without a layout on each launch. It writes the shortcut extra and the book count into
 * preferences in a single apply, starts MainActivity with Ref set to Splash, then finishes, so
 * going back from home does not return here.
 */
package renbevia.bible.commentary;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;

/**
 * The launcher: keeps the screen an app shortcut asks for ("ExtraData") and the number of books ("bookTotal"),
 * then opens the home screen as a counted run (Ref "Splash").
 */
public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences.Editor editor = AppUtils.INSTANCE.getPreferences(this).edit();
        String extraData = getIntent().getStringExtra("ExtraData");
        // Without the extra, an earlier ExtraData value stays in place.
        if (extraData != null)
            editor.putString("ExtraData", extraData);
        Cursor books = getContentResolver().query(BibleContract.ALL_BOOKS_URI, null, null, null, null);
        // A null cursor skips the count and leaves any stored bookTotal as it was.
        if (books != null) {
            editor.putInt("bookTotal", books.getCount());
            books.close();
        }
        editor.apply();
        startActivity(new Intent(this, MainActivity.class).putExtra("Ref", "Splash"));
        finish();
    }
}
