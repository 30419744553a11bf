/*
 * Carries a lesson's is_completed flag, which may be null.
 */
package com.lorsatro.collaborate.data

data class PatchCourseLessonData(val is_completed: Boolean?) {
}
