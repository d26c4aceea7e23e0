package com.jalratra.kiss.core

/**
 * The server's response envelope: errorCode 0 means success and data holds the payload.
 */
data class ResWrapper<out T>(
    val errorCode: Int,
    val errorMsg: String?,
    val data: T?
)
