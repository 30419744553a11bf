/*
 * Nests one PostMemberData under a single nullable data property rather than flat fields.
 */
package com.lorsatro.collaborate.data

data class PostMemberRequest(
    val data: PostMemberData?
)
