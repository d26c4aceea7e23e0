/*
 * Describes one level and its courses; only get_course and nickname can be reassigned.
 */
package com.jalratra.kiss.model

import java.util.ArrayList

data class CourseLevelModel(
    val get_child_level_count: Int,
    var get_course: ArrayList<CourseModel>,
    val id: Int,
    var nickname: String,
    val pic: String,
    val rank: Int
)
