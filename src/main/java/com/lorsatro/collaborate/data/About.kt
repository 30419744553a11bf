/*
 * Holds content that Gson fills from JSON, where @SerializedName maps the snake_case keys onto the
 * properties, and every field starts as an empty string. Each format getter passes its raw URL
 * through formatUrl and returns the result only if isValidURL accepts it, otherwise an empty
 * string.
 */
package com.lorsatro.collaborate.data

import com.lorsatro.collaborate.utilities.formatUrl
import com.lorsatro.collaborate.utilities.isValidURL
import com.google.gson.annotations.SerializedName

class About(var title: String = "",
            @SerializedName("description")
			var descr: String = "",
            @SerializedName("video_url")
			var videoUrl: String = "",
            @SerializedName("image_url")
			var imageUrl: String = "",
            @SerializedName("action_bar_text")
			var actionBarText: String = "",
            @SerializedName("action_bar_url")
			var actionBarUrl: String = "",
            @SerializedName(KEY_APP_SETUP_ABOUT_PLATFORM_VER)
			var platformVersion: String = "",
            @SerializedName(KEY_APP_SETUP_ABOUT_PRIVACY_POLICY_URL)
			var privacyPolicyUrl: String = "")
{
	val formatVideoUrl: String
		get()
		{
			// Only the video URL passes true as formatUrl's second argument, and the formatted
			// string is built twice, once to validate it and once to return it.
			if (!videoUrl.isNullOrEmpty() && isValidURL(formatUrl(videoUrl, true)))
			{
				return formatUrl(videoUrl, true)
			}
			return ""
		}

	val formatImageUrl: String
		get()
		{
			if (!imageUrl.isNullOrEmpty() && isValidURL(formatUrl(imageUrl)))
			{
				return formatUrl(imageUrl)
			}
			return ""
		}

	val formatActionBarUrl: String
		get()
		{
			if (!actionBarUrl.isNullOrEmpty() && isValidURL(formatUrl(actionBarUrl)))
			{
				return formatUrl(actionBarUrl)
			}
			return ""
		}

	/**
	 * Callers get an empty string, never null, when the value is missing or fails validation, so
	 * checking for empty is the only test they need.
	 */
	val formatPrivacyPolicyUrl: String
		get()
		{
			if (!privacyPolicyUrl.isNullOrEmpty() && isValidURL(formatUrl(privacyPolicyUrl)))
			{
				return formatUrl(privacyPolicyUrl)
			}
			return ""
		}
}
