package com.jalratra.kiss.core

/**
 * The states a paged list shows (see RVObserver).
 */
interface LoadView {
    fun showError()
    /**
     * No connection has its own state, apart from showError.
     */
    fun showNoNetwork()
    fun showEmpty()
    fun showContent()
}
