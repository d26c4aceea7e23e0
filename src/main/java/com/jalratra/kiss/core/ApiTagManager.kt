/*
 * Tracks in-flight RxJava observers by string tag in one shared map, so repeated requests can be
 * dropped or superseded and pending ones cancelled.
 */
package com.jalratra.kiss.core

import androidx.collection.ArrayMap
import io.reactivex.observers.DisposableObserver

class ApiTagManager private constructor(){

    /**
     * When the tag is already present, the incoming observer is disposed at once and the stored
     * one keeps running.
     */
    fun add1(tag: String?, observer: DisposableObserver<*>){
        requireNotNull(tag){ "tag不能为null" }
        for (oldTag in maps.keys) {//对象遍历
            if (tag == oldTag) {//已存在
                observer.dispose()
                return
            }
        }
        maps[tag] = observer
    }

    fun add2(tag: String?, observer: DisposableObserver<*>){
        requireNotNull(tag){ "tag不能为null" }
        //保证只有一个相同的Tag
        cancel(tag)
        maps[tag] = observer
    }

    fun remove(tag: String?){
        if(tag==null) return
        if (!maps.isEmpty()) {
            maps.remove(tag)
        }
    }

    fun removeAll(){
        if (!maps.isEmpty()) {
            maps.clear()
        }
    }

    /**
     * An entry whose observer is already disposed stays in the map; only live observers are
     * disposed and removed.
     */
    fun cancel(tag: String) {
        if (maps.isEmpty()) {
            return
        }
        val observer = maps[tag] ?:return
        if (!observer.isDisposed) {
            observer.dispose()
            maps.remove(tag)
        }
    }

    fun cancelAll(){
        if (maps.isEmpty()) {
            return
        }
        //遍历Keys来自动取消订阅
        for (tag in maps.keys.toList()) {
            cancel(tag)
        }
    }

    companion object {
        private val instance = ApiTagManager()
        fun getInstance() = instance
    }

    private val maps: ArrayMap<String, DisposableObserver<*>>

    init {
        maps = ArrayMap()
    }
}
