/*
 * Data holder for a single level name; equality compares that name.
 */
package com.jalratra.kiss.model

data class Level(
    val name: String
)
