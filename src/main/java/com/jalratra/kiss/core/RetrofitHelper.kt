/*
 * Provides Rx transformers that end a stream at its activity's or fragment's DESTROY event and
 * subscribe upstream on the IO scheduler.
 */
package com.jalratra.kiss.core

import com.jalratra.kiss.ui.BaseActivity
import com.jalratra.kiss.ui.BaseFragment
import com.trello.rxlifecycle3.android.ActivityEvent
import com.trello.rxlifecycle3.android.FragmentEvent
import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

fun <T> ioMain(act: BaseActivity) = object : ObservableTransformer<T, T> {
    // Results are delivered on the Android main thread, so observers may update views directly.
    override fun apply(upstream: Observable<T>): Observable<T> =
            upstream.compose(act.bindUntilEvent(ActivityEvent.DESTROY))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
}

/**
 * Same as the activity version, but bound to the fragment's lifecycle.
 */
fun <T> ioMain(frag: BaseFragment) = object : ObservableTransformer<T, T> {
    override fun apply(upstream: Observable<T>): Observable<T> =
            upstream.compose(frag.bindUntilEvent(FragmentEvent.DESTROY))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
}

/**
 * Unlike ioMain, results are also observed on an IO thread, so downstream code must not touch
 * views.
 */
fun <T> io(act: BaseActivity) = object : ObservableTransformer<T, T> {
    override fun apply(upstream: Observable<T>): Observable<T> =
            upstream.compose(act.bindUntilEvent(ActivityEvent.DESTROY))
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
}
