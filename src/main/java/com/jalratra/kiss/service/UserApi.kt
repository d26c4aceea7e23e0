/*
 * Declares the account, child-profile, course-record, upload and version endpoints as Retrofit
 * method signatures, where the annotations alone fix the path, the HTTP method and how each
 * argument is encoded. Each call returns an RxJava Observable of a ResWrapper around a nullable
 * payload, so a null payload inside a wrapper is a separate case from a failed request. Calls that
 * act on a signed-in account send the token as an ordinary form field, not as a header.
 */
package com.jalratra.kiss.service

import com.jalratra.kiss.core.ResWrapper
import com.jalratra.kiss.model.ChildrenListResp
import com.jalratra.kiss.model.GetCodeResp
import com.jalratra.kiss.model.LoginResp
import com.jalratra.kiss.model.MineMemberInfoResp
import com.jalratra.kiss.model.PrivacyVersionResp
import com.jalratra.kiss.model.ScanChildResp
import com.jalratra.kiss.model.UpdateResp
import com.jalratra.kiss.model.UploadResp
import com.jalratra.kiss.model.UserDetailResp

import io.reactivex.Observable

import okhttp3.MultipartBody

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface UserApi {

    @FormUrlEncoded
    @POST("api/mobile/codeLogin")
    fun codeLogin(@Field("mobile") mobile: String,
                  @Field("code") code: Int,
                  @Field("password") password: String
    ): Observable<ResWrapper<LoginResp?>>

    @FormUrlEncoded
    @POST("api/mobile/passwordLogin")
    fun passwordLogin(@Field("mobile") mobile: String,
                      @Field("password") password: String
    ): Observable<ResWrapper<LoginResp?>>

    @FormUrlEncoded
    @POST("api/mobile/resetPassword")
    fun resetPassword(@Field("mobile") mobile: String,
                      @Field("code") code: Int,
                      @Field("password") password: String
    ): Observable<ResWrapper<LoginResp?>>

    @FormUrlEncoded
    @POST("api/mobile/otherLogin")
    fun otherLogin(
            @Field("uid") uid: String,
            @Field("type") type: String,
            @Field("avatar") avatar: String?,
            @Field("name") name: String?,
            @Field("birthday") birthday: String?,
            @Field("prov") prov: String?,
            @Field("city") city: String?,
            @Field("sex") sex: Int
    ): Observable<ResWrapper<LoginResp?>>

    /**
     * Sends the mobile, code and password of a normal sign-up together with the same third-party
     * fields as otherLogin, and the nullable ones are skipped when null in the same way.
     */
    @FormUrlEncoded
    @POST("api/mobile/otherRegister")
    fun otherRegister(
            @Field("mobile") mobile: String,
            @Field("code") code: Int,
            @Field("password") password: String,
            @Field("uid") uid: String,
            @Field("type") type: String,
            @Field("avatar") avatar: String?,
            @Field("name") name: String?,
            @Field("birthday") birthday: String?,
            @Field("prov") prov: String?,
            @Field("city") city: String?,
            @Field("sex") sex: Int
    ): Observable<ResWrapper<LoginResp?>>

    /**
     * All six parameters are non-null, so every pair is always sent; childSex goes out under the
     * wire name child_sex.
     */
    @FormUrlEncoded
    @POST("api/user/complete")
    fun userComplete(
            @Field("token") token: String,
            @Field("child_sex") childSex: Int,
            @Field("child_name") child_name: String,
            @Field("child_birthday") child_birthday: String,
            @Field("child_years") child_years: Int,
            @Field("child_avatar") child_avatar: String
    ): Observable<ResWrapper<Any?>>

    @FormUrlEncoded
    @POST("common/code")
    fun getCode(
            @Field("mobile") mobile: String,
            @Field("type") type: Int
    ): Observable<ResWrapper<GetCodeResp?>>


    @FormUrlEncoded
    @POST("api/user/detail")
    fun userDetail(
            @Field("token") token: String
    ): Observable<ResWrapper<UserDetailResp?>>


    @FormUrlEncoded
    @POST("api/user/replace")
    fun replaceChild(
            @Field("token") token: String,
            @Field("child_id") child_id: Int
    ): Observable<ResWrapper<Any?>>


    /**
     * A null list inside the wrapper is a different result from an empty list, and callers have to
     * handle both.
     */
    @FormUrlEncoded
    @POST("api/user/children")
    fun listChildren(
            @Field("token") token: String
    ): Observable<ResWrapper<List<ChildrenListResp>?>>

    @FormUrlEncoded
    @POST("api/child/store")
    fun scanChild(
            @Field("token") token: String,
            @Field("code") code: String
    ): Observable<ResWrapper<ScanChildResp?>>

    /**
     * The Kotlin defaults let callers omit the four optional values, and null fields are skipped,
     * so uploadRecord(t, 5, 1, length = 30L) sends only token, course_id=5, type=1 and length=30.
     */
    @FormUrlEncoded
    @POST("api/courseWare/record")
    fun uploadRecord(
            @Field("token") token: String,
            @Field("course_id") course_id: Int,
            @Field("type") type: Int,
            @Field("length") length: Long? = null,
            @Field("score") score: Int? = null,
            @Field("reading_id") reading_id: Int? = null,
            @Field("follow_url") followUrl: String? = null
    ): Observable<ResWrapper<Any?>>

    /**
     * The part has no name in its annotation, so the MultipartBody.Part passed in must carry its
     * own form-data name and content.
     */
    @Multipart
    @POST("common/upload")
    fun uploadFile(@Part body: MultipartBody.Part): Observable<ResWrapper<UploadResp?>>

    /**
     * menu travels in the URL query rather than in the multipart body, and it becomes menu=reading
     * when the caller omits it.
     */
    @Multipart
    @POST("common/upload/audio/add")
    fun uploadAudio(@Part body: MultipartBody.Part,
                    @Query("menu") menu: String = "reading"
    ): Observable<ResWrapper<UploadResp?>>

    /**
     * POST with no body or parameters, so the response depends on the path alone.
     */
    @POST("api/version/andriod")
    fun update(): Observable<ResWrapper<UpdateResp?>>

    @POST("api/version/privacy")
    fun getPrivacy(): Observable<ResWrapper<PrivacyVersionResp?>>

    /**
     * Here code is a String and goes out exactly as given, unlike the Int code of the login calls.
     */
    @FormUrlEncoded
    @POST("api/user/check-mobile-code")
    fun deleteCheck(
            @Field("token") token: String,
            @Field("code") code: String
    ): Observable<ResWrapper<Any?>>

    @FormUrlEncoded
    @POST("api/user/cancel")
    fun cancelAccount(
            @Field("token") token: String
    ): Observable<ResWrapper<Any?>>

    @FormUrlEncoded
    @POST("api/child/report/index")
    fun childReportInfo(
            @Field("token") token: String
    ): Observable<ResWrapper<MineMemberInfoResp?>>
}
