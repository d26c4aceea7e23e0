/*
 * Immutable member record; the today, week and total time counters are strings, not numbers.
 */
package com.jalratra.kiss.model

data class MineMemberInfoResp(
    val avatar: String,
    val ended_at: String,
    val get_all_level: List<GetAllLevel>,
    val id: Int,
    val name: String,
    val today_times: String,
    val login_days: Int,
    val total_times: String,
    val week_times: String
) {


}
