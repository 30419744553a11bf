/*
 * Holds a button's target, label and URL as parsed by Gson.
 */
package com.lorsatro.collaborate.data

import android.text.TextUtils
import com.lorsatro.collaborate.utilities.formatUrl
import com.lorsatro.collaborate.utilities.isValidURL
import com.google.gson.annotations.SerializedName

class FeatureButton(
	@SerializedName("target")
	var target: String = "",
	@SerializedName("target_label")
	var targetLabel: String = "",
	@SerializedName("target_url")
	var targetUrl: String = ""
) {

	/**
	 * This value is computed on every read and never stored. It is empty unless targetUrl is
	 * non-empty and its formatted form passes isValidURL.
	 */
	val formatTargetUrl: String get() {
		return if (!TextUtils.isEmpty(this.targetUrl) && isValidURL(formatUrl(this.targetUrl))) {
			formatUrl(this.targetUrl)
		} else {
			""
		}
	}
}
