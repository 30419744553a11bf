/*
 * A course entry holding an id and title, both defaulting to empty strings.
 */
package com.lorsatro.collaborate.data

class MemberCourse(
        var id: String = "",
        var title: String = "")
