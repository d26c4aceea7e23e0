package com.jalratra.kiss.model

/**
 * status 1 marks a newly registered account; status 0 (third-party login) an unbound uid with no
 * token. child_name is empty while the account has no child.
 */
data class LoginResp(
    val token: String,
    val mobile: String,
    val status: Int,
    val child_name: String?
)
