// Stand-in for the Facebook Audience Network SDK (6.x), not the real SDK: the network is not served here.
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** The view an ad's icon or media is shown in; a plain, empty view here. */
public class MediaView extends FrameLayout {
    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Empty; the SDK's view frees its media.
     */
    public void destroy() {
    }
}
