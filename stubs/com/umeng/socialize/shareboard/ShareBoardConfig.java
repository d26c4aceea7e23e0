// Stand-in for the UMeng social SDK (com.umeng.socialize): the look of the share board dialog.
package com.umeng.socialize.shareboard;

public class ShareBoardConfig {
    public static final int BG_SHAPE_NONE = 0;

    String titleText;
    Integer backgroundColor;

    /** The board's plain list items have no background shape, the only one the app asks for. */
    public ShareBoardConfig setMenuItemBackgroundShape(int shape) {
        return this;
    }

    public ShareBoardConfig setShareboardBackgroundColor(int color) {
        backgroundColor = color;
        return this;
    }

    public ShareBoardConfig setTitleText(String title) {
        titleText = title;
        return this;
    }

    public String getTitleText() {
        return titleText;
    }

    public Integer getBackgroundColor() {
        return backgroundColor;
    }
}
