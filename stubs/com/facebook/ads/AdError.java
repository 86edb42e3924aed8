// Stand-in for the Facebook Audience Network SDK (6.x), not the real SDK: the network is not served here.
package com.facebook.ads;

/** Why a load failed; the stand-in only ever reports "No fill". */
public class AdError {
    private final String errorMessage;

    /**
     * No error code here, unlike the SDK.
     */
    public AdError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
