/*
 * Holds a name and a password, either of which may be null.
 */
package com.lorsatro.collaborate.data

data class PatchMemberData(val name: String?, val password: String?) {
}
