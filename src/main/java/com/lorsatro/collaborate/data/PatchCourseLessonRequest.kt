/*
 * Wraps PatchCourseLessonData in a nullable field named data.
 */
package com.lorsatro.collaborate.data

class PatchCourseLessonRequest(val data: PatchCourseLessonData?) {
}
