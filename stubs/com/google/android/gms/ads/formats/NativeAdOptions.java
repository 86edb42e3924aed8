// Stand-in for Google Mobile Ads (19.x), not the real SDK: the network is not served here.
package com.google.android.gms.ads.formats;

/** Options of a native ad load. */
public class NativeAdOptions {
    public static final int ORIENTATION_PORTRAIT = 1;

    public static class Builder {
        /**
         * The orientation is ignored here.
         */
        public Builder setImageOrientation(int orientation) {
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
