/*
 * Holds one Int field, back, as an immutable data record.
 */
package com.jalratra.kiss.model

data class JsBridgeResp(
        val back:Int
)
