package com.jalratra.kiss.service

import com.jalratra.kiss.core.gsonService

/**
 * 课程接口服务单例
 */
object CourseService : CourseApi by gsonService.create(CourseApi::class.java)
