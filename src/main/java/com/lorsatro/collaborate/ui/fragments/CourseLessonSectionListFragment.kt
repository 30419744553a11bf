/*
 * Shows a course's lessons grouped by module, and each lesson folds open to show its sections,
 * media buttons and journal questions. The Course comes from the arguments. Loading lessons,
 * completing a lesson and saving answers all go through the fragment-scoped
 * CourseLessonListViewModel, whose three LiveData are observed in onViewCreated. Each successful
 * load rebuilds the whole layout through showLessons, addLesson and addSection, and openLessons
 * remembers which lessons stay open. A completion triggers a fresh load, a save only shows a
 * toast, and pending flags keep a replayed result from being handled twice.
 */
package com.lorsatro.collaborate.ui.fragments

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.lorsatro.collaborate.R
import com.lorsatro.collaborate.data.ApiPayload
import com.lorsatro.collaborate.data.Course
import com.lorsatro.collaborate.data.CourseLesson
import com.lorsatro.collaborate.data.Section
import com.lorsatro.collaborate.ui.activities.BaseActivity
import com.lorsatro.collaborate.ui.activities.BrowserActivity
import com.lorsatro.collaborate.ui.activities.VideoPlayerActivity
import com.lorsatro.collaborate.utilities.UserPreferences
import com.lorsatro.collaborate.utilities.UtilMethods
import com.lorsatro.collaborate.utilities.getQueryOptions
import com.lorsatro.collaborate.utilities.hideKeyboard
import com.lorsatro.collaborate.utilities.loadImageFromUrl
import com.lorsatro.collaborate.utilities.setDarkTextColor
import com.lorsatro.collaborate.utilities.setGradientBackground
import com.lorsatro.collaborate.utilities.setLightBackgroundColor
import com.lorsatro.collaborate.utilities.displayRequestError
import com.lorsatro.collaborate.viewmodels.CourseLessonListViewModel

/**
 * The lessons of one course, grouped under the course's modules. A lesson opens to show its
 * sections; a section with questions has answer fields that are saved as a journal entry, and a
 * lesson can be marked complete. Both go to the server and come back with the next load.
 */
class CourseLessonSectionListFragment : Fragment() {

    /**
     * The view model is created on first use and scoped to the fragment, so its results survive
     * view recreation and are replayed to the new view's observers.
     */
    private val lessonListViewModel: CourseLessonListViewModel by lazy {
        ViewModelProvider(this)[CourseLessonListViewModel::class.java]
    }
    /**
     * Read from the arguments on each onViewCreated. A missing value becomes Course().
     */
    private lateinit var course: Course
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var lessonsLayout: LinearLayout
    private lateinit var emptyTextView: TextView

    /**
     * Kept on the fragment, so the lessons are requested once per fragment and a recreated view
     * gets the last result from the LiveData.
     */
    private var firstQuery = true

    /**
     * The lessons shown open. Kept across reloads, so saving or completing does not close them.
     */
    private val openLessons = mutableSetOf<String>()

    /**
     * Set when the member asks for a change, so a result replayed to a recreated view is not
     * handled twice.
     */
    private var isCompleting = false
    private var isSaving = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_course_lesson_section_list, container, false)
        swipeRefreshLayout = view.findViewById(R.id.swipeContainer)
        lessonsLayout = view.findViewById(R.id.lessons_layout)
        emptyTextView = view.findViewById(R.id.empty)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // API 33 and later use the typed getParcelable, and older versions use the untyped one.
        // Both fall back to Course() when the key is missing.
        course = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            requireArguments().getParcelable("intent_course", Course::class.java) ?: Course()
        else
            requireArguments().getParcelable("intent_course") ?: Course()

        // With "switch_app" on, the scroll view gets the gradient background.
        if (UserPreferences.getBooleanPreference("switch_app")) {
            requireView().findViewById<View>(R.id.scroll_view).setGradientBackground()
        }
        (activity as BaseActivity).drawer.showBackButton(true)
        // An empty course title falls back to the default lessons title from resources.
        val title = course.title.ifEmpty { getString(R.string.actionbar_course_lessons_text) }
        (requireActivity() as BaseActivity).setCurrentScreenEventForAnalytics(title)
        (activity as BaseActivity).supportActionBar?.title = title

        // Only the first view of this fragment fetches. Later views get the stored result through
        // the observer below.
        if (firstQuery) {
            firstQuery = false
            UtilMethods.showLoading(requireContext())
            makeAPICall()
        }

        // Every result stops the swipe spinner, and a success rebuilds the whole layout from the
        // returned lessons.
        lessonListViewModel.lessonLiveData.observe(viewLifecycleOwner) { payload ->
            if (swipeRefreshLayout.isRefreshing) {
                swipeRefreshLayout.isRefreshing = false
            }
            when (payload.status) {
                ApiPayload.Status.LOADING -> println("Data is loading...")
                ApiPayload.Status.ERROR -> {
                    UtilMethods.hideLoading()
                    requireActivity().displayRequestError(TAG, payload.exception, R.string.content_get_error)
                }
                ApiPayload.Status.SUCCESS -> {
                    UtilMethods.hideLoading()
                    showLessons(payload.data ?: emptyList())
                }
            }
        }

        lessonListViewModel.completeLessonLiveData.observe(viewLifecycleOwner) { payload ->
            if (!isCompleting || payload.status == ApiPayload.Status.LOADING) {
                return@observe
            }
            isCompleting = false
            UtilMethods.hideLoading()
            if (payload.status == ApiPayload.Status.ERROR) {
                requireActivity().displayRequestError(TAG, payload.exception, R.string.course_lesson_update_error)
            } else {
                UtilMethods.showToast(requireContext(), getString(R.string.course_lesson_completed_msg))
                // Reloads the lessons, so the screen shows what the server now holds.
                makeAPICall()
            }
        }

        lessonListViewModel.saveLessonLiveData.observe(viewLifecycleOwner) { payload ->
            if (!isSaving || payload.status == ApiPayload.Status.LOADING) {
                return@observe
            }
            isSaving = false
            UtilMethods.hideLoading()
            if (payload.status == ApiPayload.Status.ERROR) {
                requireActivity().displayRequestError(TAG, payload.exception, R.string.course_lesson_update_error)
            } else {
                // The fields already hold what was saved; the next load brings it back.
                UtilMethods.showToast(requireContext(), getString(R.string.course_lesson_answers_saved_msg))
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Without a connection the spinner is stopped at once, because no result will come to stop
        // it.
        swipeRefreshLayout.setOnRefreshListener {
            if (UtilMethods.isConnectedToInternet(requireContext())) {
                makeAPICall()
            } else {
                UtilMethods.showLongToast(requireContext(), getString(R.string.error_no_connection))
                swipeRefreshLayout.isRefreshing = false
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Closes any keyboard that an answer field opened before the screen is left.
        hideKeyboard(requireActivity())
    }

    /** Asks for the course's lessons; the options carry "course_id". */
    private fun makeAPICall() {
        lessonListViewModel.fetchCourseLessons(getQueryOptions(requireArguments()))
    }

    /**
     * Lays the lessons out module by module, in the course's module order; lessons of a module
     * the course does not list come last. Lessons within a group follow their sort order.
     */
    private fun showLessons(lessons: List<CourseLesson>) {
        // Every load rebuilds from scratch, so answers typed but not saved are replaced by what
        // the server returned.
        lessonsLayout.removeAllViews()
        if (lessons.isEmpty()) {
            emptyTextView.text = getString(R.string.no_course_lessons_text)
            emptyTextView.visibility = View.VISIBLE
            return
        }
        emptyTextView.visibility = View.GONE
        // Without a lesson opened by the member, the first one not yet completed is open.
        if (openLessons.isEmpty()) {
            // Example: sorted lessons A (completed), B and C open B. If all are completed, A
            // opens. This also runs when the member has closed every lesson, which opens one
            // again. first() cannot fail, because an empty list returned above.
            val sortedLessons = lessons.sorted()
            openLessons.add((sortedLessons.firstOrNull { !it.isCompleted } ?: sortedLessons.first()).id)
        }
        val modules = course.getSortedModules()
        for (module in modules) {
            // Lessons are matched to modules by moduleId, and a module with no lessons gets no
            // header.
            val moduleLessons = lessons.filter { it.moduleId == module.id }.sorted()
            if (moduleLessons.isEmpty()) {
                continue
            }
            addModuleHeader(module.title)
            moduleLessons.forEach { addLesson(it) }
        }
        val moduleIds = modules.map { it.id }
        // These are lessons whose moduleId matches none of the course's modules.
        val otherLessons = lessons.filter { it.moduleId !in moduleIds }.sorted()
        // The "other lessons" header appears only after module groups. A course without modules
        // lists all its lessons with no header at all.
        if (otherLessons.isNotEmpty() && modules.isNotEmpty()) {
            addModuleHeader(getString(R.string.course_other_lessons_title))
        }
        otherLessons.forEach { addLesson(it) }
    }

    private fun addModuleHeader(title: String) {
        val headerView = layoutInflater.inflate(R.layout.list_item_course_module, lessonsLayout, false)
        val titleTextView = headerView.findViewById<TextView>(R.id.title)
        titleTextView.text = title
        if (UserPreferences.getBooleanPreference("switch_app")) {
            titleTextView.setDarkTextColor()
        }
        lessonsLayout.addView(headerView)
    }

    private fun addLesson(lesson: CourseLesson) {
        val lessonView = layoutInflater.inflate(R.layout.list_item_course_lesson, lessonsLayout, false)
        val titleTextView = lessonView.findViewById<TextView>(R.id.title)
        val statusTextView = lessonView.findViewById<TextView>(R.id.status)
        val sectionsLayout = lessonView.findViewById<LinearLayout>(R.id.sections_layout)
        val completeButton = lessonView.findViewById<Button>(R.id.complete_button)
        if (UserPreferences.getBooleanPreference("switch_app")) {
            setLightBackgroundColor(lessonView.findViewById(R.id.card_view))
            titleTextView.setDarkTextColor()
        }
        titleTextView.text = lesson.title
        // The status text shows only for completed lessons, and the complete button only for
        // lessons that are not completed.
        setText(statusTextView, if (lesson.isCompleted) getString(R.string.course_lesson_completed_text) else "")
        completeButton.visibility = if (lesson.isCompleted) View.GONE else View.VISIBLE
        // Sections are built whether or not the lesson is open. A closed lesson only hides them.
        lesson.sections.sorted().forEach { addSection(sectionsLayout, lesson, it) }

        val isOpen = lesson.id in openLessons
        sectionsLayout.visibility = if (isOpen) View.VISIBLE else View.GONE
        // A tap on the title opens or closes the lesson.
        lessonView.findViewById<View>(R.id.titlebar).setOnClickListener {
            // The toggle follows the current visibility and records it in openLessons, so the next
            // rebuild opens the same lessons.
            if (sectionsLayout.visibility == View.VISIBLE) {
                openLessons.remove(lesson.id)
                sectionsLayout.visibility = View.GONE
            } else {
                openLessons.add(lesson.id)
                sectionsLayout.visibility = View.VISIBLE
            }
        }
        completeButton.setOnClickListener {
            // Set before the request, so the completion observer accepts the result. Both values
            // are sent as strings.
            isCompleting = true
            UtilMethods.showLoading(requireContext())
            lessonListViewModel.completeCourseLessons(
                mapOf("id" to lesson.id, "is_completed" to "true")
            )
        }
        lessonsLayout.addView(lessonView)
    }

    /**
     * One section: its headline, title and text, its video, image or audio, its document and
     * link, and its questions with the member's saved answers.
     */
    private fun addSection(sectionsLayout: LinearLayout, lesson: CourseLesson, section: Section) {
        val sectionView = layoutInflater.inflate(R.layout.list_item_lesson_section, sectionsLayout, false)
        setText(sectionView.findViewById(R.id.headline), section.headline)
        setText(sectionView.findViewById(R.id.title), section.title)
        setText(sectionView.findViewById(R.id.descr), section.text)

        val sectionImage = sectionView.findViewById<ImageView>(R.id.image_view)
        val videoView = sectionView.findViewById<View>(R.id.video_view)
        // Video takes precedence over the image: a section with both shows only the video. With
        // neither, both views keep their layout visibility.
        if (section.formatVideoUrl.isNotEmpty()) {
            videoView.visibility = View.VISIBLE
            UtilMethods.displayVideoImage(section.formatVideoUrl, sectionView.findViewById(R.id.video_image))
            videoView.setOnClickListener {
                startActivity(VideoPlayerActivity.newIntent(requireContext(), Uri.parse(section.formatVideoUrl)))
            }
        } else if (section.formatImageUrl.isNotEmpty()) {
            sectionImage.visibility = View.VISIBLE
            loadImageFromUrl(sectionImage, section.formatImageUrl, R.drawable.default_not_available)
        }
        val audioButton = sectionView.findViewById<Button>(R.id.audio_button)
        if (section.formatAudioUrl.isNotEmpty()) {
            audioButton.visibility = View.VISIBLE
            audioButton.setOnClickListener {
                // Audio opens in the same VideoPlayerActivity as video.
                startActivity(VideoPlayerActivity.newIntent(requireContext(), Uri.parse(section.formatAudioUrl)))
            }
        }
        val documentButton = sectionView.findViewById<Button>(R.id.document_button)
        if (section.formatDocumentUrl.isNotEmpty()) {
            documentButton.visibility = View.VISIBLE
            // An empty documentDescr gives the default button label, and the link button below
            // works the same way.
            documentButton.text = section.documentDescr.ifEmpty { getString(R.string.course_section_document_btn) }
            documentButton.setOnClickListener {
                startActivity(BrowserActivity.newIntent(requireContext(), Uri.parse(section.formatDocumentUrl)))
            }
        }
        val linkButton = sectionView.findViewById<Button>(R.id.link_button)
        if (section.formatLinkUrl.isNotEmpty()) {
            linkButton.visibility = View.VISIBLE
            linkButton.text = section.linkDescr.ifEmpty { getString(R.string.course_section_link_btn) }
            linkButton.setOnClickListener {
                startActivity(BrowserActivity.newIntent(requireContext(), Uri.parse(section.formatLinkUrl)))
            }
        }
        // The single question and answer fields are hidden through setText when they are empty.
        setText(sectionView.findViewById(R.id.section_question), section.question)
        setText(sectionView.findViewById(R.id.section_answer), section.answer)

        // Questions 1 to 5, each with an answer field holding what the member saved before.
        val answers = section.journalAnswers
        val savedAnswers = listOf(answers.answer1, answers.answer2, answers.answer3, answers.answer4, answers.answer5)
        val questions = listOf(section.question1, section.question2, section.question3, section.question4, section.question5)
        val questionsLayout = sectionView.findViewById<LinearLayout>(R.id.questions_layout)
        // Indexed by question slot. A slot stays null when its question is empty, so each answer
        // keeps its number. Example: with only questions 1 and 3, fields sit at 0 and 2, and a
        // save sends answer_2 as "".
        val answerFields = arrayOfNulls<EditText>(5)
        questions.forEachIndexed { index, question ->
            if (question.isEmpty()) {
                return@forEachIndexed
            }
            val questionView = layoutInflater.inflate(R.layout.list_item_journal_question, questionsLayout, false)
            questionView.findViewById<TextView>(R.id.question).text = question
            val answerField = questionView.findViewById<EditText>(R.id.answer)
            // Prefilled with the answer saved for the same slot.
            answerField.setText(savedAnswers[index])
            answerFields[index] = answerField
            questionsLayout.addView(questionView)
        }
        val saveButton = sectionView.findViewById<Button>(R.id.save_button)
        // The questions and the save button show only when at least one question has text.
        if (answerFields.any { it != null }) {
            questionsLayout.visibility = View.VISIBLE
            saveButton.visibility = View.VISIBLE
            saveButton.setOnClickListener {
                hideKeyboard(requireActivity())
                // Every save sends the course, lesson and section ids plus all five keys, answer_1
                // to answer_5. A slot without a field sends "".
                val options = mutableMapOf(
                    Course.KEY_COURSE_ID to course.id,
                    "lesson_id" to lesson.id,
                    "section_id" to section.id
                )
                answerFields.forEachIndexed { index, field ->
                    options["answer_${index + 1}"] = field?.text?.toString() ?: ""
                }
                // Set before the request, so the save observer accepts the result that follows.
                isSaving = true
                UtilMethods.showLoading(requireContext())
                lessonListViewModel.saveJournalLessons(options)
            }
        }
        sectionsLayout.addView(sectionView)
    }

    /** Shows the text, or hides the view when there is none. */
    private fun setText(textView: TextView, text: String) {
        textView.text = text
        textView.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
    }

    companion object {

        private const val TAG = "CourseLessonSectionListFragment"

        /**
         * The bundle holds "intent_options" (a Bundle with "course_id") and "intent_course" (the
         * Course).
         */
        fun newInstance(args: Bundle): CourseLessonSectionListFragment {
            // These arguments are read by onViewCreated for the Course, and by makeAPICall on
            // every fetch for the query options.
            val fragment = CourseLessonSectionListFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
