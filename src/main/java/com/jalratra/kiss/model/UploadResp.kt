/*
 * Immutable wrapper around a single url string, with data-class value equality.
 */
package com.jalratra.kiss.model

data class UploadResp(
    val url: String
)
