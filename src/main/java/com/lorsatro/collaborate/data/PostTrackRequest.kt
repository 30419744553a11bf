/*
 * Wraps a PatchTrackData payload in a nullable data field; with no default, callers must supply
 * it, even if only as null.
 */
package com.lorsatro.collaborate.data

data class PostTrackRequest(val data: PatchTrackData?)
