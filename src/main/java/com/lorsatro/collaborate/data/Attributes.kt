/*
 * Holds an email that is null when the data omits it.
 */
package com.lorsatro.collaborate.data

data class Attributes(
    val email: String?
)
