/*
 * Gson fills the four lists from the JSON keys "1" to "4", since Kotlin property names cannot be
 * bare digits.
 */
package com.jalratra.kiss.model

import com.google.gson.annotations.SerializedName

data class CourseListResp(
    @SerializedName("1")
    val one: List<CourseLevelModel>,
    @SerializedName("2")
    val two: List<CourseLevelModel>,
    @SerializedName("3")
    val three: List<CourseLevelModel>,
    @SerializedName("4")
    val four: List<CourseLevelModel>
)
