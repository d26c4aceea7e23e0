/*
 * Immutable record that pairs a child ID with a medal name and a picture string.
 */
package com.jalratra.kiss.model

data class GetAllLevel(
    val child_id: Int,
    val medal_pic: String,
    val medal_name: String
)
