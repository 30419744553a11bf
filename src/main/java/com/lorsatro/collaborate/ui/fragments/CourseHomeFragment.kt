/*
 * Shows one course's home screen from the Course that the hosting activity places in the shared
 * ContentViewModel. onCreateView finds the views, and onViewCreated restyles them and subscribes
 * to the view model. Each emitted value replaces course and redraws everything through updateUI,
 * while onStart wires the buttons, which read course only when tapped. The host must implement
 * Callbacks, which receives the start button, must be a BaseActivity, and must be a
 * CourseHomeActivity for the instructions button to work. The video and journal buttons start
 * other activities directly.
 */
package com.lorsatro.collaborate.ui.fragments

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.lorsatro.collaborate.R
import com.lorsatro.collaborate.data.Course
import com.lorsatro.collaborate.ui.activities.BaseActivity
import com.lorsatro.collaborate.ui.activities.CourseHomeActivity
import com.lorsatro.collaborate.ui.activities.CourseJournalEntriesActivity
import com.lorsatro.collaborate.ui.activities.VideoPlayerActivity
import com.lorsatro.collaborate.utilities.UserPreferences
import com.lorsatro.collaborate.utilities.UtilMethods
import com.lorsatro.collaborate.utilities.loadImageFromUrl
import com.lorsatro.collaborate.utilities.setBottomBorderBackground
import com.lorsatro.collaborate.utilities.setDarkTextColor
import com.lorsatro.collaborate.utilities.setGradientBackground
import com.lorsatro.collaborate.viewmodels.ContentViewModel

/**
 * The home screen of one course: its welcome video or image, title, creator and description,
 * with buttons for its instructions, its lessons and its journal entries.
 */
class CourseHomeFragment : Fragment() {

    /**
     * The hosting activity implements this. onAttach casts the context to it, so a host without it
     * fails with a ClassCastException at attach time.
     */
    interface Callbacks {
        fun onCourseStart(course: Course)
    }

    /**
     * This is null between onDetach and the next onAttach, and the start listener uses a safe
     * call, so a tap in that window does nothing.
     */
    private var callbacks: Callbacks? = null
    /**
     * Only the view model observer assigns this. Reading it before the first value arrives throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var course: Course
    private lateinit var titleTextView: TextView
    private lateinit var creatorTextView: TextView
    private lateinit var creatorImage: ImageView
    private lateinit var descrTextView: TextView
    private lateinit var courseImage: ImageView
    private lateinit var videoView: View
    private lateinit var videoPlayerImage: ImageView
    private lateinit var instructionsButton: Button
    private lateinit var startButton: Button
    private lateinit var journalButton: Button

    override fun onAttach(context: Context) {
        super.onAttach(context)
        callbacks = context as Callbacks
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_course_home, container, false)
        titleTextView = view.findViewById(R.id.title)
        creatorTextView = view.findViewById(R.id.creator)
        creatorImage = view.findViewById(R.id.creator_image)
        descrTextView = view.findViewById(R.id.descr)
        courseImage = view.findViewById(R.id.image_view)
        videoView = view.findViewById(R.id.video_view)
        videoPlayerImage = view.findViewById(R.id.video_image)
        instructionsButton = view.findViewById(R.id.instructions_button)
        startButton = view.findViewById(R.id.start_button)
        journalButton = view.findViewById(R.id.journal_button)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // When the "switch_app" preference is on, the scroll view, the title bar and the title
        // text get the alternate styling from the utility extensions.
        if (UserPreferences.getBooleanPreference("switch_app")) {
            requireView().findViewById<View>(R.id.scroll_view).setGradientBackground()
            requireView().findViewById<View>(R.id.titlebar).setBottomBorderBackground()
            titleTextView.setDarkTextColor()
        }
        (activity as BaseActivity).drawer.showBackButton(true)

        // The activity puts the course from its intent into its ContentViewModel.
        val contentViewModel = ViewModelProvider(requireActivity())[ContentViewModel::class.java]
        // The observer is tied to viewLifecycleOwner, so it is removed with the view, and a
        // recreated view receives the current course at once. The cast fails if the view model
        // holds anything other than a Course.
        contentViewModel.mContent.observe(viewLifecycleOwner) {
            course = it as Course
            updateUI()
        }
    }

    override fun onStart() {
        super.onStart()
        // The listeners read course, which the observer sets before the screen shows it.
        videoView.setOnClickListener {
            val videoUrl = course.getFormatWelcomeVideoUrl()
            // An empty formatted URL means the course has no welcome video, and the tap then does
            // nothing.
            if (videoUrl.isNotEmpty()) {
                startActivity(VideoPlayerActivity.newIntent(requireContext(), Uri.parse(videoUrl)))
            }
        }
        instructionsButton.setOnClickListener {
            // showInstructions receives the title, the instruction text and the formatted video
            // and image URLs under these keys. Empty values are passed through as they are.
            val bundle = Bundle().apply {
                putString("title", course.title)
                putString("instructions_text", course.instructions)
                putString("instructions_video_url", course.getFormatInstructionsVideoUrl())
                putString("instructions_image_url", course.getFormatInstructionsImageUrl())
            }
            (activity as CourseHomeActivity).showInstructions(bundle)
        }
        startButton.setOnClickListener {
            callbacks?.onCourseStart(course)
        }
        journalButton.setOnClickListener {
            // The journal list reads the course id from the nested options, as the lesson list
            // does.
            val intentOptions = Bundle().apply {
                putString(Course.KEY_COURSE_ID, course.id)
            }
            val intent = CourseJournalEntriesActivity.newIntent(requireContext())
            intent.putExtra("intent_options", intentOptions)
            startActivity(intent)
        }
    }

    override fun onDetach() {
        super.onDetach()
        callbacks = null
    }

    /**
     * Redraws every view from course. It runs for each emitted value, so each branch sets
     * visibility both ways instead of only hiding views.
     */
    private fun updateUI() {
        (requireActivity() as BaseActivity).setCurrentScreenEventForAnalytics(course.title)
        (activity as BaseActivity).supportActionBar?.title = course.title
        titleTextView.text = course.title
        descrTextView.text = course.descr
        // The creator line appears only when the creator is non-empty, and it is formatted from
        // the course_home_creator_line string.
        if (course.creator.isEmpty()) {
            creatorTextView.visibility = View.GONE
        } else {
            creatorTextView.visibility = View.VISIBLE
            creatorTextView.text = getString(R.string.course_home_creator_line, course.creator)
        }
        val creatorImageUrl = course.getFormatCreatorImageUrl()
        if (creatorImageUrl.isEmpty()) {
            creatorImage.visibility = View.GONE
        } else {
            creatorImage.visibility = View.VISIBLE
            loadImageFromUrl(creatorImage, creatorImageUrl, R.drawable.default_profile)
        }
        // The welcome video takes the image's place when the course has one.
        val welcomeVideoUrl = course.getFormatWelcomeVideoUrl()
        if (welcomeVideoUrl.isEmpty()) {
            courseImage.visibility = View.VISIBLE
            videoView.visibility = View.GONE
            loadImageFromUrl(courseImage, course.getFormatImageUrl(), R.drawable.default_not_available)
        } else {
            courseImage.visibility = View.GONE
            videoView.visibility = View.VISIBLE
            UtilMethods.displayVideoImage(welcomeVideoUrl, videoPlayerImage)
        }
        // The instructions button shows only when there is something to show.
        val hasInstructions = course.instructions.isNotEmpty() ||
                course.getFormatInstructionsVideoUrl().isNotEmpty() ||
                course.getFormatInstructionsImageUrl().isNotEmpty()
        // Example: with empty instructions text and an empty video URL but a non-empty image URL,
        // hasInstructions is true and the button shows. Only when all three are empty is it
        // hidden.
        instructionsButton.visibility = if (hasInstructions) View.VISIBLE else View.GONE
    }

    companion object {

        /**
         * Takes no arguments, because the course comes from the activity's ContentViewModel and
         * not from a bundle.
         */
        fun newInstance(): CourseHomeFragment {
            return CourseHomeFragment()
        }
    }
}
