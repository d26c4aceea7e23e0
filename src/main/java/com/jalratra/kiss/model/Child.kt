/*
 * Holds one child's profile; birthday and ended_at may be null, levelCount defaults to 0.
 */
package com.jalratra.kiss.model

data class Child(
    //用户头像
    val avatar: String,
    //用户生日（10位数时间戳）
    val birthday: String?,
    val ended_at: String?,
    //用户id
    val id: Int,
    //用户姓名
    val name: String,
    val levelCount: Int = 0
)
