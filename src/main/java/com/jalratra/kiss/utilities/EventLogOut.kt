/*
 * Declares a memberless singleton whose one shared instance works as a marker value.
 */
package com.jalratra.kiss.utilities

object EventLogOut
