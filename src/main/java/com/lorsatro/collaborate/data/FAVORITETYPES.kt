/*
 * Lists the kinds of content a favorite can refer to. FavoriteContent defaults to TOPIC.
 */
package com.lorsatro.collaborate.data

enum class FAVORITETYPES {
	TOPIC,
	DIRECTORY,
	COURSE,
	SUMMIT,
	ACTIONLIST,
	PODCAST,
	VIRTUALEVENT
}
