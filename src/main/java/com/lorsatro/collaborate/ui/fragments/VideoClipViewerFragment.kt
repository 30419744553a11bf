/*
 * Plays one clip from the "intent_clips" list, starting at "intent_selected". Previous and next
 * step one clip at a time. showClip is the single path that changes the clip. It rejects
 * out-of-range indices, updates the titles and button states, and hands the URI to the VideoView.
 * Playback starts when the VideoView is prepared and pauses in onPause.
 */
package com.lorsatro.collaborate.ui.fragments

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView
import androidx.fragment.app.Fragment
import com.lorsatro.collaborate.R
import com.lorsatro.collaborate.data.Content
import com.lorsatro.collaborate.ui.activities.BaseActivity
import com.lorsatro.collaborate.utilities.UserPreferences
import com.lorsatro.collaborate.utilities.UtilMethods

/**
 * Log tag used by showClip.
 */
private const val TAG = "VideoClipViewerFragment"

/**
 * Plays one clip of the grid; previous and next move through the others, back returns to the grid.
 */
class VideoClipViewerFragment : Fragment() {

    private lateinit var videoView: VideoView
    private lateinit var titleTextView: TextView
    private lateinit var descrTextView: TextView
    private lateinit var previousButton: Button
    private lateinit var nextButton: Button

    /**
     * Empty until onViewCreated reads the arguments. selected is the index of the clip now shown
     * and is the base for previous and next.
     */
    private var clips: List<Content> = emptyList()
    private var selected = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_video_clip_viewer, container, false)
        videoView = view.findViewById(R.id.video_view)
        titleTextView = view.findViewById(R.id.title)
        descrTextView = view.findViewById(R.id.descr)
        previousButton = view.findViewById(R.id.previous)
        nextButton = view.findViewById(R.id.next)

        // The prepared listener starts each clip as soon as setVideoURI has prepared it. The error
        // listener returns true, marking the error as handled, so only the toast reports it.
        val mediaController = MediaController(requireContext())
        mediaController.setAnchorView(videoView)
        videoView.setMediaController(mediaController)
        videoView.setOnPreparedListener { videoView.start() }
        videoView.setOnErrorListener { _, _, _ ->
            UtilMethods.showToast(requireContext(), getString(R.string.video_play_error_text))
            true
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val baseActivity = requireActivity() as BaseActivity
        baseActivity.drawer.showBackButton(true)

        val args = requireArguments()
        // A missing list becomes empty, and showClip then rejects every index.
        clips = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            args.getParcelableArrayList("intent_clips", Content::class.java) ?: arrayListOf()
        else
            args.getParcelableArrayList<Content>("intent_clips") ?: arrayListOf()

        // Each tap steps one place from selected; showClip ignores a step past either end.
        previousButton.setOnClickListener { showClip(selected - 1) }
        nextButton.setOnClickListener { showClip(selected + 1) }
        // getInt gives 0 when the key is missing; an index outside the list shows nothing.
        showClip(args.getInt("intent_selected"))
    }

    override fun onPause() {
        super.onPause()
        videoView.pause()
    }

    private fun showClip(index: Int) {
        // Example: with 3 clips, index 3 or -1 returns here and selected stays as it was.
        if (index !in clips.indices) return
        selected = index
        val clip = clips[index]
        UtilMethods.printLogInfo(TAG, "Playing clip ", index, clip.formatVideoUrl)

        // The action-bar title falls back from the clip title to the "clip_name_key" preference,
        // then to the clips-list string. The text view keeps the raw clip title.
        val title = clip.title.ifEmpty {
            UserPreferences.getPreference("clip_name_key").ifEmpty { getString(R.string.actionbar_clips_list_text) }
        }
        (requireActivity() as BaseActivity).supportActionBar?.title = title
        (requireActivity() as BaseActivity).setCurrentScreenEventForAnalytics(title)
        titleTextView.text = clip.title
        // The action-clip description wins over the plain description when it is non-empty.
        descrTextView.text = clip.actionClipDescr.ifEmpty { clip.descr }

        // Example: with 3 clips, index 0 disables previous and index 2 disables next. A single
        // clip disables both.
        previousButton.isEnabled = index > 0
        nextButton.isEnabled = index < clips.size - 1
        // Setting the URI prepares the video, and the prepared listener then starts it.
        videoView.setVideoURI(Uri.parse(clip.formatVideoUrl))
    }

    companion object {
        /**
         * Reads "intent_clips" (ArrayList<Content>) and "intent_selected" (the clip to play).
         */
        fun newInstance(bundle: Bundle) = VideoClipViewerFragment().apply {
            // The bundle must hold "intent_clips"; "intent_selected" may be left out to start at
            // 0.
            arguments = bundle
        }
    }
}
