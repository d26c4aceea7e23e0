// Stand-in for the JsBridge library (com.github.lzyzsd.jsbridge): a WebView whose page calls native
// handlers registered by name. The page calls
//   WebViewJavascriptBridge.callHandler(name, data, function (answer) { ... })
// (the object is put in by BridgeWebViewClient, which fires the 'WebViewJavascriptBridgeReady' event);
// the handler runs on the main thread and its answer goes back to that function. The page needs
// JavaScript enabled and a BridgeWebViewClient. Native code (and tests) drive a handler the same
// way with callHandler(name, data, callback).
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class BridgeWebView extends WebView {
    private static final String NATIVE = "BridgeNative";
    static final String PAGE_BRIDGE = "(function(){if(window.WebViewJavascriptBridge)return;var n=0,cbs={};"
            + "window.WebViewJavascriptBridge={callHandler:function(name,data,cb){var id='cb_'+(++n);cbs[id]=cb;"
            + NATIVE + ".callHandler(name,typeof data=='string'?data:JSON.stringify(data),id);},"
            + "_answer:function(id,data){var cb=cbs[id];delete cbs[id];if(cb)cb(data);}};"
            + "var e=document.createEvent('Events');e.initEvent('WebViewJavascriptBridgeReady');"
            + "document.dispatchEvent(e);})();";

    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    public BridgeWebView(Context context) {
        this(context, null);
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addJavascriptInterface(new PageCalls(), NATIVE);
    }

    /** What the page's bridge object calls (on a WebView thread). */
    public class PageCalls {
        @JavascriptInterface
        public void callHandler(String name, String data, String callbackId) {
            main.post(() -> BridgeWebView.this.callHandler(name, data, answer -> answerPage(callbackId, answer)));
        }
    }

    public void registerHandler(String name, BridgeHandler handler) {
        handlers.put(name, handler);
    }

    /** Runs the handler registered under name with data; a name with no handler gets no answer. */
    public void callHandler(String name, String data, CallBackFunction callback) {
        // Runs a native handler registered here. The library's callHandler instead calls a handler
        // that the page registered in JavaScript.
        BridgeHandler handler = handlers.get(name);
        if (handler != null) handler.handler(data, callback);
    }

    private void answerPage(String callbackId, String answer) {
        Runnable r = () -> evaluateJavascript("WebViewJavascriptBridge._answer(" + JSONObject.quote(callbackId)
                + "," + JSONObject.quote(answer) + ")", null);
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else main.post(r);
    }
}
