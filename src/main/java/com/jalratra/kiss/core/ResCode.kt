/*
 * Groups response-code constants as compile-time values under one object.
 */
package com.jalratra.kiss.core

object ResCode {
    const val TOKEN_OVERDUE = 1004
}
