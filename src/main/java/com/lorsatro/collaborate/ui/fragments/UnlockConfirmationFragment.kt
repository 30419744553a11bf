/*
 * Shows a confirmation built from argument strings. Missing keys become "". A non-empty
 * "video_url" shows a tappable video thumbnail in place of the image. When "intent_course" holds a
 * course, a button opens CourseHomeActivity with it. Views are bound in onCreateView and filled in
 * onViewCreated. The click listeners attached in onStart read the arguments and the stored course.
 */
package com.lorsatro.collaborate.ui.fragments

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.lorsatro.collaborate.R
import com.lorsatro.collaborate.data.Course
import com.lorsatro.collaborate.ui.activities.BaseActivity
import com.lorsatro.collaborate.ui.activities.CourseHomeActivity
import com.lorsatro.collaborate.ui.activities.VideoPlayerActivity
import com.lorsatro.collaborate.utilities.UtilMethods
import com.lorsatro.collaborate.utilities.loadImageFromUrl

/**
 * Confirms an unlocked code: "headline", "message", and the "image_url" or "video_url" media. For
 * a course ("intent_course") a button opens it.
 */
class UnlockConfirmationFragment : Fragment() {

    /**
     * Stays null when no "intent_course" was given; in that case the course button is gone.
     */
    private var course: Course? = null
    private lateinit var headlineTextView: TextView
    private lateinit var messageTextView: TextView
    private lateinit var contentImage: ImageView
    private lateinit var videoView: View
    private lateinit var videoPlayerImage: ImageView
    private lateinit var courseButton: Button

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_unlock_confirmation, container, false)
        headlineTextView = view.findViewById(R.id.title)
        messageTextView = view.findViewById(R.id.message)
        contentImage = view.findViewById(R.id.image_view)
        videoView = view.findViewById(R.id.video_view)
        videoPlayerImage = view.findViewById(R.id.video_image)
        courseButton = view.findViewById(R.id.courseBtn)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as BaseActivity).drawer.showBackButton(true)
        (activity as BaseActivity).setCurrentScreenEventForAnalytics(getString(R.string.actionbar_unlock_confirmation_text))
        (activity as BaseActivity).supportActionBar?.title = getString(R.string.actionbar_unlock_confirmation_text)

        // A fragment created without arguments throws here; getString with a default turns each
        // missing key into "".
        val args = requireArguments()
        headlineTextView.text = args.getString("headline", "")
        messageTextView.text = args.getString("message", "")

        // A video replaces the image; with neither, no media shows.
        val videoUrl = args.getString("video_url", "")
        val imageUrl = args.getString("image_url", "")
        // Example: "video_url" "" and "image_url" "" hide both the video view and the image.
        if (videoUrl.isNotEmpty()) {
            contentImage.visibility = View.GONE
            videoView.visibility = View.VISIBLE
            UtilMethods.displayVideoImage(videoUrl, videoPlayerImage)
        } else {
            videoView.visibility = View.GONE
            contentImage.visibility = if (imageUrl.isEmpty()) View.GONE else View.VISIBLE
            contentImage.loadImageFromUrl(imageUrl, R.drawable.default_not_available)
        }

        // Typed read from API 33, untyped before; the result is null when the key is absent.
        course = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            args.getParcelable("intent_course", Course::class.java)
        else
            args.getParcelable("intent_course")
        courseButton.visibility = if (course == null) View.GONE else View.VISIBLE
    }

    override fun onStart() {
        super.onStart()
        videoView.setOnClickListener {
            // The URL is read again from the arguments rather than kept from onViewCreated.
            val videoUrl = requireArguments().getString("video_url", "")
            if (videoUrl.isNotEmpty())
                startActivity(VideoPlayerActivity.newIntent(requireContext(), Uri.parse(videoUrl)))
        }
        courseButton.setOnClickListener {
            // The course goes out under the same "intent_course" key. The button only shows for a
            // non-null course, so a visible button sends one.
            val intent = CourseHomeActivity.newIntent(requireContext())
            intent.putExtra("intent_course", course)
            startActivity(intent)
        }
    }

    companion object {
        /**
         * The bundle holds "message", "headline", "image_url", "video_url" and, for a course,
         * "intent_course".
         */
        fun newInstance(bundle: Bundle): UnlockConfirmationFragment {
            // Attaches the bundle whose keys onViewCreated reads.
            return UnlockConfirmationFragment().apply {
                arguments = bundle
            }
        }
    }
}
