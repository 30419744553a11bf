/*
 * Wraps one AddConfigs value under a single data property that may be null.
 */
package com.lorsatro.collaborate.data

data class PostEnterpriseMobileConfigsRequest(
    val data: AddConfigs?
)
