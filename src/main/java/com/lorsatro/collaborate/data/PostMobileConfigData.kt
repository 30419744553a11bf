/*
 * Carries a token, a device string and an active flag, where null active differs from false.
 */
package com.lorsatro.collaborate.data

data class PostMobileConfigData(
    val token: String?,
    val device: String?,
    val active: Boolean?
)
