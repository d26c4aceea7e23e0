// Stand-in for the RxBus2 event bus (com.ttsea.jrxbus2): delivers a posted event, on the main thread,
// to every @Subscribe method of the registered objects whose code matches and whose single parameter
// accepts the event.
package com.ttsea.jrxbus2;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class RxBus2 {
    static final int NO_CODE = Integer.MIN_VALUE;
    private static final RxBus2 INSTANCE = new RxBus2();

    private final List<Object> receivers = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    public static RxBus2 getInstance() {
        return INSTANCE;
    }

    public synchronized void register(Object receiver) {
        for (Object o : receivers) if (o == receiver) return;
        receivers.add(receiver);
    }

    public synchronized void unRegister(Object receiver) {
        for (int i = 0; i < receivers.size(); i++) {
            if (receivers.get(i) == receiver) {
                receivers.remove(i);
                return;
            }
        }
    }

    public void post(Object event) {
        post(NO_CODE, event);
    }

    public void post(int code, Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) deliver(code, event);
        else main.post(() -> deliver(code, event));
    }

    private void deliver(int code, Object event) {
        List<Object> targets;
        synchronized (this) {
            targets = new ArrayList<>(receivers);
        }
        for (Object receiver : targets) {
            // Subscribers are app classes; the platform's own classes are not searched.
            for (Class<?> c = receiver.getClass(); c != null && !isPlatform(c.getName()); c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    Subscribe s = m.getAnnotation(Subscribe.class);
                    if (s == null || s.code() != code || m.getParameterTypes().length != 1
                            || !m.getParameterTypes()[0].isInstance(event)) continue;
                    try {
                        m.setAccessible(true);
                        m.invoke(receiver, event);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    } catch (InvocationTargetException e) {
                        Throwable cause = e.getCause();
                        if (cause instanceof RuntimeException) throw (RuntimeException) cause;
                        if (cause instanceof Error) throw (Error) cause;
                        throw new IllegalStateException(cause);
                    }
                }
            }
        }
    }

    private static boolean isPlatform(String className) {
        return className.startsWith("java.") || className.startsWith("android.") || className.startsWith("androidx.");
    }
}
