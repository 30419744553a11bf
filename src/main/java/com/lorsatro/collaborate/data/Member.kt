/*
 * Defines the member account model that Gson fills from JSON. The key constants name its JSON
 * fields so other code can refer to the same keys, and tags and courses nest as lists of their own
 * types.
 */
package com.lorsatro.collaborate.data

import com.google.gson.annotations.SerializedName

const val KEY_MEMBER_NAME = "name"

const val KEY_MEMBER_EMAIL = "email"

const val KEY_MEMBER_PASSWORD = "password"

const val KEY_MEMBER_TAGS = "tags"

const val KEY_MEMBER_COURSES = "courses"

/**
 * The JSON field id is read into token. Every parameter has a default, so Kotlin also generates a
 * no-argument constructor.
 */
data class Member(@SerializedName("id") var token : String = "",

                  @SerializedName(KEY_MEMBER_NAME) var memberName : String = "",

                  @SerializedName(KEY_MEMBER_EMAIL) var memberEmail : String = "",

                  @SerializedName(KEY_MEMBER_PASSWORD) var memberPassword : String = "",

                  @SerializedName(KEY_MEMBER_TAGS) var memberTags: List<MemberTag> = emptyList(),
                  @SerializedName(KEY_MEMBER_COURSES) var memberCourses: List<MemberCourse> = emptyList())
