/*
 * Plays the URI held in the intent's data in a VideoView. A progress bar shows until the player is
 * prepared, and then playback starts on its own. Errors hide the bar and show a toast, and leaving
 * the screen pauses playback.
 */
package com.lorsatro.collaborate.ui.activities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.MediaController
import android.widget.ProgressBar
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import com.lorsatro.collaborate.R
import com.lorsatro.collaborate.utilities.UtilMethods

/**
 * Plays the video at the intent's URL full screen with the platform's controls; back returns.
 */
class VideoPlayerActivity : AppCompatActivity() {

    /**
     * Set in onCreate and read by onPause, which cannot run before onCreate.
     */
    private lateinit var videoView: VideoView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_player)

        val progressBar = findViewById<ProgressBar>(R.id.progress)
        videoView = findViewById(R.id.video_view)
        val mediaController = MediaController(this)
        mediaController.setAnchorView(videoView)
        videoView.setMediaController(mediaController)

        videoView.setOnPreparedListener {
            progressBar.visibility = View.GONE
            videoView.start()
        }
        // Returning true marks the error as handled, so VideoView does not show its own error
        // dialog as well as the toast.
        videoView.setOnErrorListener { _, _, _ ->
            progressBar.visibility = View.GONE
            UtilMethods.showToast(this, getString(R.string.video_play_error_text))
            true
        }
        // Missing data becomes Uri.EMPTY rather than null.
        videoView.setVideoURI(intent.data ?: Uri.EMPTY)
    }

    override fun onPause() {
        super.onPause()
        // Playback is not resumed in onResume; the user restarts it with the controller.
        videoView.pause()
    }

    companion object {

        /**
         * The URI travels as the intent's data, which onCreate reads back.
         */
        fun newIntent(context: Context, uri: Uri) =
            Intent(context, VideoPlayerActivity::class.java).apply {
                data = uri
            }
    }
}
