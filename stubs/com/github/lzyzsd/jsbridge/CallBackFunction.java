// Stand-in for the JsBridge library (com.github.lzyzsd.jsbridge): takes a handler's answer back to the caller.
package com.github.lzyzsd.jsbridge;

public interface CallBackFunction {
    void onCallBack(String data);
}
