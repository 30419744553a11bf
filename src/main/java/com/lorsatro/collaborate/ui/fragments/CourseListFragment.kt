/*
 * Shows a swipe-to-refresh list of courses inside a BaseActivity host and reports a tapped course
 * to that host through Callbacks. On the first view creation it shows a loading indicator and asks
 * CourseViewModel for either the full list or one course, depending on the arguments. Two LiveData
 * observers then hide the indicator and do one of three things: install a new CourseAdapter, show
 * an error, or show a no-content dialog that navigates back. The "intent_content_type" argument
 * picks the screen title, and it also decides whether a 401 or 404 error on a single course is
 * treated as a favorites case.
 */
package com.lorsatro.collaborate.ui.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.lorsatro.collaborate.R
import com.lorsatro.collaborate.data.ApiPayload
import com.lorsatro.collaborate.data.Course
import com.lorsatro.collaborate.ui.activities.BaseActivity
import com.lorsatro.collaborate.utilities.AlertDialogHelper
import com.lorsatro.collaborate.utilities.UserPreferences
import com.lorsatro.collaborate.utilities.UtilMethods
import com.lorsatro.collaborate.utilities.displayErrorMessage
import com.lorsatro.collaborate.utilities.getQueryOptions
import com.lorsatro.collaborate.utilities.loadImageFromUrl
import com.lorsatro.collaborate.utilities.setDarkTextColor
import com.lorsatro.collaborate.utilities.setLightBackgroundColor
import com.lorsatro.collaborate.utilities.setMediumTextColor
import com.lorsatro.collaborate.viewmodels.CourseViewModel
import retrofit2.HttpException

class CourseListFragment : Fragment() {

    /**
     * Listener the host implements to receive the Course behind a tapped row.
     */
    interface Callbacks {
        fun onCourseSelected(course: Course)
    }

    /**
     * Set in onAttach and nulled in onDetach, so a row tapped while detached is ignored through
     * the safe call in onClick.
     */
    private var callbacks: Callbacks? = null
    private lateinit var recyclerView: RecyclerView

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    /**
     * Scoped to this fragment instance, so fetched results outlive a recreated view as long as the
     * fragment itself is kept.
     */
    private val courseListViewModel: CourseViewModel by lazy {
        ViewModelProvider(this).get(CourseViewModel::class.java)
    }

    /**
     * Keeps the fetch to once per fragment instance. When the view is rebuilt, the new observers
     * receive the last LiveData value instead of starting another request.
     */
    private var firstQuery = true

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException when the host does not implement Callbacks.
        callbacks = context as Callbacks
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_base_list, container, false)
        swipeRefreshLayout = view.findViewById(R.id.swipeContainer)
        recyclerView = view.findViewById(R.id.recycler_view)
        // The adapter is not set here; it is only attached after a successful, non-empty response.
        recyclerView.layoutManager = LinearLayoutManager(context)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val drawer = (activity as BaseActivity).drawer
        drawer.showBackButton(true)

        // Type 1 gives the favorites title and type 2 the featured title. Any other value,
        // including a missing key (getInt returns 0), uses the "intent_title" argument, or "" if
        // that is absent.
        val title = when (requireArguments().getInt("intent_content_type")) {
            1 -> {
                getString(R.string.actionbar_course_favorite_list_text)
            }
            2 -> {
                getString(R.string.actionbar_featured_content_text)
            }
            else -> {
                requireArguments().getString("intent_title", "")
            }
        }
        (requireActivity() as BaseActivity).setCurrentScreenEventForAnalytics(title)
        (activity as BaseActivity).supportActionBar?.setTitle(title)
        if (firstQuery) {
            firstQuery = false
            // The indicator shown here is hidden only by an observer receiving ERROR or SUCCESS;
            // LOADING leaves it visible.
            UtilMethods.showLoading(requireContext())

            makeAPICall()
        }
        // Handles list results from fetchCourses. It stops the swipe spinner first, for every
        // status, so a pull-to-refresh never stays spinning.
        courseListViewModel.courseListLiveData.observe(viewLifecycleOwner, Observer { response ->
            if (swipeRefreshLayout.isRefreshing) {
                swipeRefreshLayout.isRefreshing = false
            }
            if (response.status == ApiPayload.Status.LOADING) {
                println("Data is loading...")
            } else if (response.status == ApiPayload.Status.ERROR) {
                UtilMethods.hideLoading()
                if (response.exception is HttpException) {
                    response.exception.printStackTrace()
                    val errorCode = response.exception.code()
                    val message = response.exception.message() ?: ""
                    UtilMethods.printLogInfo(TAG, "Fetched Failed: $errorCode  $message ")
                    displayErrorMessage(requireActivity(), getString(R.string.error_title), getString(R.string.content_get_error))
                } else {
                    // Any non-HTTP failure is assumed to carry an exception; a null one would
                    // throw here.
                    response.exception!!.printStackTrace()
                    displayErrorMessage(requireActivity(), getString(R.string.unexpected_error_title), getString(R.string.content_get_error))
                }
            } else if (response.status == ApiPayload.Status.SUCCESS) {
                UtilMethods.hideLoading()
                // Null data counts as an empty list, so it leads to the no-content dialog rather
                // than a blank screen.
                val items = response.data ?: listOf()
                if (items.isNotEmpty()) {
                    recyclerView.adapter = CourseAdapter(items)
                } else {
                    val context = requireContext()
                    val alertDialogBuilder = AlertDialogHelper(context, context.getString(R.string.no_content_title), context.getString(R.string.no_course_list_text))
                    // With nothing to list, confirming the dialog leaves the screen.
                    alertDialogBuilder.positiveButton("Ok") {
                        (requireActivity() as BaseActivity).backPressed()
                    }
                    alertDialogBuilder.create().show()
                }
            }
        })

        // Handles results from fetchCourse, which makeAPICall uses when the query options include
        // "intent_id".
        courseListViewModel.courseLiveData.observe(viewLifecycleOwner, Observer { response ->
            if (swipeRefreshLayout.isRefreshing) {
                swipeRefreshLayout.isRefreshing = false
            }
            if (response.status == ApiPayload.Status.LOADING) {
                println("Data is loading...")
            } else if (response.status == ApiPayload.Status.ERROR) {
                UtilMethods.hideLoading()
                if (response.exception is HttpException) {
                    response.exception.printStackTrace()
                    val errorCode = response.exception.code()
                    val message = response.exception.message() ?: ""
                    UtilMethods.printLogInfo(TAG, "Fetched Failed: $errorCode  $message ")
                    // On the favorites screen (type 1), a 401 or 404 for the single course gets a
                    // dedicated dialog. Confirming it drops that id from the stored favorites and
                    // goes back. Every other HTTP error shows the generic message.
                    if (requireArguments().getInt("intent_content_type") == 1 &&
                            (errorCode == 401 || errorCode == 404)) {
                        val context = requireContext()
                        val alertDialogBuilder = AlertDialogHelper(context, context.getString(R.string.no_content_title), context.getString(R.string.no_favorite_list_text))
                        alertDialogBuilder.positiveButton("Ok") {
                            // Reads the id again from the arguments when the button is pressed; a
                            // missing id becomes "".
                            val itemId = getQueryOptions(requireArguments())["intent_id"] ?: ""
                            UserPreferences.removeFavorite(itemId)
                            (requireActivity() as BaseActivity).backPressed()
                        }
                        alertDialogBuilder.create().show()
                    } else {
                        displayErrorMessage(requireActivity(), getString(R.string.error_title), getString(R.string.content_get_error))
                    }
                } else {
                    response.exception!!.printStackTrace()
                    displayErrorMessage(requireActivity(), getString(R.string.unexpected_error_title), getString(R.string.content_get_error))
                }
            } else if (response.status == ApiPayload.Status.SUCCESS) {
                UtilMethods.hideLoading()
                val favorite = response.data
                // Wraps the single course as a one-row list so the same adapter serves both
                // observers; a null course becomes a default Course().
                val favorites = listOf(favorite ?: Course())
                if (favorites.isNotEmpty()) {
                    recyclerView.adapter = CourseAdapter(favorites)
                } else {
                    val context = requireContext()
                    val alertDialogBuilder = AlertDialogHelper(context, context.getString(R.string.no_content_title), context.getString(R.string.no_favorite_list_text))
                    alertDialogBuilder.positiveButton("Ok") {
                        (requireActivity() as BaseActivity).backPressed()
                    }
                    alertDialogBuilder.create().show()
                }
            }
        })
    }

    override fun onStart() {
        super.onStart()

        // The listener is attached in onStart because the view already exists by then. Without a
        // connection, the spinner is stopped by hand, since no request is made and no observer
        // will clear it.
        swipeRefreshLayout.setOnRefreshListener {
            if (UtilMethods.isConnectedToInternet(requireContext())) {
                makeAPICall()
            } else {
                UtilMethods.showLongToast(requireContext(), getString(R.string.error_no_connection))
                swipeRefreshLayout.isRefreshing = false
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        callbacks = null
    }

    /** Requests the course list, or a single course when the options carry an id. */
    private fun makeAPICall() {
        // With no arguments, or no "intent_options", the full list is fetched with an empty query
        // map.
        if (arguments == null || !requireArguments().containsKey("intent_options")) {
            courseListViewModel.fetchCourses(mutableMapOf())
            return
        }
        val queryOptions = getQueryOptions(requireArguments())
        // Options that carry "intent_id" ask for one course; all other options are passed through
        // as filters for the list.
        if (queryOptions.containsKey("intent_id")) {
            courseListViewModel.fetchCourse(queryOptions)
        } else {
            courseListViewModel.fetchCourses(queryOptions)
        }
    }

    /**
     * Inner class so a click can reach the fragment's callbacks.
     */
    private inner class CourseHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {

        private val titleTextView: TextView = itemView.findViewById(R.id.title)
        private val noteTextView: TextView = itemView.findViewById(R.id.note)
        private val statusTextView: TextView = itemView.findViewById(R.id.status)
        private val itemImage: ImageView = itemView.findViewById(R.id.image)
        /**
         * Assigned in bind, which RecyclerView calls before the row is shown, so onClick can read
         * it.
         */
        private lateinit var course: Course

        init {
            itemView.setOnClickListener(this)
        }

        fun bind(item: Course) {
            course = item
            // When the "switch_app" preference is true, the card gets a light background with dark
            // and medium text; otherwise the layout's own colors are kept.
            if (UserPreferences.getBooleanPreference("switch_app")) {
                setLightBackgroundColor(itemView.findViewById(R.id.card_view))
                setDarkTextColor(titleTextView)
                setMediumTextColor(noteTextView)
                setMediumTextColor(statusTextView)
            }
            titleTextView.text = item.title
            noteTextView.text = item.note
            // Enrolled courses show a fixed label in place of their cost.
            if (item.isEnrolled) {
                statusTextView.text = "ENROLLED"
            } else {
                statusTextView.text = item.cost
            }
            // Passes a placeholder drawable for rows whose list image cannot be shown.
            loadImageFromUrl(itemImage, item.formatListImageUrl, R.drawable.default_not_available)
        }

        override fun onClick(v: View) {
            callbacks?.onCourseSelected(course)
        }
    }

    /**
     * A new adapter replaces the old one on every successful response instead of updating its
     * list.
     */
    private inner class CourseAdapter(var courses: List<Course>) : RecyclerView.Adapter<CourseHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CourseHolder {
            val view = layoutInflater.inflate(R.layout.list_item_course, parent, false)
            return CourseHolder(view)
        }

        override fun getItemCount(): Int {
            return courses.size
        }

        override fun onBindViewHolder(holder: CourseHolder, position: Int) {
            holder.bind(courses[position])
        }
    }

    companion object {

        private const val TAG = "CourseListFragment"

        /**
         * The bundle supplies "intent_content_type", "intent_title" and "intent_options".
         * onViewCreated calls requireArguments(), so a fragment created without this factory, or
         * without arguments, throws there.
         */
        fun newInstance(bundle: Bundle): CourseListFragment {
            val fragment = CourseListFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
