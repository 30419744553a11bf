package com.lorsatro.collaborate.data

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also generates a no-arg constructor. JSON "id" is read
 * into token.
 */
data class Member(@SerializedName("id") var token : String = "",

                  @SerializedName("name") var memberName : String = "",

                  @SerializedName("email") var memberEmail : String = "",

                  @SerializedName("password") var memberPassword : String = "",

                  @SerializedName("tags") var memberTags: List<MemberTag> = emptyList(),
                  @SerializedName("courses") var memberCourses: List<MemberCourse> = emptyList())
