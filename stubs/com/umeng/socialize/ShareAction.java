// Stand-in for the UMeng social SDK's sharing (com.umeng.socialize); the WeChat app is not here.
// open() shows the added buttons in a plain dialog and calls the board callback with the picked one;
// share() records itself as the run's hook:
//   ShareAction.lastShare   (getPlatform(), getMedia() of the last share() call)
package com.umeng.socialize;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.shareboard.ShareBoardConfig;
import com.umeng.socialize.shareboard.ShareBoardlistener;
import com.umeng.socialize.shareboard.SnsPlatform;

import java.util.ArrayList;
import java.util.List;

public class ShareAction {
    public static volatile ShareAction lastShare;

    private final Activity activity;
    private final List<SnsPlatform> buttons = new ArrayList<>();
    private ShareBoardlistener boardListener;
    private UMWeb media;
    private SHARE_MEDIA platform;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    /** The icons are not shown: the board is a plain text list. */
    public ShareAction addButton(String showWord, String keyword, String icon, String grayIcon) {
        buttons.add(new SnsPlatform(showWord, keyword));
        return this;
    }

    public ShareAction setShareboardclickCallback(ShareBoardlistener listener) {
        boardListener = listener;
        return this;
    }

    public void open(ShareBoardConfig config) {
        CharSequence[] words = new CharSequence[buttons.size()];
        for (int i = 0; i < words.length; i++) words[i] = buttons.get(i).mShowWord;
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(config.getTitleText())
                .setItems(words, (d, which) -> boardListener.onclick(buttons.get(which), null))
                .create();
        if (config.getBackgroundColor() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(config.getBackgroundColor()));
        }
        dialog.show();
    }

    public ShareAction withMedia(UMWeb media) {
        this.media = media;
        return this;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    /**
     * Only records itself. The SDK's share() hands the media to the platform's app and reports
     * through a share listener.
     */
    public void share() {
        lastShare = this;
    }

    public SHARE_MEDIA getPlatform() {
        return platform;
    }

    public UMWeb getMedia() {
        return media;
    }
}
