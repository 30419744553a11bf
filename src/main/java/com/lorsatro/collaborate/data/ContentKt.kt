@file:JvmName("ContentKt")

package com.lorsatro.collaborate.data

/**
 * Private keys, visible only inside this file.
 */
private const val KEY_WEB_DESCRIPTION = "web_description"

/**
 * ActionList keys. "items" holds list entries, each marked by "has_details".
 */
private const val KEY_ACTIONLIST_COST = "cost"
private const val KEY_ACTIONLIST_FREQUENCY = "frequency"
private const val KEY_ACTIONLIST_CUSTOM_FREQUENCY = "custom_frequency"
private const val KEY_ACTIONLIST_HAS_JOURNAL = "journal_list"
private const val KEY_ACTIONLIST_ITEMS = "items"
private const val KEY_ACTIONLIST_ITEM_HAS_DETAILS = "has_details"

private const val KEY_GALLERY_PHOTOS = "photos"

/**
 * Podcast keys keep a web URL apart from an RSS URL.
 */
private const val KEY_PODCAST_WEB_URL = "web_url"
private const val KEY_PODCAST_RSS_URL = "rss_url"

private const val KEY_PRODUCT_REVIEWIMAGE = "review_image_url"
private const val KEY_PRODUCT_LISTINGIMAGE = "listing_image_url"
private const val KEY_PRODUCT_REVIEWVIDEO = "review_video_url"

private const val KEY_QUESTION_SENDTO = "send_to"
