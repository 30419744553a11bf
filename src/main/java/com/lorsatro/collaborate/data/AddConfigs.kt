package com.lorsatro.collaborate.data

/**
 * Registers a launched app for this device; active says whether its messages are wanted.
 */
data class AddConfigs(
	val app_id: String?,
	val active: Boolean?
)
