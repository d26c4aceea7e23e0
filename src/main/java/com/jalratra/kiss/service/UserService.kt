/*
 * Exposes UserApi as a process-wide singleton, and each method passes its arguments unchanged and
 * in the same order to an implementation that gsonService builds from the interface annotations.
 * No logic is added, so callers receive exactly the Observable the built implementation returns,
 * and the request runs on whatever client and converters gsonService holds.
 */
package com.jalratra.kiss.service

import com.jalratra.kiss.core.ResWrapper
import com.jalratra.kiss.core.gsonService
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

object UserService : UserApi {

    /**
     * The implementation is built once, when the object is first accessed, and all calls reuse it.
     */
    private val delegate = gsonService.create(UserApi::class.java)

    /**
     * The forwarding is positional, so the argument order must match UserApi exactly; mobile and
     * password are both Strings, so swapping them would still compile and send wrong values.
     */
    override fun codeLogin(mobile: String, code: Int, password: String): Observable<ResWrapper<LoginResp?>> =
            delegate.codeLogin(mobile, code, password)

    override fun passwordLogin(mobile: String, password: String): Observable<ResWrapper<LoginResp?>> =
            delegate.passwordLogin(mobile, password)

    override fun resetPassword(mobile: String, code: Int, password: String): Observable<ResWrapper<LoginResp?>> =
            delegate.resetPassword(mobile, code, password)

    /**
     * Five consecutive String? parameters mean a misordered forward would not be caught by the
     * compiler.
     */
    override fun otherLogin(uid: String, type: String, avatar: String?, name: String?, birthday: String?, prov: String?, city: String?, sex: Int): Observable<ResWrapper<LoginResp?>> =
            delegate.otherLogin(uid, type, avatar, name, birthday, prov, city, sex)

    override fun otherRegister(mobile: String, code: Int, password: String, uid: String, type: String, avatar: String?, name: String?, birthday: String?, prov: String?, city: String?, sex: Int): Observable<ResWrapper<LoginResp?>> =
            delegate.otherRegister(mobile, code, password, uid, type, avatar, name, birthday, prov, city, sex)

    override fun userComplete(token: String, childSex: Int, child_name: String, child_birthday: String, child_years: Int, child_avatar: String): Observable<ResWrapper<Any?>> =
            delegate.userComplete(token, childSex, child_name, child_birthday, child_years, child_avatar)

    override fun getCode(mobile: String, type: Int): Observable<ResWrapper<GetCodeResp?>> =
            delegate.getCode(mobile, type)

    override fun userDetail(token: String): Observable<ResWrapper<UserDetailResp?>> =
            delegate.userDetail(token)

    override fun replaceChild(token: String, child_id: Int): Observable<ResWrapper<Any?>> =
            delegate.replaceChild(token, child_id)

    override fun listChildren(token: String): Observable<ResWrapper<List<ChildrenListResp>?>> =
            delegate.listChildren(token)

    override fun scanChild(token: String, code: String): Observable<ResWrapper<ScanChildResp?>> =
            delegate.scanChild(token, code)

    /**
     * Overrides cannot restate default values but inherit them, so UserService.uploadRecord(token,
     * id, type) still passes null for the other four, and those fields are left out of the
     * request.
     */
    override fun uploadRecord(
            token: String, course_id: Int, type: Int, length: Long?
            , score: Int?, reading_id: Int?, followUrl: String?
    ): Observable<ResWrapper<Any?>> =
            delegate.uploadRecord(token, course_id, type, length, score, reading_id, followUrl)

    override fun uploadFile(body: MultipartBody.Part): Observable<ResWrapper<UploadResp?>> =
            delegate.uploadFile(body)

    /**
     * menu inherits the "reading" default from UserApi, so callers of the singleton may omit it
     * too.
     */
    override fun uploadAudio(body: MultipartBody.Part, menu: String): Observable<ResWrapper<UploadResp?>> =
            delegate.uploadAudio(body, menu)

    /**
     * No arguments, so the call just returns the delegate's Observable.
     */
    override fun update(): Observable<ResWrapper<UpdateResp?>> = delegate.update()

    override fun getPrivacy(): Observable<ResWrapper<PrivacyVersionResp?>> = delegate.getPrivacy()

    override fun deleteCheck(token: String, code: String): Observable<ResWrapper<Any?>> = delegate.deleteCheck(token, code)

    override fun cancelAccount(token: String): Observable<ResWrapper<Any?>> = delegate.cancelAccount(token)

    override fun childReportInfo(token: String): Observable<ResWrapper<MineMemberInfoResp?>> = delegate.childReportInfo(token)
}
