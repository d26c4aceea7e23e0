/*
 * Immutable user profile; mobile is required and sex is an int, other fields nullable.
 */
package com.jalratra.kiss.model

data class User(
    val avatar: String?,
    val name: String?,
    val prov: String?,
    val city: String?,
    val area: String?,
    val sex: Int,
    val birthday: String?,
    val mobile: String,
    val desc: String?
)
