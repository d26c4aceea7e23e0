/*
 * Record of a course's game URL, where new_url is the only nullable field.
 */
package com.jalratra.kiss.model

data class LessonGameResp(
    val course_id: Int,
    val id: Int,
    val url: String,
    val new_url: String?
)
