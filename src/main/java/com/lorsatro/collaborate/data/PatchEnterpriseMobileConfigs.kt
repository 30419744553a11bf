/*
 * Wraps an UpdateConfigs value in a nullable field named data.
 */
package com.lorsatro.collaborate.data

class PatchEnterpriseMobileConfigs(val data: UpdateConfigs?) {
}
