/*
 * Holds one user record's id, name, child name, child id and mobile, all as strings.
 */
package com.jalratra.kiss.model

data class UserDetailResp (val id: String, val name: String, val child_name: String, val child_id: String,val mobile: String)
