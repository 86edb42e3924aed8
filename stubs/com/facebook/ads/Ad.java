// Stand-in for the Facebook Audience Network SDK (6.x), not the real SDK: the network is not served here.
package com.facebook.ads;

/** An ad, as handed back to a NativeAdListener. */
public interface Ad {
}
