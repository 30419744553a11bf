/*
 * Wraps one PostMobileConfigData value under a single data property that may be null.
 */
package com.lorsatro.collaborate.data

data class PostMobileConfig(
    val data: PostMobileConfigData?
)
