// Stand-in for the Aria download library (com.arialyy.aria): entry point handing out a download
// receiver for an object.
package com.arialyy.aria.core;

import com.arialyy.aria.core.download.DownloadReceiver;

public class Aria {
    public static DownloadReceiver download(Object obj) {
        return new DownloadReceiver(obj);
    }
}
