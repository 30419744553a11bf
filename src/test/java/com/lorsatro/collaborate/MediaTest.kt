/*
 * Exercises the media features against the stub server: the clip grid reached from the drawer,
 * playback with previous and next, featured and empty clip lists, the in-app browser with its
 * document viewer, and the video player activity. Further tests call the URL helpers directly for
 * thumbnail choice, YouTube and Vimeo ids, document detection, and URL formatting and validation.
 * The grid helper lays the list out at a fixed size so its cells can be read. The home helper
 * waits until the server's setup is stored before a test goes on.
 */
package com.lorsatro.collaborate

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.lorsatro.collaborate.ui.activities.BrowserActivity
import com.lorsatro.collaborate.ui.activities.MainActivity
import com.lorsatro.collaborate.ui.activities.VideoPlayerActivity
import com.lorsatro.collaborate.ui.fragments.VideoClipListFragment
import com.lorsatro.collaborate.utilities.UserPreferences
import com.lorsatro.collaborate.utilities.UtilMethods
import com.lorsatro.collaborate.utilities.formatUrl
import com.lorsatro.collaborate.utilities.isValidAudioURL
import com.lorsatro.collaborate.utilities.isValidURL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MediaTest : StubServerTest() {

    @Test
    fun videoClipsFromTheDrawerShowAFrameEachPlayOneAfterAnotherAndGoBackToTheGrid() {
        val frame = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        // Registers the frame for the welcome clip's URL at time 1, so extracting a frame from
        // that clip returns it; the other clip gets no frame and falls back to the placeholder
        // checked below.
        ShadowMediaMetadataRetriever.addFrame("https://media.example.com/clips/welcome.mp4", emptyMap(), 1L, frame)
        val main = home()
        // A lambda rather than a value, so each call scans the toolbar's children again and finds
        // the first image button present at that moment.
        val toolbarButton = { (0 until main.getToolBar().childCount).map { main.getToolBar().getChildAt(it) }.first { it is ImageButton } }
        toolbarButton().performClick()
        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu
        menu.performIdentifierAction((0 until menu.size()).map { menu.getItem(it) }.first { it.title == "Video Clips" }.itemId, 0)
        // The test expects two clips from the stub server, and the grid fills only after the
        // background request posts its result.
        waitUntil("the clips") { grid(main).size == 2 }
        assertEquals("Video Clips", main.supportActionBar!!.title)
        val list = main.findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(3, (list.layoutManager as GridLayoutManager).spanCount)
        val cell = { i: Int -> grid(main)[i].findViewById<ImageView>(R.id.photo_image).drawable }
        // Thumbnails load asynchronously, so the test waits until the first cell's bitmap has the
        // registered red at its corner.
        waitUntil("the frame") { (cell(0) as? BitmapDrawable)?.bitmap?.getPixel(0, 0) == Color.RED }
        assertEquals(R.drawable.default_not_available, shadowOf(cell(1)).createdFromResId)   // no frame

        grid(main)[0].performClick()
        // Runs the work the tap posted, so the playing screen's views exist before they are looked
        // up.
        shadowOf(Looper.getMainLooper()).idle()
        val video = main.findViewById<VideoView>(R.id.video_view)
        val previous = main.findViewById<Button>(R.id.previous)
        val next = main.findViewById<Button>(R.id.next)
        assertEquals("Welcome Clip", main.findViewById<TextView>(R.id.title).text.toString())
        assertEquals("A short welcome.", main.findViewById<TextView>(R.id.descr).text.toString())
        assertEquals("Welcome Clip", main.supportActionBar!!.title)
        assertEquals("https://media.example.com/clips/welcome.mp4", shadowOf(video).videoURIString)
        // The first clip has nothing before it, so previous is disabled; after one step, next is
        // disabled on the second and last clip.
        assertFalse(previous.isEnabled)

        next.performClick()
        assertEquals("How to Track", main.findViewById<TextView>(R.id.title).text.toString())
        assertEquals("https://media.example.com/clips/tracking.mp4", shadowOf(video).videoURIString)
        assertFalse(next.isEnabled)
        previous.performClick()
        assertEquals("Welcome Clip", main.findViewById<TextView>(R.id.title).text.toString())

        // While a clip plays, the same toolbar button puts the clip list fragment back in the
        // container, which reloads its two cells.
        toolbarButton().performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.fragment_container) is VideoClipListFragment)
        waitUntil("the grid again") { grid(main).size == 2 }
        assertEquals("Video Clips", main.supportActionBar!!.title)
    }

    @Test
    fun featuredClipsHaveTheirTitleAndAListWithoutMp4ClipsShowsTheNoVideoMessage() {
        val main = home()
        // Content type 3 with the featured option set; the test expects the featured clips title
        // and a grid of one clip.
        main.showScreen(MainActivity.SCREEN_CLIPS, Bundle().apply {
            putInt("intent_content_type", 3)
            putBundle("intent_options", Bundle().apply { putString("featured", "true") })
        })
        waitUntil("the featured clips") { grid(main).size == 1 }
        assertEquals(main.getString(R.string.actionbar_featured_clips_list_text), main.supportActionBar!!.title)

        // Asks for one entry's clips by id; clip-3 has no mp4 clip in the stub data, so no cell
        // appears and a dialog shows the no-video text instead.
        main.showScreen(MainActivity.SCREEN_CLIPS, Bundle().apply {
            putBundle("intent_options", Bundle().apply { putString("intent_id", "clip-3") })
        })
        val message = main.getString(R.string.no_video_list_text)
        waitUntil("the no-video message") {
            (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text?.toString() == message
        }
        assertTrue(grid(main).isEmpty())
    }

    @Test
    fun theBrowserShowsPagesAndOpensDocumentsThroughTheViewerOfTheSetup() {
        val main = home()
        assertEquals("https://docs.example.com/viewer?url=", UserPreferences.getPreference("document_viewer_url_key"))
        // The document URL is percent-encoded, ':' as %3A and '/' as %2F, and appended to the
        // viewer prefix.
        val viewed = "https://docs.example.com/viewer?url=https%3A%2F%2Fmedia.example.com%2Fdocs%2Fguide.pdf"
        val doc = browser(main, "https://media.example.com/docs/guide.pdf")
        assertEquals(viewed, shadowOf(doc.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
        assertEquals("media.example.com", doc.supportActionBar!!.title)

        val page = browser(main, "https://www.example.com/track")
        val web = page.findViewById<WebView>(R.id.web_view)
        assertEquals("https://www.example.com/track", shadowOf(web).lastLoadedUrl)
        val client = shadowOf(web).webViewClient
        // An ordinary page returns false so the WebView loads it itself; a document link returns
        // true and the browser loads it through the viewer, as the next assertion shows.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://www.example.com/next")))
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://media.example.com/docs/guide.pdf")))
        assertEquals(viewed, shadowOf(web).lastLoadedUrl)
        page.backPressed()
        assertTrue(page.isFinishing)

        UserPreferences.setPreference("document_viewer_url_key", "")  // a setup without a viewer
        // With the viewer preference empty, the same document URL is loaded as it is.
        val plain = browser(main, "https://media.example.com/docs/guide.pdf")
        assertEquals("https://media.example.com/docs/guide.pdf", shadowOf(plain.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
    }

    @Test
    fun theVideoPlayerPlaysTheUrlWithControlsAndBackReturns() {
        val url = "https://media.example.com/lessons/intro.mp4"
        val player = Robolectric.buildActivity(VideoPlayerActivity::class.java,
            VideoPlayerActivity.newIntent(home(), Uri.parse(url))).setup().get()
        val video = shadowOf(player.findViewById<VideoView>(R.id.video_view))
        val progress = player.findViewById<View>(R.id.progress)
        assertEquals(url, video.videoURIString)
        assertEquals(View.VISIBLE, progress.visibility)
        // VideoView offers no getter for its media controller, so reflection reads the private
        // field to prove the player attached one.
        assertTrue(VideoView::class.java.getDeclaredField("mMediaController").apply { isAccessible = true }
            .get(player.findViewById(R.id.video_view)) is MediaController)

        // Robolectric's VideoView does not prepare media on its own, so the test fires the
        // player's listeners: prepared hides the progress and starts playback, and an error shows
        // the error toast.
        video.onPreparedListener.onPrepared(null)
        assertEquals(View.GONE, progress.visibility)
        assertTrue(player.findViewById<VideoView>(R.id.video_view).isPlaying)
        video.onErrorListener.onError(null, 1, 0)
        assertEquals(player.getString(R.string.video_play_error_text), ShadowToast.getTextOfLatestToast())

        player.onBackPressedDispatcher.onBackPressed()
        assertTrue(player.isFinishing)
    }

    @Test
    fun videoThumbnailsComeFromTheHostOfTheVideo() {
        val image = ImageView(CreatorApplication.applicationContext())
        // Shows a thumbnail for url, then returns the URL requested for the image view and the
        // resource id of the placeholder drawable set meanwhile.
        fun thumb(url: String): Pair<String?, Int> {
            UtilMethods.displayVideoImage(url, image)
            // requestedImageUrls is a private top-level property, so its static field is read by
            // reflection with get(null); the map is keyed by image view.
            val requested = Class.forName("com.lorsatro.collaborate.utilities.ViewHelpersKt")
                .getDeclaredField("requestedImageUrls").apply { isAccessible = true }.get(null) as Map<*, *>
            return requested[image] as String? to shadowOf(image.drawable).createdFromResId
        }
        val player = R.drawable.default_videoplayer
        assertEquals("https://img.youtube.com/vi/abcdefghijk/0.jpg" to player, thumb("https://www.youtube.com/watch?v=abcdefghijk"))
        assertEquals("https://img.youtube.com/vi/Ab_-9876543/0.jpg" to player, thumb("https://youtu.be/Ab_-9876543"))
        assertEquals("https://res.cloudinary.com/demo/image/vimeo/123456789.jpg" to player, thumb("https://vimeo.com/123456789"))
        // A watch link on this host maps to a thumbnail path on its streaming host that ends in
        // the last path segment, here Xy12.
        assertEquals("https://stream.adilo.com/adilo-encoding/UdE4xRTwtqxE1Vli/Xy12/thumb/1080_1.jpg" to player,
            thumb("https://adilo.bigcommand.com/watch/Xy12"))
        assertEquals("https://adilo.bigcommand.com/v/a.mp4" to player, thumb("https://adilo.bigcommand.com/v/a.mp4"))
        assertEquals("https://media.example.com/clips/welcome.mp4" to player, thumb("https://media.example.com/clips/welcome.mp4"))
        // An empty URL shows the no-video placeholder instead of the player one.
        assertEquals("" to R.drawable.default_novideo, thumb(""))
    }

    @Test
    fun youtubeAndVimeoIdsAreFoundInTheirLinkForms() {
        // getYoutubeId finds the 11-character id in a v= parameter anywhere in the query, in a
        // youtu.be path or in an embed path; 'short' is too short and a Vimeo link gives an empty
        // string.
        for ((url, id) in listOf("https://www.youtube.com/watch?v=abcdefghijk" to "abcdefghijk",
            "https://youtube.com/watch?feature=share&v=abcdefghijk&t=10" to "abcdefghijk",
            "http://youtu.be/abcdefghijk?t=3" to "abcdefghijk", "https://www.youtube.com/embed/abcdefghijk" to "abcdefghijk",
            "https://www.youtube.com/watch?v=short" to "", "https://vimeo.com/123456789" to "")) {
            assertEquals(url, id, UtilMethods.getYoutubeId(url))
        }
        // getVimeoId takes the numeric id from plain, player and channel links, with or without a
        // scheme; seven to nine digits pass, while the five-digit id and a YouTube link give an
        // empty string.
        for ((url, id) in listOf("https://vimeo.com/123456789" to "123456789", "vimeo.com/1234567" to "1234567",
            "https://player.vimeo.com/video/123456789?h=x" to "123456789",
            "https://vimeo.com/channels/staff/12345678" to "12345678", "https://vimeo.com/12345" to "",
            "https://www.youtube.com/watch?v=abcdefghijk" to "")) {
            assertEquals(url, id, UtilMethods.getVimeoId(url))
        }
    }

    @Test
    fun onlyDocumentLinksAreBrowsableDocuments() {
        // A document is a path ending in a document extension; a query, a #fragment, a space in
        // the name and a relative path do not matter.
        for (url in listOf("https://x.example.com/a.pdf", "https://x.example.com/docs/b.docx?dl=1", "https://x.example.com/c.txt",
            "https://x.example.com/my guide.xlsx", "https://x.example.com/d.pptx#page=2", "/files/e.rtf")) {
            assertTrue(url, UtilMethods.isBrowsableDocument(url))
        }
        for (url in listOf("https://x.example.com/", "https://x.example.com/page", "https://x.example.com/v.mp4",
            "https://x.example.com/view?file=a.pdf", "https://x.example.com/a.pdf.html", "")) {
            assertFalse(url, UtilMethods.isBrowsableDocument(url))
        }
    }

    @Test
    fun urlsAreFormattedThenValidatedAsLinksOrAudio() {
        for ((raw, link) in listOf("  www.site.com " to "https://www.site.com", "//site.com/a" to "https://site.com/a",
            "http://site.com/a b" to "http://site.com/a%20b", "" to "", "https://youtu.be/abcdefghijk" to "https://youtu.be/abcdefghijk")) {
            assertEquals(raw, link, raw.formatUrl())
        }
        // With isVideo, YouTube short, embed and shorts links become the watch form without their
        // query, a Vimeo player link becomes the plain page, and other video URLs stay unchanged.
        for ((raw, link) in listOf("youtu.be/abcdefghijk" to "https://www.youtube.com/watch?v=abcdefghijk",
            "https://www.youtube.com/embed/abcdefghijk?rel=0" to "https://www.youtube.com/watch?v=abcdefghijk",
            "https://youtube.com/shorts/abcdefghijk" to "https://www.youtube.com/watch?v=abcdefghijk",
            "https://player.vimeo.com/video/123456789" to "https://vimeo.com/123456789",
            "https://media.example.com/a.mp4" to "https://media.example.com/a.mp4")) {
            assertEquals(raw, link, raw.formatUrl(isVideo = true))
        }
        for (url in listOf("https://site.com/a", "http://127.0.0.1:8080/x.png")) assertTrue(url, url.isValidURL())
        for (url in listOf("", "site.com", "ftp://site.com", "https://", "http://a b.com")) assertFalse(url, url.isValidURL())
        // Audio links need an http or https scheme and a path ending in an audio extension,
        // matched without case and before the query; 'mp3' as a path segment is not enough.
        for (url in listOf("https://m.example.com/a.mp3", "https://m.example.com/b.M4A?x=1")) assertTrue(url, url.isValidAudioURL())
        for (url in listOf("https://m.example.com/page", "https://m.example.com/a.mp4", "m.example.com/a.mp3", "https://m.example.com/mp3"))
            assertFalse(url, url.isValidAudioURL())
    }

    /**
     * The setup reply is stored in preferences; a filled clip name shows that it has arrived,
     * which the browser test needs for its viewer prefix.
     */
    private fun home(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil("the app setup") { UserPreferences.getPreference("clip_name_key").isNotEmpty() }
        return main
    }

    private fun browser(main: MainActivity, url: String): BrowserActivity =
        Robolectric.buildActivity(BrowserActivity::class.java, BrowserActivity.newIntent(main, Uri.parse(url))).setup().get()

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    // The clip cells of the grid, laid out so that all of them exist
    private fun grid(main: MainActivity): List<View> {
        val list = main.findViewById<RecyclerView>(R.id.recycler_view) ?: return emptyList()
        val spec = { size: Int -> View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY) }
        // Exact specs force the list to 1080 by 4000 pixels whatever its parent allows.
        list.measure(spec(1080), spec(4000))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }
}
