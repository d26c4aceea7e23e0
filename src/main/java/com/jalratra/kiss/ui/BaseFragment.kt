package com.jalratra.kiss.ui

import com.trello.rxlifecycle3.components.support.RxFragment

/**
 * Base of the app's fragments; RxFragment gives bindUntilEvent for ioMain(frag). Each fragment
 * registers on RxBus2 itself.
 */
abstract class BaseFragment : RxFragment()
