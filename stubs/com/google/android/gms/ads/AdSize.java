// Stand-in for Google Mobile Ads (19.x), not the real SDK: the network is not served here.
package com.google.android.gms.ads;

import android.content.Context;

/** The size of a banner; the stand-in shows no banner, so it holds none. */
public class AdSize {
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // The width is ignored here.
        return new AdSize();
    }
}
