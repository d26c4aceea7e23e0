/*
 * Wraps a list of CourseLevelModel entries under a single data field.
 */
package com.jalratra.kiss.model

data class CourseList(
    val data: List<CourseLevelModel>
)
