/*
 * Hosts a preference fragment built from the settings XML and adds two behaviours to it. The voice
 * list is filled asynchronously from a TextToSpeech engine once that engine initialises, and each
 * entry value packs a voice's details into one string. While the fragment is resumed it listens
 * for preference changes. When the verse time or frequency changes, it cancels and reschedules the
 * daily-verse alarm that DestroyNeither handles.
 */
package renbevia.bible.commentary;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.text.TextUtils;

import androidx.appcompat.app.ActionBar;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings of res/xml/pref.xml, kept in the default SharedPreferences.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.INSTANCE.setupWindow(this, getWindow());
        setTitle(R.string.menu_settings);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Added only on a fresh start. After a rotation the fragment manager restores the existing
        // fragment, and adding another would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    public static class SettingsFragment extends PreferenceFragmentCompat
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        private TextToSpeech tts;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.pref, rootKey);
            final ListPreference voices = findPreference("pref_audio_voices");
            // Empty arrays are set first, so the list has entries, even though none, until the
            // engine fills them.
            voices.setEntries(new CharSequence[0]);
            voices.setEntryValues(new CharSequence[0]);
            // The voices of the engine the reader uses, stored in the form BabylonDestroyed
            // parses: name;lang_COUNTRY;quality;latency;needsNetwork;[feature,feature]
            tts = new TextToSpeech(requireContext().getApplicationContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    // The tts check covers a callback that arrives after onDestroy has set the
                    // field to null.
                    if (status != TextToSpeech.SUCCESS || tts == null || tts.getVoices() == null) {
                        return;
                    }
                    List<String> names = new ArrayList<>();
                    List<String> values = new ArrayList<>();
                    for (Voice voice : tts.getVoices()) {
                        // The reader needs a country in the locale.
                        if (voice.getLocale().getCountry().isEmpty()) {
                            continue;
                        }
                        names.add(voice.getName());
                        // For example, voice voiceA with locale en_US, quality 400, latency 200,
                        // no network and features a and b is stored as
                        // voiceA;en_US;400;200;false;[a,b].
                        values.add(voice.getName() + ";" + voice.getLocale().getLanguage() + "_" + voice.getLocale().getCountry()
                                + ";" + voice.getQuality() + ";" + voice.getLatency() + ";" + voice.isNetworkConnectionRequired()
                                + ";[" + TextUtils.join(",", voice.getFeatures()) + "]");
                    }
                    // Names and values are filled in the same loop, so index i of both arrays is
                    // the same voice.
                    voices.setEntries(names.toArray(new CharSequence[0]));
                    voices.setEntryValues(values.toArray(new CharSequence[0]));
                }
            }, "com.google.android.tts");
        }

        @Override
        public void onResume() {
            super.onResume();
            // The listener is registered only while the fragment is resumed, and onPause removes
            // it, so changes made while the screen is paused do not reschedule the alarm.
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onDestroy() {
            if (tts != null) {
                tts.shutdown();
                tts = null;
            }
            super.onDestroy();
        }

        // A new time or frequency reschedules the daily verse as AbishaiThem does.
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            if ("verTime".equals(key) || "verFreq".equals(key)) {
                Context context = requireContext();
                AppUtils utils = AppUtils.INSTANCE;
                // Any existing alarm is cancelled first, so only one schedule is active after the
                // change.
                if (utils.isAlarmEnabled(context))
                    utils.cancelAlarm(context);
                // Missing keys fall back to the AppUtils default time and to "day". scheduleAlarm
                // gets request 1, the RTC alarm type and the receiver named as a string.
                utils.scheduleAlarm(1, prefs.getString("verTime", utils.getDefaultVerseTime()), context, prefs.getString("verFreq", "day"), "DestroyNeither", AlarmManager.RTC, "verTime");
            }
        }
    }
}
