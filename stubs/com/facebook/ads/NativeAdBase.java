// Stand-in for the Facebook Audience Network SDK (6.x), not the real SDK: the network is not served here.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** What NativeAd and NativeBannerAd share. A load always answers "No fill" on the main looper. */
public abstract class NativeAdBase implements Ad {

    /** The load settings: buildLoadAdConfig().withAdListener(listener).build(). */
    public static class LoadAdConfig {
        private NativeAdListener listener;

        public LoadAdConfig withAdListener(NativeAdListener listener) {
            this.listener = listener;
            return this;
        }

        public LoadAdConfig build() {
            return this;
        }
    }

    /**
     * Context and placement id are ignored.
     */
    public NativeAdBase(Context context, String placementId) {
    }

    public LoadAdConfig buildLoadAdConfig() {
        return new LoadAdConfig();
    }

    public void loadAd(final LoadAdConfig config) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Only onError is ever called here, never onAdLoaded or onMediaDownloaded as on a
                // real fill.
                if (config.listener != null) config.listener.onError(NativeAdBase.this, new AdError("No fill"));
            }
        });
    }

    // Read only from a loaded ad, which the stand-in never has.
    public String getAdvertiserName() {
        return "";
    }

    public String getAdBodyText() {
        return "";
    }

    public String getAdCallToAction() {
        return "";
    }

    public void unregisterView() {
    }

    public void destroy() {
    }
}
