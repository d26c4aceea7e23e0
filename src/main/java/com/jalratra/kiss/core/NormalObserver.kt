/*
 * Turns the Rx events of a wrapped API response into success or failure callbacks. onStart checks
 * connectivity, then registers the tag with the repeat count and shows the optional loading view.
 * onNext routes each wrapper by its errorCode, and onError maps the throwable to an ApiErrorType
 * before calling onFailure. onComplete and onError both call removeTag and hide the loading view.
 * Those handlers are final, so subclasses only supply onSuccess and the other IObserver callbacks.
 */
package com.jalratra.kiss.core

import com.orhanobut.logger.Logger
import com.jalratra.kiss.controllers.ToastManager
import com.jalratra.kiss.widget.ProgressLoading

import io.reactivex.observers.DisposableObserver

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import retrofit2.HttpException

abstract class NormalObserver<T>(var loading: ProgressLoading? = null,
                                 override var showToast: Boolean = true,
                                 override var tag: String? = null,
                                 override var repeat: Int = 0): DisposableObserver<ResWrapper<T?>>(), IObserver<T> {
    override fun onStart() {
        // When offline, only the toast is shown: no tag is added and no loading view appears, but
        // the subscription still goes on.
        if (!isConnected()) {
            if (showToast) {
                ToastManager.instance.showToast("网络异常")
            }
        } else {
            addTag(this, repeat)
            loading?.showLoading()
        }
    }

    final override fun onComplete() {
        removeTag()
        loading?.hideLoading()
        onFinish()
    }

    final override fun onError(e: Throwable) {
        e.message?.let{message->
            Logger.t("KidsKiss").e(message, e)
        }
        removeTag()
        // HTTP codes other than the three listed, and any other throwable type, fall back to
        // UNEXPECTED_ERROR.
        val type: ApiErrorType = when {
            e is HttpException -> {
                when(e.code()) {
                    ApiErrorType.INTERNAL_SERVER_ERROR.code -> ApiErrorType.INTERNAL_SERVER_ERROR
                    ApiErrorType.BAD_GATEWAY.code -> ApiErrorType.BAD_GATEWAY
                    ApiErrorType.NOT_FOUND.code -> ApiErrorType.NOT_FOUND
                    else -> ApiErrorType.UNEXPECTED_ERROR
                }
            }
            e is UnknownHostException -> ApiErrorType.NETWORK_NOT_CONNECT
            e is ConnectException -> ApiErrorType.NETWORK_NOT_CONNECT
            e is SocketTimeoutException -> ApiErrorType.CONNECTION_TIMEOUT
            else -> ApiErrorType.UNEXPECTED_ERROR
        }
        if (showToast) {
            ToastManager.instance.showToast(type.message)
        }
        // Unlike onNext, this passes no data and uses the enum name rather than a server message.
        onFailure(null, type.code, type.name, tag)
        loading?.hideLoading()
    }

    final override fun onNext(t: ResWrapper<T?>) {
        // This runs on every response, before the success check.
        checkLogin(t)
        // Only errorCode 0 counts as success. Any other code shows the server's errorMsg and still
        // hands the payload to onFailure.
        if (t.errorCode == 0) {
            onSuccess(t.data, t.errorCode, t.errorMsg, tag)
        } else {
            if (showToast) {
                ToastManager.instance.showToast(t.errorMsg)
            }
            onFailure(t.data, t.errorCode, t.errorMsg, tag)
        }
    }

    abstract fun onSuccess(data: T?, code: Int, msg: String?, tag: Any?)
}
