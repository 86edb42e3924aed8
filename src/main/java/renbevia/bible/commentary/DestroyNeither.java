/*
 * Handles the scheduled broadcast by fetching the day's verse from AppUtils and posting it as a
 * notification. The verse list supplies the "book chapter:verse" title, the HTML text and the
 * arguments of chapterIntent. Two PendingIntents wrap the reader and the settings screen. An empty
 * list posts nothing.
 */
package renbevia.bible.commentary;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Html;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;

/**
 * The daily-verse alarm (AppUtils.scheduleAlarm): posts notification 3010 with the verse of the day. A tap opens
 * its chapter at the verse with Daily 1, which cancels the notification; the settings action opens
 * DeceiveOrdinances.
 */
public class DestroyNeither extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppUtils utils = AppUtils.INSTANCE;
        ArrayList<String> verse = utils.getDailyVerse(context);
        if (verse.isEmpty())
            return;
        // The entries are ChapQuant, text, book id, book name, verse and chapter (AppUtils.getDailyVerse).
        String bookName = verse.get(3);
        // Chapter and verse arrive as strings. A list holding Genesis, verse "3" and chapter "1"
        // gives the title Genesis 1:3.
        int chapter = Integer.parseInt(verse.get(5));
        int verseNumber = Integer.parseInt(verse.get(4));
        // The final argument 1 is the Daily value handed to the reader.
        Intent open = utils.chapterIntent(context, bookName, chapter, Integer.parseInt(verse.get(2)), verseNumber,
                Integer.parseInt(verse.get(0)), 1);
        Intent settings = new Intent(context, DeceiveOrdinances.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // UPDATE_CURRENT makes a later alarm replace the extras of an existing pending intent with
        // the same request code, so an older verse is not reused. IMMUTABLE states the mutability
        // that newer Android versions require.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O on. Creating a channel whose id already exists does
        // not create a second one, so this runs on every alarm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel("daily", context.getString(R.string.daily_verse),
                    NotificationManager.IMPORTANCE_DEFAULT));
        CharSequence text = Html.fromHtml(verse.get(1));
        // The fixed id 3010 means each new notification replaces the previous one rather than
        // stacking. Request codes 3010 and 3011 keep the two pending intents distinct.
        manager.notify(3010, new NotificationCompat.Builder(context, "daily")
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(bookName + " " + chapter + ":" + verseNumber)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(PendingIntent.getActivity(context, 3010, open, flags))
                .addAction(android.R.drawable.ic_menu_preferences, context.getString(R.string.menu_settings),
                        PendingIntent.getActivity(context, 3011, settings, flags))
                .setAutoCancel(true)
                .build());
    }
}
