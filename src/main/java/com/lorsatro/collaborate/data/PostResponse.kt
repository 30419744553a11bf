/*
 * Holds an optional ResponseData payload in its data field; the default is null, so an instance
 * can be built with no arguments.
 */
package com.lorsatro.collaborate.data

data class PostResponse(val data: ResponseData? = null)
