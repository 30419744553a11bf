/*
 * Shows video clips in a three-column grid and opens a viewer fragment when one is tapped.
 * newInstance attaches the argument Bundle. onViewCreated sets the action bar title, starts the
 * first fetch and observes the ViewModel's LiveData. onStart wires pull-to-refresh to the same
 * makeAPICall. A SUCCESS payload is filtered to ".mp4" clips and stored in the shared clips field.
 * ClipAdapter displays that list, and ClipHolder reads the same field when a tile is tapped.
 */
package com.lorsatro.collaborate.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.lorsatro.collaborate.R
import com.lorsatro.collaborate.data.ApiPayload
import com.lorsatro.collaborate.data.Content
import com.lorsatro.collaborate.ui.activities.BaseActivity
import com.lorsatro.collaborate.utilities.UtilMethods
import com.lorsatro.collaborate.utilities.displayErrorMessage
import com.lorsatro.collaborate.utilities.getQueryOptions
import com.lorsatro.collaborate.utilities.loadImageFromUrl
import com.lorsatro.collaborate.utilities.UserPreferences
import com.lorsatro.collaborate.viewmodels.ContentTypeViewModel
import retrofit2.HttpException

private const val TAG = "VideoClipListFragment"

class VideoClipListFragment : Fragment() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    /**
     * Scoped to this fragment rather than its view, so fetched data outlives view recreation when
     * returning from the back stack.
     */
    private val contentViewModel: ContentTypeViewModel by lazy {
        ViewModelProvider(this)[ContentTypeViewModel::class.java]
    }

    /**
     * Lives on the fragment instance and is not saved in the Bundle. A recreated view does not
     * refetch and relies on LiveData re-delivering its last value to the new observer.
     */
    private var firstQuery: Boolean = true
    /**
     * Holds the filtered list in the same order the adapter shows, so a holder's adapter position
     * indexes straight into it.
     */
    var clips = emptyList<Content>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_base_list, container, false)
        swipeRefreshLayout = view.findViewById(R.id.swipeContainer)
        recyclerView = view.findViewById(R.id.recycler_view)
        recyclerView.layoutManager = GridLayoutManager(context, 3)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Requires a BaseActivity host, or this throws.
        val drawer = (activity as BaseActivity).drawer
        drawer.showBackButton(true)

        // Content type 3 means featured clips
        val title = when (requireArguments().getInt("intent_content_type")) {
            3 -> {
                this.getString(R.string.actionbar_featured_clips_list_text)
            }
            else -> {
                val clipsName = UserPreferences.getPreference("clip_name_key")
                // An empty stored name falls back to the default clips title.
                clipsName.ifEmpty {
                    this.getString(R.string.actionbar_clips_list_text)
                }
            }
        }

        (requireActivity() as BaseActivity).setCurrentScreenEventForAnalytics(title)

        (activity as BaseActivity).supportActionBar?.title = title

        // Only the first view creation of this instance triggers a fetch; the loading dialog shown
        // here is hidden by the ERROR or SUCCESS branch.
        if (firstQuery) {
            firstQuery = false

            UtilMethods.showLoading(requireContext())
            makeAPICall()
        }

        // Observe the contentListLiveData in the ViewModel
        contentViewModel.contentListLiveData.observe(viewLifecycleOwner) { payload ->
            if (swipeRefreshLayout.isRefreshing) {
                swipeRefreshLayout.isRefreshing = false
            }

            when (payload.status) {
                ApiPayload.Status.LOADING -> {
                    println("Data is loading...")
                }

                ApiPayload.Status.ERROR -> {
                    // Show error message
                    UtilMethods.hideLoading()

                    // Smart cast lets code() read the HTTP status of the failed response.
                    if (payload.exception is HttpException) {
                        val code = payload.exception.code()
                        val msg = payload.exception.message() ?: ""

                        payload.exception.printStackTrace()
                        UtilMethods.printLogInfo(TAG,"Fetched Failed: $code  $msg ")

                        displayErrorMessage(requireActivity(),
                            getString(R.string.error_title),
                            getString(R.string.content_get_error))
                    } else {
                        // An ERROR payload must carry a non-HttpException exception here; a null
                        // one throws.
                        payload.exception!!.printStackTrace()
                        displayErrorMessage(requireActivity(),
                            getString(R.string.unexpected_error_title),
                            getString(R.string.content_get_error))
                    }
                }

                ApiPayload.Status.SUCCESS -> {
                    // Update the RecyclerView/UI with the new data
                    UtilMethods.hideLoading()

                    clips = payload.data ?: emptyList()
                    // contains matches anywhere in the URL, so "a.mp4?t=1" is kept and "a.mov" is
                    // dropped.
                    clips = clips.filter { it.formatVideoUrl.contains(".mp4") }

                    if (clips.isNotEmpty()) {
                        // A fresh adapter is set on each success instead of updating the old one.
                        recyclerView.adapter = ClipAdapter(clips)
                    } else {
                        // Reached when the payload is empty or nothing survives the filter; any
                        // earlier adapter stays on screen.
                        displayErrorMessage(requireActivity(),
                            getString(R.string.no_content_title),
                            getString(R.string.no_video_list_text))
                    }

                }
            }
        }
    }

    override fun onStart() {
        super.onStart()

        // Registered on every start; each call replaces the previous listener.
        swipeRefreshLayout.setOnRefreshListener {
            if (!UtilMethods.isConnectedToInternet(requireContext())) {
                UtilMethods.showLongToast(requireContext(), getString(R.string.error_no_connection))

                // No fetch runs, so no emission would arrive to clear the spinner.
                swipeRefreshLayout.isRefreshing = false
            } else {
                makeAPICall()
            }
        }
    }

    private fun makeAPICall() {
        val options = mutableMapOf<String, String>()

        // Set before putAll, so an intent_options entry with the same key overrides it.
        options["content_type"] = "videos" // Use only videos

        // The null check keeps requireArguments from throwing when no Bundle exists.
        if (arguments != null && requireArguments().containsKey("intent_options")) {
            // Add options from bundle to params
            val queryOptions = requireArguments().getQueryOptions()
            options.putAll(queryOptions)
        }

        contentViewModel.fetchContentList(options)
    }

    private inner class ClipHolder(view: View) :
        RecyclerView.ViewHolder(view), View.OnClickListener {

        private val itemImage: ImageView =
            itemView.findViewById(R.id.photo_image)
        /**
         * Set in bind, though onClick works from the adapter position instead.
         */
        private var clip: Content? = null

        init {
            itemView.setOnClickListener(this)
        }

        fun bind(clip: Content) {
            this.clip = clip
            // The thumbnail is requested from the video URL, with a placeholder drawable.
            itemImage.loadImageFromUrl(clip.formatVideoUrl, R.drawable.default_not_available)
        }


        override fun onClick(v: View?) {
            // Pass clip list and selected index to new fragment and navigate
            val bundle = Bundle()
            // Copies the whole filtered list so the viewer can page through all clips, not just
            // the tapped one.
            bundle.putParcelableArrayList("intent_clips", ArrayList<Content>(clips))
            bundle.putInt("intent_selected", absoluteAdapterPosition)

            val fragment = VideoClipViewerFragment.newInstance(bundle)
            // Replacing with a back-stack entry lets Back return here, where firstQuery stays
            // false and the ViewModel supplies the list.
            requireActivity().supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .addToBackStack(null)
                .commit()
        }
    }

    /**
     * This clips parameter shadows the fragment field, but both hold the same list at
     * construction.
     */
    private inner class ClipAdapter(var clips: List<Content>) :
        RecyclerView.Adapter<ClipHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ClipHolder {
            val view = layoutInflater.inflate(R.layout.photo_thumbnail, parent, false)
            return ClipHolder(view)
        }

        override fun getItemCount() = clips.size

        override fun onBindViewHolder(holder: ClipHolder, position: Int) {
            holder.bind(clips[position])
        }
    }

    companion object {

        /**
         * The Bundle is expected to hold intent_content_type and, optionally, intent_options for
         * the query.
         */
        fun newInstance(bundle: Bundle): VideoClipListFragment {
            val fragment = VideoClipListFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
