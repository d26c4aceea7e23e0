/*
 * Pairs an optional child with its levels and the user and child ids.
 */
package com.jalratra.kiss.model

data class ChildrenListResp(
    val get_children: Child?,
    val get_level: List<Level>,
    val user_id: Int,
    val child_id: Int
)
