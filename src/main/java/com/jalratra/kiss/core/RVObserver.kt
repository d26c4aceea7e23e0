/*
 * Base Rx observer for paged API calls: it receives ResWrapper responses, drives a LoadView's
 * states and passes results to onSuccess or onFailure. onStart registers the observer by tag when
 * connected, and onComplete or onError removes that tag, with onComplete then calling onFinish.
 * The terminal callbacks are final, so subclasses implement only onSuccess and the other IObserver
 * hooks.
 */
package com.jalratra.kiss.core

import com.orhanobut.logger.Logger
import com.jalratra.kiss.controllers.ToastManager
import io.reactivex.observers.DisposableObserver
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.HttpException

abstract class RVObserver<T>(loadView: LoadView, var page: Int, override var showToast: Boolean = true, override var tag: String? = null, override var repeat: Int = 0) : DisposableObserver<ResWrapper<T?>>(), IObserver<T> {
    var loadView: LoadView? = loadView
    var isFirstLoad: Boolean = true

    override fun onStart() {
        // When offline it only shows a toast and skips addTag; the subscription itself still goes
        // ahead.
        if (!isConnected()) {
            if (showToast) ToastManager.getInstance().showToast("网络异常")
            return
        }
        addTag(this, repeat)
    }

    final override fun onComplete() {
        removeTag()
        onFinish()
    }

    final override fun onError(e: Throwable) {
        Logger.t("DemoApp").e(e.message ?: e.toString(), e)
        removeTag()
        // HTTP status codes map to their matching ApiErrorType and other failures to network
        // types; only page 1 changes the LoadView, so a failed later page keeps the content
        // already shown.
        val type = if (e is HttpException) {
            if (page == 1) loadView?.showError()
            when (e.code()) {
                ApiErrorType.INTERNAL_SERVER_ERROR.code -> ApiErrorType.INTERNAL_SERVER_ERROR
                ApiErrorType.BAD_GATEWAY.code -> ApiErrorType.BAD_GATEWAY
                ApiErrorType.NOT_FOUND.code -> ApiErrorType.NOT_FOUND

                else -> ApiErrorType.UNEXPECTED_ERROR
            }
        } else {
            if (page == 1) loadView?.showNoNetwork()
            when (e) {
                is UnknownHostException -> ApiErrorType.NETWORK_NOT_CONNECT
                is ConnectException -> ApiErrorType.NETWORK_NOT_CONNECT
                is SocketTimeoutException -> ApiErrorType.CONNECTION_TIMEOUT
                else -> ApiErrorType.UNEXPECTED_ERROR
            }
        }
        if (showToast) ToastManager.getInstance().showToast(type.message)
        onFailure(null, type.code, type.name, tag)
    }

    final override fun onNext(t: ResWrapper<T?>) {
        // checkLogin sees every response before errorCode is checked.
        checkLogin(t)
        if (t.errorCode == 0) {
            showLoadView(t.data)
            // Data may be null on success (onSuccess takes T?), as NormalObserver passes it.
            onSuccess(t.data, t.errorCode, t.errorMsg, tag)
        } else {
            // Any non-zero errorCode shows the error view, whatever the page.
            loadView?.showError()
            onFailure(t.data, t.errorCode, t.errorMsg, tag)
        }
    }

    /**
     * Only List data changes the view: an empty list on page 1 shows the empty state, an empty
     * list on page 2 only toasts, and a non-empty list shows content.
     */
    private fun showLoadView(data: T?) {
        if (data is List<*>) {
            if (data.isEmpty()) {
                if (page == 1) {
                    loadView?.showEmpty()
                } else {
                    ToastManager.getInstance().showToast("没有更多数据")
                }
            } else {
                loadView?.showContent()
            }
        }
    }

    abstract fun onSuccess(data: T?, code: Int, msg: String?, tag: Any?)
}
