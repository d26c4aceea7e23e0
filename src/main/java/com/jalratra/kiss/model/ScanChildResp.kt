/*
 * Immutable pairing of one Child with a list of Level values.
 */
package com.jalratra.kiss.model

data class ScanChildResp(
    val child: Child,
    val level: List<Level>
)
