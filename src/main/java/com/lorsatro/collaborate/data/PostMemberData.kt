/*
 * Carries a member's name, email and password, each read-only and allowed null.
 */
package com.lorsatro.collaborate.data

data class PostMemberData(
    val name: String?,
    val email: String?,
    val password: String?
)
