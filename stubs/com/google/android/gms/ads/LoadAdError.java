// Stand-in for Google Mobile Ads (19.x), not the real SDK: the network is not served here.
package com.google.android.gms.ads;

/** Why a load failed; the stand-in only ever reports "No fill". */
public class LoadAdError {
    private final String message;

    /**
     * No code or domain, unlike the SDK's.
     */
    public LoadAdError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
