package com.lorsatro.collaborate.utilities

import android.util.Patterns
import java.net.URI
import java.net.URISyntaxException

private val HAS_SCHEME = Regex("^[a-zA-Z][a-zA-Z0-9+.-]*:")

private val AUDIO_EXTENSIONS = listOf("mp3", "m4a", "aac", "wav", "ogg", "oga", "opus", "flac")
private val VIDEO_EXTENSIONS = listOf("mp4", "m4v", "mov", "webm", "3gp", "mkv", "m3u8")

private val YOUTUBE_SHORT_OR_EMBED = Regex(
    "^https?://(?:www\\.|m\\.)?(?:youtu\\.be/|youtube\\.com/(?:embed|shorts|v)/)([\\w-]{11})(?:[?&#/].*)?$",
    RegexOption.IGNORE_CASE
)
private val VIMEO_PLAYER = Regex(
    "^https?://player\\.vimeo\\.com/video/(\\d{6,11})(?:[?&#/].*)?$",
    RegexOption.IGNORE_CASE
)

/**
 * Makes a link from what the server or the creator typed: trims it, gives a link without a
 * scheme "https://" ("www.site.com" → "https://www.site.com", "//site.com/a" →
 * "https://site.com/a") and encodes spaces. With isVideo, a YouTube short, embed or shorts link
 * becomes its watch page and a Vimeo player link its video page, the forms the player and the
 * thumbnails read. The same input always gives the same result; "" stays "".
 */
fun String.formatUrl(isVideo: Boolean = false): String {
    var url = trim()
    if (url.isEmpty()) return ""

    url = when {
        url.startsWith("//") -> "https:$url"
        !HAS_SCHEME.containsMatchIn(url) -> "https://$url"
        else -> url
    }
    url = url.replace(" ", "%20")

    if (isVideo) {
        YOUTUBE_SHORT_OR_EMBED.find(url)?.let {
            return "https://www.youtube.com/watch?v=${it.groupValues[1]}"
        }
        VIMEO_PLAYER.find(url)?.let {
            return "https://vimeo.com/${it.groupValues[1]}"
        }
    }
    return url
}

@JvmName("formatUrlOf")
fun formatUrl(url: String, isVideo: Boolean = false): String = url.formatUrl(isVideo)

/**
 * True for an absolute http or https link with a host, e.g. "https://site.com/a" or
 * "http://127.0.0.1:8080/x.png"; false for "", "site.com" or "ftp://site.com".
 */
fun String.isValidURL(): Boolean {
    return try {
        val uri = URI(this)
        val scheme = uri.scheme?.lowercase()
        (scheme == "http" || scheme == "https") && !uri.host.isNullOrEmpty()
    } catch (e: URISyntaxException) {
        false
    }
}

@JvmName("isValidURLOf")
fun isValidURL(url: String): Boolean = url.isValidURL()

/**
 * A valid URL (see isValidURL) whose path names an audio file (.mp3, .m4a, .aac, .wav, .ogg,
 * .oga, .opus, .flac), so a valid page link is not taken for audio.
 */
fun String.isValidAudioURL(): Boolean = pathExtension() in AUDIO_EXTENSIONS

@JvmName("isValidAudioURLOf")
fun isValidAudioURL(url: String): Boolean = url.isValidAudioURL()

/**
 * A valid URL (see isValidURL) whose path names a video file (.mp4, .m4v, .mov, .webm, .3gp,
 * .mkv, .m3u8).
 */
fun String.isValidVideoURL(): Boolean = pathExtension() in VIDEO_EXTENSIONS

// The lower-case extension of a valid URL's path ("" without one), null for an invalid URL
private fun String.pathExtension(): String? =
    if (isValidURL()) URI(this).path?.substringAfterLast('.', "")?.lowercase() else null

fun String.isValidEmail(): Boolean {
    return isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(this).matches()
}
