/*
 * Wraps an ItemNumberData payload in a nullable data field, which has no default, so callers must
 * pass a value or null.
 */
package com.lorsatro.collaborate.data

data class PostTrackItemRequest(val data: ItemNumberData?)
