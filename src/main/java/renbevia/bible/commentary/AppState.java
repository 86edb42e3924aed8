/*
 * Plain public static fields with no locking or saving: other classes read and write them
 * directly, and each new process starts from the values set here until BibleApplication reloads
 * the ad switches.
 */
package renbevia.bible.commentary;

import android.location.Location;

/**
 * State the screens share while the process lives: the ad networks' switches (set from the ad settings by
 * AppUtils), the location given to ad requests, and the count of chapter screens opened.
 */
public class AppState {

    /**
     * Also the value startRequests stores when the server's answer has no "facebookAds" key.
     */
    public static boolean facebookAdsEnabled = true;
    public static boolean admobAdsEnabled = true;
    // Nothing asks for a location, so it stays null and ad requests go without one.
    public static Location userLocation;
    public static int openCount;
}
