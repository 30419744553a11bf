/*
 * Shows a course's instructions screen built from a Bundle: a title, instruction text, and either
 * an image or a video preview. newInstance attaches the Bundle, onCreateView inflates the layout
 * and caches its views, onViewCreated fills them and picks image or video, and onStart makes a tap
 * on the video open VideoPlayerActivity. The cached views are lateinit, so the later callbacks
 * rely on onCreateView having run first. The hosting activity must be a BaseActivity, because the
 * analytics call and the action bar title both cast to it.
 */
package com.lorsatro.collaborate.ui.fragments

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.lorsatro.collaborate.R
import com.lorsatro.collaborate.ui.activities.BaseActivity
import com.lorsatro.collaborate.ui.activities.VideoPlayerActivity
import com.lorsatro.collaborate.utilities.UtilMethods
import com.lorsatro.collaborate.utilities.loadImageFromUrl
import com.lorsatro.collaborate.utilities.setBottomBorderBackground
import com.lorsatro.collaborate.utilities.setDarkTextColor
import com.lorsatro.collaborate.utilities.setGradientBackground
import com.lorsatro.collaborate.utilities.UserPreferences

class CourseInstructionsFragment : Fragment() {

    private lateinit var titleTextView: TextView
    private lateinit var instructionsTextView: TextView
    private lateinit var contentImage: ImageView
    private lateinit var videoView: View
    private lateinit var videoPlayerImage: ImageView

    companion object {
        /**
         * The Bundle should carry "title", "instructions_text", "instructions_video_url" and
         * "instructions_image_url"; requireArguments throws later if no Bundle was set.
         */
        fun newInstance(bundle: Bundle): CourseInstructionsFragment {
            val fragment = CourseInstructionsFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.fragment_course_instructions, container, false)

        titleTextView = view.findViewById(R.id.title)
        instructionsTextView = view.findViewById(R.id.instructions)
        contentImage = view.findViewById(R.id.image_view)
        videoView = view.findViewById<View>(R.id.video_view)
        videoPlayerImage = view.findViewById<ImageView>(R.id.video_image)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val isAppSwitched = UserPreferences.getBooleanPreference("switch_app")
        // When the "switch_app" preference is true, alternate styling is applied to the scroll
        // view, title bar and title text; otherwise the layout's own styling stays.
        if (isAppSwitched) {
            setGradientBackground(requireView().findViewById(R.id.scroll_view));
            setBottomBorderBackground(requireView().findViewById(R.id.titlebar));
            setDarkTextColor(titleTextView)
        }
        (requireActivity() as BaseActivity).setCurrentScreenEventForAnalytics(getString(R.string.actionbar_course_instructions_text));
        (activity as BaseActivity).supportActionBar?.title = getString(R.string.actionbar_course_instructions_text)

        titleTextView.text = requireArguments().getString("title")
        instructionsTextView.text = requireArguments().getString("instructions_text")

        // A missing video URL becomes an empty string, so both null and "" take the image branch.
        val instructionsVideoUrl = requireArguments().getString("instructions_video_url") ?: "";
        if (instructionsVideoUrl.length == 0) {
            contentImage.visibility = View.VISIBLE
            videoView.visibility = View.GONE
            val instructionsImageUrl = requireArguments().getString("instructions_image_url") ?: "";
            // An empty image URL is still passed on, with default_not_available as the fallback
            // drawable.
            loadImageFromUrl(contentImage, instructionsImageUrl, R.drawable.default_not_available)
        } else {
            contentImage.visibility = View.GONE
            videoView.visibility = View.VISIBLE
            // Only a preview image is loaded here; playback starts from the click listener set in
            // onStart.
            UtilMethods.displayVideoImage(instructionsVideoUrl, videoPlayerImage)
        }
    }

    override fun onStart() {
        super.onStart()
        videoView.setOnClickListener {
            // The URL is read again when tapped, and an empty one launches nothing.
            val instructionsVideoUrl = requireArguments().getString("instructions_video_url", "");
            if (instructionsVideoUrl.length > 0) {
                startActivity(VideoPlayerActivity.newIntent(requireContext(), Uri.parse(requireArguments()
                    .getString("instructions_video_url"))))
            }
        }
    }

}
