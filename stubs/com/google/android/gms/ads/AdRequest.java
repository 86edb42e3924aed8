// Stand-in for Google Mobile Ads (19.x), not the real SDK: the network is not served here.
package com.google.android.gms.ads;

import android.location.Location;

/** One ad request. */
public class AdRequest {
    public static class Builder {
        /**
         * The location is dropped here.
         */
        public Builder setLocation(Location location) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
