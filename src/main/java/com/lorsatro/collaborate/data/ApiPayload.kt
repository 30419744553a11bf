package com.lorsatro.collaborate.data

/**
 * One state of a request: LOADING first, then SUCCESS with its data or ERROR with the exception
 * that ended it.
 */
class ApiPayload<T>(val status: Status, val data: T? = null, val exception: Throwable? = null) {

    enum class Status { LOADING, ERROR, SUCCESS }
}
