// Stand-in for Aria's group download task (com.arialyy.aria.core.download): downloads every URL of
// the group into its folder, under the URL's last path segment, on a background thread, reporting
// pre, start, running (percent), complete or fail on the main thread to the registered proxies whose
// receiver has a method annotated for that event.
package com.arialyy.aria.core.download;

import android.os.Handler;
import android.os.Looper;

import com.arialyy.annotations.DownloadGroup;
import com.arialyy.aria.core.scheduler.AbsSchedulerListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class DownloadGroupTask {
    private static final Set<DownloadGroupTask> RUNNING = new CopyOnWriteArraySet<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final DownloadEntity entity;
    private final List<String> urls;
    private final String dirPath;
    private volatile boolean stopped;
    private volatile boolean complete;

    DownloadGroupTask(DownloadEntity entity, List<String> urls, String dirPath) {
        this.entity = entity;
        this.urls = urls;
        this.dirPath = dirPath;
    }

    public DownloadEntity getEntity() {
        return entity;
    }

    public boolean isComplete() {
        return complete;
    }

    static void stopAll() {
        for (DownloadGroupTask task : RUNNING) task.stopped = true;
        RUNNING.clear();
    }

    void start() {
        RUNNING.add(this);
        report(DownloadGroup.onPre.class, p -> p.onPre(this));
        new Thread(this::download, "aria-group-" + entity.str).start();
    }

    private void download() {
        report(DownloadGroup.onTaskStart.class, p -> p.onTaskStart(this));
        try {
            for (int i = 0; i < urls.size(); i++) {
                String url = urls.get(i);
                File file = new File(dirPath, url.substring(url.lastIndexOf('/') + 1));
                if (!save(url, file, i)) return;
            }
            complete = true;
            entity.percent = 100;
            report(DownloadGroup.onTaskComplete.class, p -> p.onTaskComplete(this));
        } catch (IOException e) {
            report(DownloadGroup.onTaskFail.class, p -> p.onTaskFail(this, e));
        } finally {
            RUNNING.remove(this);
        }
    }

    /** Saves one URL through a ".part" file; false when the task was stopped. */
    private boolean save(String url, File file, int index) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        try {
            if (conn.getResponseCode() >= 400) throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
            long length = conn.getContentLengthLong();
            File part = new File(file.getPath() + ".part");
            File dir = file.getParentFile();
            if (dir != null) dir.mkdirs();
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[8192];
                long done = 0;
                for (int n; (n = in.read(buf)) != -1; ) {
                    if (stopped) break;
                    out.write(buf, 0, n);
                    done += n;
                    int percent = (int) ((index * 100 + (length > 0 ? done * 100 / length : 0)) / urls.size());
                    if (percent != entity.percent) {
                        entity.percent = percent;
                        report(DownloadGroup.onTaskRunning.class, p -> p.onTaskRunning(this));
                    }
                }
            }
            if (stopped) {
                // A stopped task deletes its partial file here and ends without reporting complete
                // or fail, so it cannot be resumed, whereas Aria keeps stopped downloads so that
                // they can be resumed later.
                part.delete();
                return false;
            }
            if (!part.renameTo(file)) throw new IOException("cannot save " + file);
            return true;
        } finally {
            conn.disconnect();
        }
    }

    private interface Call {
        void on(AbsSchedulerListener<DownloadGroupTask, DownloadEntity> proxy);
    }

    private void report(Class<? extends Annotation> event, Call call) {
        Runnable r = () -> {
            for (AbsSchedulerListener<DownloadGroupTask, DownloadEntity> p : DownloadReceiver.proxies(event)) call.on(p);
        };
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else MAIN.post(r);
    }
}
