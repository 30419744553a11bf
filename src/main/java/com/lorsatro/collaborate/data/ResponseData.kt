package com.lorsatro.collaborate.data

/**
 * id of the record that a POST or PATCH created or changed; null when the server sent none.
 */
data class ResponseData(val id: String? = null)
