package com.lorsatro.collaborate.api

import com.google.gson.annotations.SerializedName

/**
 * The server's envelope {"data": …} for replies that have no response class of their own.
 */
class DataResponse<T>(@SerializedName("data") val data: T)
