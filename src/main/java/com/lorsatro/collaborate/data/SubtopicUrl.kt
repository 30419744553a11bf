/*
 * Pairs a display name with a URL string, both empty by default.
 */
package com.lorsatro.collaborate.data

class SubtopicUrl(
    var name: String = "",
    var url: String = ""
)
