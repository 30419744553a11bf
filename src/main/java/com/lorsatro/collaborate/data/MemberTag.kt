/*
 * A tag whose natural order is the case-sensitive string order of name alone. Sorting ignores id,
 * code and category.
 */
package com.lorsatro.collaborate.data

class MemberTag(
        var id: String = "",
        var name: String = "",
        var code: String = "",
        var category: String = "") : Comparable<MemberTag> {
    override operator fun compareTo(other: MemberTag): Int {
        return name.compareTo(other.name)
    }
}
