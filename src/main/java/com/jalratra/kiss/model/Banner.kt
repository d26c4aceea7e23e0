package com.jalratra.kiss.model

/**
 * The view field gates display: 1 shows the banner, 0 hides it.
 */
data class Banner(
    //广告名
    val name: String,
    //广告图
    val pic: String,
    //跳转方式
    val type: Int,
    //跳转地址
    val url: String,
    //1展示,0不展示
    val view: Int
)
