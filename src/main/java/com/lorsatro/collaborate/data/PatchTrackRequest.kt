/*
 * Wraps one UpdateTrackData under a single data property, which may be null.
 */
package com.lorsatro.collaborate.data

data class PatchTrackRequest(
    val data: UpdateTrackData?
)
