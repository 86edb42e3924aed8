/*
 * Applies the saved night mode, logs an analytics event, then opens SettingsActivity and finishes
 * itself at once, so the user lands in settings without this screen remaining behind it.
 */
package renbevia.bible.commentary;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;

public class DeceiveOrdinances extends BaseActivity {

    int modType;

    SharedPreferences preferences;

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = getSharedPreferences("BiblePreferences", MODE_PRIVATE);
        // Falls back to light mode when no mode has been saved yet.
        modType = preferences.getInt("modType", AppCompatDelegate.MODE_NIGHT_NO);

        // The stored int is passed unchanged as the night mode.
        AppCompatDelegate.setDefaultNightMode(modType);

        Analytics.INSTANCE.trackEvent(DeceiveOrdinances.this, "Settings", "Open",
                "From notification");
        Intent intent = new Intent(this, SettingsActivity.class);
        // Settings is dropped from the back stack once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
        finish();

    }
}
