/*
 * Shows course categories in a scrolling list, fed by a view model's LiveData and reloaded by pull
 * to refresh. Once the view exists, the fragment sets up the host activity's drawer, analytics
 * screen and title. It then shows a loading indicator and observes categoryLiveData; each emission
 * stops the refresh spinner and, by status, hides the loader and either shows an error dialog or
 * installs a new adapter. A pull to refresh checks connectivity first and then calls makeAPICall,
 * which passes query options from the arguments when the "intent_options" key is present. Row taps
 * go back to the host through Callbacks, which is set in onAttach and cleared in onDetach.
 */
package com.lorsatro.collaborate.ui.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.lorsatro.collaborate.R
import com.lorsatro.collaborate.data.ApiPayload
import com.lorsatro.collaborate.data.CourseCategory
import com.lorsatro.collaborate.ui.activities.BaseActivity
import com.lorsatro.collaborate.utilities.UtilMethods
import com.lorsatro.collaborate.utilities.displayErrorMessage
import com.lorsatro.collaborate.utilities.getQueryOptions
import com.lorsatro.collaborate.utilities.loadImageFromUrl
import com.lorsatro.collaborate.utilities.setDarkTextColor
import com.lorsatro.collaborate.utilities.setGradientBackground
import com.lorsatro.collaborate.utilities.setMediumTextColor
import com.lorsatro.collaborate.utilities.UserPreferences
import com.lorsatro.collaborate.viewmodels.CourseCategoryViewModel
import retrofit2.HttpException

private const val TAG = "CourseCategoryListFragment"
class CourseCategoryListFragment: androidx.fragment.app.Fragment(){
    private lateinit var recyclerView: RecyclerView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * Holds the host as a listener only between onAttach and onDetach; rows read it at tap time.
     */
    private var callbacks: Callbacks? = null
    companion object {
        fun newInstance(): CourseCategoryListFragment{
            return CourseCategoryListFragment()
        }
    }

    /**
     * Built on first use, which is in onViewCreated; ViewModelProvider scoped to this fragment
     * returns the same instance across configuration changes.
     */
    private val categoryListViewModel: CourseCategoryViewModel by lazy {
        ViewModelProvider(this).get(CourseCategoryViewModel::class.java)
    }

    interface Callbacks {
        fun onCategorySelected(category: CourseCategory)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host context must implement Callbacks, or this cast throws ClassCastException during
        // attach.
        callbacks = context as Callbacks
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_base_list, container, false)
        swipeRefreshLayout = view.findViewById(R.id.swipeContainer)
        recyclerView =
                view.findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(context)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The host must be a BaseActivity.
        val drawer = (activity as BaseActivity).drawer
        drawer.showBackButton(true)
        (requireActivity() as BaseActivity).setCurrentScreenEventForAnalytics(getString(R.string.actionbar_course_categories_text))
        (activity as BaseActivity).supportActionBar?.setTitle(getString(R.string.actionbar_course_categories_text))
        UtilMethods.showLoading(requireContext())
        // Observing with viewLifecycleOwner drops the observer when the view is destroyed, so a
        // recreated view does not stack a second observer.
        categoryListViewModel.categoryLiveData.observe(
            viewLifecycleOwner,
            Observer { categoryResult ->
                if(swipeRefreshLayout.isRefreshing){
                    // Every emission, whatever its status, ends a spinner started by a pull to
                    // refresh.
                    swipeRefreshLayout.isRefreshing = false
                }
                // LOADING only logs, leaving the indicator from showLoading on screen until ERROR
                // or SUCCESS hides it.
                if (categoryResult.status == ApiPayload.Status.LOADING) {
                    println("Data is loading...")
                } else if (categoryResult.status == ApiPayload.Status.ERROR) {
                    UtilMethods.hideLoading()
                    // HTTP failures log their status code and message before the generic error
                    // dialog; any other throwable gets the unexpected-error title instead.
                    if(categoryResult.exception is HttpException){
                        val exception: HttpException = categoryResult.exception
                        exception.printStackTrace()
                        val code = exception.code()
                        val msg = exception.message() ?: ""
                        UtilMethods.printLogInfo(TAG,"Fetched Failed: $code  $msg ")
                        requireActivity().displayErrorMessage(getString(R.string.error_title),getString(R.string.content_get_error))
                    }
                    else{
                        // An ERROR payload is expected to carry its exception; a null one makes
                        // this line throw NullPointerException.
                        val exception: Throwable = categoryResult.exception!!
                        exception.printStackTrace()
                        requireActivity().displayErrorMessage(getString(R.string.unexpected_error_title),getString(R.string.content_get_error))
                    }
                } else if (categoryResult.status == ApiPayload.Status.SUCCESS) {
                    UtilMethods.hideLoading()
                    val categories = categoryResult.data!!
                    // Each non-empty result replaces the adapter outright. An empty list leaves
                    // the previous adapter in place and shows the no-content dialog.
                    if (categories.isNotEmpty()) {
                        recyclerView.adapter = CategoryAdapter(categories)
                    } else {
                        requireActivity().displayErrorMessage(getString(R.string.no_content_title),getString(R.string.no_course_categories_list_text))
                    }
                }
            }
        )
    }

    override fun onStart() {
        super.onStart()
        // Offline, no request is made, so no emission would clear the spinner; the listener turns
        // it off itself before returning.
        swipeRefreshLayout.setOnRefreshListener{
            if(!UtilMethods.isConnectedToInternet(requireContext())){
                UtilMethods.showLongToast(requireContext(), getString(R.string.error_no_connection))
                swipeRefreshLayout.isRefreshing = false
                return@setOnRefreshListener
            }
            makeAPICall()
        }
    }

    override fun onDetach() {
        super.onDetach()
        callbacks = null
    }

    private fun makeAPICall()
    {
        // With "intent_options" in the arguments, getQueryOptions builds the request map from
        // them. With null arguments or no such key, an empty map is sent.
        if(arguments!= null && requireArguments().containsKey("intent_options")){
            this.categoryListViewModel.fetchCategories(getQueryOptions(requireArguments()))
        }
        else {
            this.categoryListViewModel.fetchCategories(mutableMapOf())
        }
    }

    private inner class CategoryHolder(view: View)
        : RecyclerView.ViewHolder(view),View.OnClickListener{
        /**
         * Set by bind, which RecyclerView calls before a row is shown, so onClick sees the row's
         * current category.
         */
        private lateinit var category: CourseCategory
        private val categoryTextView: TextView = itemView.findViewById(R.id.category)
        private val subcategoryTextView: TextView = itemView.findViewById(R.id.sub_category)
        private val itemImage: ImageView = itemView.findViewById(R.id.image)
        init {
            itemView.setOnClickListener(this)
        }
        fun bind(category: CourseCategory) {
            this.category = category
            // The "switch_app" preference applies the gradient card and the dark and medium text
            // colours to this row.
            if(UserPreferences.getBooleanPreference("switch_app")) {
                val gradientCardView: View = itemView.findViewById(R.id.gradient_LL)
                setGradientBackground(gradientCardView)
                setDarkTextColor(categoryTextView)
                setMediumTextColor(subcategoryTextView)
            }
            categoryTextView.text = category.name
            subcategoryTextView.text = category.subLine
            // The placeholder drawable follows UserPreferences.isAppSwitched: the switched image
            // when true, the default image otherwise.
            loadImageFromUrl(itemImage, category.formatImageUrl,
                if(UserPreferences.isAppSwitched) R.drawable.default_switched_image else
                    R.drawable.default_image)
        }

        override fun onClick(v: View) {
            // After onDetach callbacks is null, so a tap then does nothing.
            callbacks?.onCategorySelected(category)
        }

    }

    /**
     * Declared inner so it can use the fragment's layoutInflater; the list it receives is the one
     * from a single SUCCESS emission.
     */
    private inner class CategoryAdapter(var categories: List<CourseCategory>)
        : RecyclerView.Adapter<CategoryHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryHolder {
            val view = layoutInflater.inflate(R.layout.list_item_category,parent,false)
            return CategoryHolder(view)
        }

        override fun getItemCount(): Int = categories.size

        override fun onBindViewHolder(holder: CategoryHolder, position: Int) {
            holder.bind(categories[position])
        }
    }
}
