/*
 * Immutable id and name pair; data class gives value equality and copy.
 */
package com.jalratra.kiss.model

data class UnLockCourseLevelModel(
    val id: Int,
    val name: String
)
