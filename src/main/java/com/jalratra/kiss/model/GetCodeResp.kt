/*
 * Immutable wrapper that holds a single code string.
 */
package com.jalratra.kiss.model

data class GetCodeResp(
        val code:String
)
