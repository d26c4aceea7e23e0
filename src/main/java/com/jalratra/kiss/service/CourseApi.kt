/*
 * Declares the Retrofit endpoints for course content and for the discovery section. Each one is a
 * POST whose reply comes back as an RxJava Observable, holding a ResWrapper around the parsed
 * body. Course calls send a token and a course_id as form fields, plus a type field that is 0 when
 * the caller leaves it out. Several methods hit the same path and differ only in the mode they
 * send or in the response type they declare, so callers choose the shape of the result by choosing
 * the method. discoveryList alone takes no arguments and is declared without form encoding.
 */
package com.jalratra.kiss.service

import com.jalratra.kiss.core.ResWrapper
import com.jalratra.kiss.model.Banner
import com.jalratra.kiss.model.CourseLevelListResp
import com.jalratra.kiss.model.CourseRelationListResp
import com.jalratra.kiss.model.Discovery
import com.jalratra.kiss.model.LessonGameResp
import com.jalratra.kiss.model.LessonListResp
import com.jalratra.kiss.model.LessonReadResp
import com.jalratra.kiss.model.LessonSongResp
import com.jalratra.kiss.model.LessonWordResp
import com.jalratra.kiss.model.LessonWritingResp
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * The pronunciation path is shared by four methods. getLessonWord sends mode 1 unless told
 * otherwise, getLessonWordTwo sends mode 2, getLessonSpeaking sends mode 3, and getPronunciation
 * needs the mode passed in. So getLessonWord(t, 5) and getPronunciation(t, 5, 1) post the same
 * form fields. Likewise, the seven getDiscoveryLesson methods post an identical experience_id body
 * to api/experience/detail, and only their declared result differs. Reading expects a list of
 * LessonReadResp.ReadingModel, while songs expect a single LessonSongResp. The method called must
 * therefore match the kind of content that experience holds.
 */
interface CourseApi {

    // 轮播图
    @FormUrlEncoded
    @POST("api/banner/list")
    fun bannerList(@Field("show") show: Int = 1): Observable<ResWrapper<List<Banner>>>

    // 课程分级列表
    @FormUrlEncoded
    @POST("api/user/course")
    fun homeCourseList(@Field("token") token: String): Observable<ResWrapper<CourseLevelListResp>>

    // 某个课程下的课时列表
    @FormUrlEncoded
    @POST("api/courseWare/list")
    fun getLessonList(@Field("token") token: String, @Field("course_id") courseId: Int, @Field("type") type: Int=0): Observable<ResWrapper<LessonListResp>>

    // 获取自然拼读信息详情
    @FormUrlEncoded
    @POST("api/courseWare/phonics")
    fun getLessonPhonics(@Field("token") token: String, @Field("course_id") courseId: Int, @Field("type") type: Int=0): Observable<ResWrapper<LessonGameResp>>

    // 获取课时的游戏
    @FormUrlEncoded
    @POST("api/courseWare/game")
    fun getLessonGame(@Field("token") token: String, @Field("course_id") course_id: Int, @Field("mode") mode: Int, @Field("type") type: Int=0): Observable<ResWrapper<LessonGameResp>>

    // 获取课时的单词
    @FormUrlEncoded
    @POST("api/courseWare/pronunciation")
    fun getLessonWord(@Field("token") token: String, @Field("course_id") course_id: Int, @Field("mode") mode: Int = 1, @Field("type") type: Int=0): Observable<ResWrapper<List<LessonWordResp>>>

    // 获取课时的单词2
    @FormUrlEncoded
    @POST("api/courseWare/pronunciation")
    fun getLessonWordTwo(@Field("token") token: String, @Field("course_id") course_id: Int, @Field("mode") mode: Int = 2, @Field("type") type: Int=0): Observable<ResWrapper<List<LessonWordResp>>>

    // 获取课时的单词（指定模式）
    @FormUrlEncoded
    @POST("api/courseWare/pronunciation")
    fun getPronunciation(@Field("token") token: String, @Field("course_id") course_id: Int, @Field("mode") mode: Int, @Field("type") type: Int=0): Observable<ResWrapper<List<LessonWordResp>>>

    // 获取课时的口语练习单词
    @FormUrlEncoded
    @POST("api/courseWare/pronunciation")
    fun getLessonSpeaking(@Field("token") token: String, @Field("course_id") course_id: Int, @Field("mode") mode: Int = 3, @Field("type") type: Int=0): Observable<ResWrapper<List<LessonWordResp>>>

    // 课时的阅读
    @FormUrlEncoded
    @POST("api/courseWare/reading")
    fun getLessonReading(@Field("token") token: String, @Field("course_id") course_id: Int, @Field("type") type: Int=0): Observable<ResWrapper<LessonReadResp>>

    // 课时的书写
    @FormUrlEncoded
    @POST("api/courseWare/writing")
    fun getLessonWriting(@Field("token") token: String, @Field("course_id") course_id: Int, @Field("type") type: Int=0): Observable<ResWrapper<List<LessonWritingResp>>>

    // 课时的歌曲
    @FormUrlEncoded
    @POST("api/courseWare/song")
    fun getLessonSong(@Field("token") token: String, @Field("course_id") course_id: Int, @Field("type") type: Int=0): Observable<ResWrapper<LessonSongResp>>

    // 获取发现列表
    @POST("api/experience/list")
    fun discoveryList(): Observable<ResWrapper<List<Discovery>>>

    // 获取发现的游戏
    @FormUrlEncoded
    @POST("api/experience/detail")
    fun getDiscoveryLessonGame(@Field("experience_id") id: Int): Observable<ResWrapper<LessonGameResp>>

    // 获取发现的单词
    @FormUrlEncoded
    @POST("api/experience/detail")
    fun getDiscoveryLessonWord(@Field("experience_id") id: Int): Observable<ResWrapper<List<LessonWordResp>>>

    // 获取发现的单词2
    @FormUrlEncoded
    @POST("api/experience/detail")
    fun getDiscoveryLessonWordTwo(@Field("experience_id") id: Int): Observable<ResWrapper<List<LessonWordResp>>>

    // 获取发现的口语练习
    @FormUrlEncoded
    @POST("api/experience/detail")
    fun getDiscoveryLessonSpeaking(@Field("experience_id") id: Int): Observable<ResWrapper<List<LessonWordResp>>>

    // 获取发现的阅读
    @FormUrlEncoded
    @POST("api/experience/detail")
    fun getDiscoveryLessonReading(@Field("experience_id") id: Int): Observable<ResWrapper<List<LessonReadResp.ReadingModel>>>

    // 获取发现的书写
    @FormUrlEncoded
    @POST("api/experience/detail")
    fun getDiscoveryLessonWriting(@Field("experience_id") id: Int): Observable<ResWrapper<List<LessonWritingResp>>>

    // 获取发现的歌曲
    @FormUrlEncoded
    @POST("api/experience/detail")
    fun getDiscoveryLessonSong(@Field("experience_id") id: Int): Observable<ResWrapper<LessonSongResp>>

    // 课程关联
    @FormUrlEncoded
    @POST("api/courseWare/relation")
    fun courseRelation(@Field("token") token: String, @Field("course_id") courseId: Int, @Field("mode") mode: Int): Observable<ResWrapper<List<CourseRelationListResp>>>
}
