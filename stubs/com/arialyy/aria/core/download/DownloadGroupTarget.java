// Stand-in for Aria's group download builder (com.arialyy.aria.core.download): the URLs, the folder
// they are saved in, and the extend field that names the group; create() starts it.
package com.arialyy.aria.core.download;

import java.util.ArrayList;
import java.util.List;

public class DownloadGroupTarget {
    private final List<String> urls;
    private String dirPath;
    private String extendField;

    DownloadGroupTarget(List<String> urls) {
        this.urls = new ArrayList<>(urls);
    }

    public DownloadGroupTarget setDirPath(String dirPath) {
        this.dirPath = dirPath;
        return this;
    }

    public DownloadGroupTarget setExtendField(String str) {
        this.extendField = str;
        return this;
    }

    /** The group's total size is not asked for up front; progress comes from each file as it loads. */
    public DownloadGroupTarget unknownSize() {
        return this;
    }

    public void create() {
        new DownloadGroupTask(new DownloadEntity(extendField), urls, dirPath).start();
    }
}
