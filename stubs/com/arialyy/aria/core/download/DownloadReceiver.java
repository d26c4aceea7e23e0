// Stand-in for Aria's download receiver (com.arialyy.aria.core.download): registers an object's
// generated `<Class>$$DownloadGroupListenerProxy`, which then gets the events of every group task that
// the object has a method annotated for (com.arialyy.annotations.DownloadGroup), starts group downloads
// and stops them all.
package com.arialyy.aria.core.download;

import android.app.Activity;

import com.arialyy.aria.core.scheduler.AbsSchedulerListener;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DownloadReceiver {
    /** Registered receivers and their proxies; touched on the main thread only. */
    private static final Map<Object, AbsSchedulerListener<DownloadGroupTask, DownloadEntity>> PROXIES = new LinkedHashMap<>();

    private final Object obj;

    public DownloadReceiver(Object obj) {
        this.obj = obj;
    }

    @SuppressWarnings("unchecked")
    public void register() {
        try {
            Class<?> proxyClass = Class.forName(obj.getClass().getName() + "$$DownloadGroupListenerProxy");
            AbsSchedulerListener<DownloadGroupTask, DownloadEntity> proxy =
                    (AbsSchedulerListener<DownloadGroupTask, DownloadEntity>) proxyClass.getDeclaredConstructor().newInstance();
            proxy.setListener(obj);
            PROXIES.put(obj, proxy);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no download listener proxy for " + obj.getClass().getName(), e);
        }
    }

    public void stopAllTask() {
        DownloadGroupTask.stopAll();
    }

    public DownloadGroupTarget loadGroup(List<String> urls) {
        return new DownloadGroupTarget(urls);
    }

    /**
     * Every proxy whose receiver is still alive and has a method annotated with [event]; a destroyed
     * activity's proxy is dropped.
     */
    static List<AbsSchedulerListener<DownloadGroupTask, DownloadEntity>> proxies(Class<? extends Annotation> event) {
        PROXIES.keySet().removeIf(o -> o instanceof Activity && ((Activity) o).isDestroyed());
        List<AbsSchedulerListener<DownloadGroupTask, DownloadEntity>> list = new ArrayList<>();
        PROXIES.forEach((o, p) -> {
            for (Method m : o.getClass().getMethods()) if (m.isAnnotationPresent(event)) { list.add(p); return; }
        });
        return list;
    }
}
