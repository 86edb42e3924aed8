// Stand-in for Google Mobile Ads (19.x), not the real SDK: the network is not served here.
package com.google.android.gms.ads;

/** The media of a native ad. */
public interface MediaContent {
}
