package com.jalratra.kiss.utilities

import com.arialyy.aria.core.download.DownloadGroupTarget

/**
 * Starts the group download built by Aria.download(..).loadGroup(..)...; progress reaches the
 * registered listener proxy.
 */
fun DownloadGroupTarget.startTask() = create()
