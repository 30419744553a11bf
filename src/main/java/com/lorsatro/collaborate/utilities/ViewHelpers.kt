package com.lorsatro.collaborate.utilities

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.os.Bundle
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.lorsatro.collaborate.R
import java.net.HttpURLConnection
import java.net.URL
import java.util.WeakHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException

private const val TAG = "ViewHelpers"
private const val IMAGE_CONNECT_TIMEOUT_MS = 10_000
private const val IMAGE_READ_TIMEOUT_MS = 15_000

// The URL each image view shows last (main thread only), so a slow download never replaces
// the image of a view that was given another URL meanwhile (recycled list rows).
private val requestedImageUrls = WeakHashMap<ImageView, String>()

/**
 * The options a screen was opened with: the nested "intent_options" bundle of the arguments,
 * each value as text. Empty when there is none.
 */
fun Bundle.getQueryOptions(): Map<String, String> {
    val options = LinkedHashMap<String, String>()
    getBundle("intent_options")?.let { intentOptions ->
        for (key in intentOptions.keySet()) {
            @Suppress("DEPRECATION")
            intentOptions.get(key)?.let { options[key] = it.toString() }
        }
    }
    return options
}

@JvmName("getQueryOptionsOf")
fun getQueryOptions(bundle: Bundle): Map<String, String> = bundle.getQueryOptions()

/**
 * Shows an error dialog with the title, the message and an Ok button.
 */
fun Activity.displayErrorMessage(title: String, message: String) {
    AlertDialogHelper(this, title, message).run {
        positiveButton("Ok") {}
        create().show()
    }
}

@JvmName("displayErrorMessageOn")
fun displayErrorMessage(activity: Activity, title: String, message: String) =
    activity.displayErrorMessage(title, message)

/**
 * The error dialog of a failed request: the error title for an error reply from the server, the
 * unexpected-error title for anything else, each with the message [messageId].
 */
fun Activity.displayRequestError(tag: String, exception: Throwable?, @StringRes messageId: Int) {
    if (exception is HttpException) {
        UtilMethods.printLogInfo(tag, "Request failed: ${exception.code()}  ${exception.message() ?: ""} ")
        displayErrorMessage(getString(R.string.error_title), getString(messageId))
    } else {
        exception?.printStackTrace()
        displayErrorMessage(getString(R.string.unexpected_error_title), getString(messageId))
    }
}

fun Activity.hideKeyboard() {
    val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    val view = currentFocus ?: window.decorView
    inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
}

@JvmName("hideKeyboardOf")
fun hideKeyboard(activity: Activity) = activity.hideKeyboard()

/**
 * Shows the message as the field's error when the validator refuses the field's text, and
 * clears the error when it accepts it; callers then test `error == null`.
 */
fun EditText.validate(message: String, validator: (String) -> Boolean) {
    error = if (validator(text.toString())) null else message
}

/**
 * Shows the placeholder at once, then the image at the URL once it has been downloaded on a
 * background thread; for a video (a URL that names one, or bytes that are no image) a frame of
 * it. An empty URL, a failed download or a video without a frame keeps the placeholder.
 */
fun ImageView.loadImageFromUrl(url: String, @DrawableRes default: Int) {
    setImageResource(default)
    requestedImageUrls[this] = url
    if (url.isEmpty()) return

    val imageView = this
    CoroutineScope(Dispatchers.IO).launch {
        val bitmap = if (url.isValidVideoURL()) videoFrame(url) else downloadBitmap(url)
        withContext(Dispatchers.Main) {
            if (bitmap != null && requestedImageUrls[imageView] == url) {
                imageView.setImageBitmap(bitmap)
            }
        }
    }
}

@JvmName("loadImageFromUrlInto")
fun loadImageFromUrl(imageView: ImageView, url: String, @DrawableRes default: Int) =
    imageView.loadImageFromUrl(url, default)

private fun downloadBitmap(url: String): Bitmap? {
    var connection: HttpURLConnection? = null
    return try {
        connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = IMAGE_CONNECT_TIMEOUT_MS
        connection.readTimeout = IMAGE_READ_TIMEOUT_MS
        connection.instanceFollowRedirects = true
        if (connection.responseCode in 200..299) {
            connection.inputStream.use { BitmapFactory.decodeStream(it) } ?: videoFrame(url)
        } else {
            UtilMethods.printLogInfo(TAG, "Image not loaded: ", connection.responseCode, " ", url)
            null
        }
    } catch (e: Exception) {
        UtilMethods.printLogInfo(TAG, "Image not loaded: ", e.toString(), " ", url)
        null
    } finally {
        connection?.disconnect()
    }
}

private fun videoFrame(url: String): Bitmap? {
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(url, HashMap())
        retriever.frameAtTime
    } catch (e: Exception) {
        UtilMethods.printLogInfo(TAG, "No video frame: ", e.toString(), " ", url)
        null
    } finally {
        retriever.release()
    }
}
