/*
 * Immutable record of a course-linked entry with a type and a URL.
 */
package com.jalratra.kiss.model

data class Discovery(
    val course_id: Int,
    val id: Int,
    val name: String,
    val type: Int,
    val url: String
)
