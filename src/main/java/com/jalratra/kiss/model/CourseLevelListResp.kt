/*
 * Bundles a CourseListResp with a list of UnLockCourseLevelModel entries.
 */
package com.jalratra.kiss.model

data class CourseLevelListResp(
    val levelList: CourseListResp,
    val level: List<UnLockCourseLevelModel>
)
