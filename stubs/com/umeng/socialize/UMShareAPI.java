// Stand-in for the UMeng social SDK's sign-in (com.umeng.socialize); the WeChat/QQ/Weibo apps are not
// here. The run signs a user in to a platform with
//   UMShareAPI.signIn(SHARE_MEDIA platform, Map<String, String> profile)   (null profile signs out)
// and getPlatformInfo answers onStart then onComplete with a copy of that profile, or onError when
// nobody is signed in to the platform.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public class UMShareAPI {
    /** The action passed to UMAuthListener for getPlatformInfo. */
    public static final int ACTION_GET_INFO = 2;

    private static final Map<SHARE_MEDIA, Map<String, String>> PROFILES = new EnumMap<>(SHARE_MEDIA.class);
    private static final UMShareAPI INSTANCE = new UMShareAPI();

    public static synchronized void signIn(SHARE_MEDIA platform, Map<String, String> profile) {
        if (profile == null) PROFILES.remove(platform);
        else PROFILES.put(platform, new HashMap<>(profile));
    }

    public static UMShareAPI get(Context context) {
        return INSTANCE;
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        // Answers at once, while the SDK answers later, after the platform's app returns.
        listener.onStart(platform);
        Map<String, String> profile;
        synchronized (UMShareAPI.class) {
            profile = PROFILES.get(platform);
        }
        if (profile != null) {
            listener.onComplete(platform, ACTION_GET_INFO, new HashMap<>(profile));
        } else {
            listener.onError(platform, ACTION_GET_INFO, new IllegalStateException("not signed in to " + platform));
        }
    }

    /** Nothing to take: the answer came from signIn, not from another app's activity result. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
