/*
 * Pairs HTTP statuses and local codes from 1001 up with user-facing Chinese messages.
 */
package com.jalratra.kiss.core

enum class ApiErrorType(val code: Int, val message: String) {
    INTERNAL_SERVER_ERROR(500, "服务器内部错误"),
    BAD_GATEWAY(502, "服务器网关错误"),
    NOT_FOUND(404, "请求的资源不存在"),
    UNEXPECTED_ERROR(1001, "未知错误"),
    NETWORK_NOT_CONNECT(1002, "网络连接失败，请检查网络"),
    CONNECTION_TIMEOUT(1003, "网络连接超时")
}
