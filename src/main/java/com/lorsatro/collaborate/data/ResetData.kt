package com.lorsatro.collaborate.data

/**
 * The e-mail address to send the password reset to.
 */
data class ResetData(
    val email: String?
)
