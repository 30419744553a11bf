/*
 * Describes a named subtopic that holds optional content items or a URL, and can be sorted by
 * name.
 */
package com.lorsatro.collaborate.data

class SubTopic (
    var name: String = "",
    var video: Content? = null,
    var article: Content? = null,
    var lesson: Content? = null,
    var resource: Content? = null,
    var actionlist: Content? = null,
    var isUrl: Boolean = false,
    var url: String = "",
    var appName: String = "",
    var uuid: String = ""
): Comparable<SubTopic> {
    override fun compareTo(other: SubTopic): Int {
        // This is case-sensitive String ordering by character code, so "Zeta" sorts before
        // "alpha".
        return name.compareTo(other.name)
    }
}
