// Stand-in for the UMeng social SDK (com.umeng.socialize): an image to share, from a resource.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
    /**
     * Ignores both arguments; the SDK's UMImage loads the resource.
     */
    public UMImage(Context context, int resId) {
    }
}
