package com.jalratra.kiss.utilities.security;

/**
 * <pre>
 * 描述：获取Mac地址
 * </pre>
 */
public interface onGetMac {
    /**
     * 获取成功
     * @param md5
     */
    void onSucc(String md5);

    /**
     * 获取失败
     * @param msg
     */
    void onError(String msg);
}
