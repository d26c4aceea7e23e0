/*
 * Immutable record of apk and url strings plus an integer version.
 */
package com.jalratra.kiss.model

data class UpdateResp(
    val apk: String,
    val url: String,
    val version: Int
)
