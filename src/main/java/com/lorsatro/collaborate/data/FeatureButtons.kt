/*
 * Pairs the left and right FeatureButton under the JSON keys "left" and "right". Each one defaults
 * to an empty button.
 */
package com.lorsatro.collaborate.data

import com.google.gson.annotations.SerializedName

class FeatureButtons(
	@SerializedName("left")
	var leftButton: FeatureButton = FeatureButton(),
	@SerializedName("right")
	var rightButton: FeatureButton = FeatureButton()
)
