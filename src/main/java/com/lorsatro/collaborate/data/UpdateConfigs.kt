/*
 * Carries a single nullable active flag, so it can be left unset.
 */
package com.lorsatro.collaborate.data

data class UpdateConfigs (
	val active: Boolean?
)
