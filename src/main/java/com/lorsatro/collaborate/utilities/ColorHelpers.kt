package com.lorsatro.collaborate.utilities

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.lorsatro.collaborate.CreatorApplication
import com.lorsatro.collaborate.R

/*
 * The colours of a launched (switched) app: UserPreferences.appColors holds its light, medium
 * and dark hex colours; an empty or unreadable one falls back to the app's own R.color.light,
 * R.color.medium or R.color.dark.
 */

@ColorInt
private fun appColor(hex: String, @ColorRes fallback: Int): Int {
    if (hex.isNotEmpty()) {
        try {
            return Color.parseColor(hex)
        } catch (e: IllegalArgumentException) {
            // unreadable colour: the app's own colour below
        }
    }
    return ContextCompat.getColor(CreatorApplication.applicationContext(), fallback)
}

@ColorInt
private fun lightColor(): Int = appColor(UserPreferences.appColors.first, R.color.light)

@ColorInt
private fun mediumColor(): Int = appColor(UserPreferences.appColors.second, R.color.medium)

@ColorInt
private fun darkColor(): Int = appColor(UserPreferences.appColors.third, R.color.dark)

private fun View.dpToPx(dp: Float): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics).toInt()

// A card keeps its rounded corners and elevation when its colour changes.
private fun View.paintBackground(@ColorInt color: Int) {
    if (this is CardView) setCardBackgroundColor(color) else setBackgroundColor(color)
}

// Backgrounds

fun setDarkBackground(view: View) {
    view.setBackgroundColor(darkColor())
}

/**
 * A top-to-bottom gradient from the light colour to white.
 */
fun View.setGradientBackground() {
    background = GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM,
        intArrayOf(lightColor(), Color.WHITE)
    )
}

@JvmName("setGradientBackgroundOf")
fun setGradientBackground(view: View) = view.setGradientBackground()

/**
 * The light colour with a 2 dp line of the medium colour along the bottom (title bars).
 */
fun View.setBottomBorderBackground() {
    val border = ColorDrawable(mediumColor())
    val fill = ColorDrawable(lightColor())
    background = LayerDrawable(arrayOf<Drawable>(border, fill)).apply {
        setLayerInset(1, 0, 0, 0, dpToPx(2f))
    }
}

@JvmName("setBottomBorderBackgroundOf")
fun setBottomBorderBackground(view: View) = view.setBottomBorderBackground()

/**
 * A white field with a 1 dp medium-coloured border and rounded corners.
 */
fun EditText.setBorderBackground() {
    background = GradientDrawable().apply {
        setColor(Color.WHITE)
        setStroke(dpToPx(1f), mediumColor())
        cornerRadius = dpToPx(4f).toFloat()
    }
}

fun View.setLightBackgroundColor() {
    paintBackground(lightColor())
}

@JvmName("setLightBackgroundColorOf")
fun setLightBackgroundColor(view: View) = view.setLightBackgroundColor()

fun View.setMediumBackgroundColor() {
    paintBackground(mediumColor())
}

fun View.setDarkBackgroundColor() {
    paintBackground(darkColor())
}

@JvmName("setDarkBackgroundColorOf")
fun setDarkBackgroundColor(view: View) = view.setDarkBackgroundColor()

fun View.setMediumLineDivider() {
    setBackgroundColor(mediumColor())
}

fun Button.setDarkButton() {
    ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(darkColor()))
    setTextColor(Color.WHITE)
}

/**
 * Tints the drawable with the colour (icons of a text view).
 */
fun Drawable.setColorFilter(@ColorInt color: Int) {
    colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
}

// Text colours

fun TextView.setDarkTextColor() {
    setTextColor(darkColor())
}

@JvmName("setDarkTextColorOf")
fun setDarkTextColor(textView: TextView) = textView.setDarkTextColor()

fun TextView.setMediumTextColor() {
    setTextColor(mediumColor())
}

@JvmName("setMediumTextColorOf")
fun setMediumTextColor(textView: TextView) = textView.setMediumTextColor()

fun setLightTextColor(textView: TextView) {
    textView.setTextColor(lightColor())
}

// Tabs (on the dark app bar)

fun setMediumSelectedTabIndicatorColor(tabLayout: TabLayout) {
    tabLayout.setSelectedTabIndicatorColor(mediumColor())
}

/**
 * Light text for the tabs, white for the selected one.
 */
fun setTabLightTextColors(tabLayout: TabLayout) {
    tabLayout.setTabTextColors(lightColor(), Color.WHITE)
}

fun setTabIconLightTint(tabLayout: TabLayout) {
    tabLayout.tabIconTint = ColorStateList.valueOf(lightColor())
}

// Navigation drawer (on a dark background)

private val CHECKED_STATE = intArrayOf(android.R.attr.state_checked)
private val DEFAULT_STATE = intArrayOf()

/**
 * The checked item gets the medium colour behind it; the others stay transparent.
 */
fun setItemBackground(navigationView: NavigationView) {
    navigationView.itemBackground = StateListDrawable().apply {
        addState(CHECKED_STATE, ColorDrawable(mediumColor()))
        addState(DEFAULT_STATE, ColorDrawable(Color.TRANSPARENT))
    }
}

private fun navigationItemColors(): ColorStateList =
    ColorStateList(arrayOf(CHECKED_STATE, DEFAULT_STATE), intArrayOf(Color.WHITE, lightColor()))

/**
 * Light item texts, white for the checked item.
 */
fun setItemTextColor(navigationView: NavigationView) {
    navigationView.itemTextColor = navigationItemColors()
}

fun setItemIconTintList(navigationView: NavigationView) {
    navigationView.itemIconTintList = navigationItemColors()
}
