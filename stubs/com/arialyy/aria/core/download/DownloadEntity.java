// Stand-in for Aria's download entity (com.arialyy.aria.core.download): a group's extend field and
// its progress in percent.
package com.arialyy.aria.core.download;

public class DownloadEntity {
    final String str;
    volatile int percent;

    DownloadEntity(String str) {
        this.str = str;
    }

    public String getStr() {
        return str;
    }

    public int getPercent() {
        return percent;
    }
}
