/*
 * Wraps PatchMemberData in a nullable field named data, like the other patch wrappers.
 */
package com.lorsatro.collaborate.data

class PatchMemberRequest(val data: PatchMemberData?) {
}
