@file:JvmName("MemberKt")

package com.lorsatro.collaborate.data

const val KEY_MEMBER_NAME = "name"

const val KEY_MEMBER_EMAIL = "email"

const val KEY_MEMBER_PASSWORD = "password"

const val KEY_MEMBER_TAGS = "tags"

const val KEY_MEMBER_COURSES = "courses"
