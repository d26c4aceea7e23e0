/*
 * Immutable record of a course ID plus twelve integer fields, one for each lesson or game kind.
 * Its equals, hashCode and copy cover all thirteen fields.
 */
package com.jalratra.kiss.model

data class LessonListResp(
    val course_id: Int,
    val phonic_games: Int,
    val phonics: Int,
    val reading_games: Int,
    val readings: Int,
    val songs: Int,
    val speaking_games: Int,
    val speakings: Int,
    val word_games: Int,
    val word_intros: Int,
    val writings: Int,
    val word_two: Int,
    val word_two_games: Int
)
