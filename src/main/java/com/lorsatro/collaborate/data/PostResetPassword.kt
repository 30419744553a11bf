/*
 * Wraps one ResetData value under a single data property that may be null.
 */
package com.lorsatro.collaborate.data

data class PostResetPassword(
    val data: ResetData?
)
