// Stand-in for the UMeng social SDK (com.umeng.socialize): told which share board button was picked.
package com.umeng.socialize.shareboard;

import com.umeng.socialize.bean.SHARE_MEDIA;

public interface ShareBoardlistener {
    /** media is null for a button added with addButton, which names no platform. */
    void onclick(SnsPlatform platform, SHARE_MEDIA media);
}
