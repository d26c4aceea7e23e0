/*
 * Mutable version holder; not a data class, so equals compares identity.
 */
package com.jalratra.kiss.model

class PrivacyVersionResp {
    var version: String = ""
}
