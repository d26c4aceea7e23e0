/*
 * Declares an open, memberless class; subclasses may extend it and each instance is distinct.
 */
package com.jalratra.kiss.utilities

open class EventMusicSwitch
