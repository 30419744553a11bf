/*
 * Lets the user edit and submit the message attached to a Track item. The item comes from an
 * activity-scoped ContentViewModel, and the views are filled once it arrives. The update menu
 * action checks the message, shows a loader and sends the id, message and checkbox state through
 * TrackUpdateViewModel. Its LiveData result hides the loader and then shows either an error dialog
 * or TrackNowActivity's confirmation. The host must be a BaseActivity, and a TrackNowActivity for
 * the success path.
 */
package com.lorsatro.collaborate.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.lorsatro.collaborate.R
import com.lorsatro.collaborate.data.ApiPayload
import com.lorsatro.collaborate.data.Track
import com.lorsatro.collaborate.ui.activities.BaseActivity
import com.lorsatro.collaborate.ui.activities.TrackNowActivity
import com.lorsatro.collaborate.utilities.UserPreferences
import com.lorsatro.collaborate.utilities.UtilMethods
import com.lorsatro.collaborate.utilities.displayErrorMessage
import com.lorsatro.collaborate.utilities.hideKeyboard
import com.lorsatro.collaborate.utilities.setBorderBackground
import com.lorsatro.collaborate.utilities.setGradientBackground
import com.lorsatro.collaborate.utilities.validate
import com.lorsatro.collaborate.viewmodels.ContentViewModel
import com.lorsatro.collaborate.viewmodels.TrackUpdateViewModel
import retrofit2.HttpException

private const val TAG = "TrackUpdateMessageFragment"

class TrackUpdateMessageFragment : Fragment() {
	/**
	 * Assigned only by the content observer. The update action and the success branch both read
	 * it, so the content must have arrived before either runs.
	 */
	private lateinit var itemTrack: Track
	private lateinit var messagePromptTextView: TextView
	private lateinit var messageEditText: EditText
	private lateinit var receiveMessageCheckBox: CheckBox
	/**
	 * Scoped to this fragment, unlike the ContentViewModel, which is looked up on the activity.
	 */
	private val trackUpdateViewModel: TrackUpdateViewModel by lazy { ViewModelProvider(this).get(
		TrackUpdateViewModel::class.java) }

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Without this, the options-menu callbacks below are not invoked for this fragment.
		setHasOptionsMenu(true)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val view = inflater.inflate(R.layout.fragment_item_track_update, container, false)
		messagePromptTextView = view.findViewById(R.id.messagePromptTV)
		messageEditText = view.findViewById(R.id.messageET)
		receiveMessageCheckBox = view.findViewById(R.id.receiveMsgCB)
		return view
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// When the "switch_app" preference is on, the gradient and bordered styling is used
		// instead of the layout defaults.
		if (UserPreferences.getBooleanPreference("switch_app")) {
			requireView().findViewById<View>(R.id.scroll_view).setGradientBackground()
			messageEditText.setBorderBackground()
		}
		(activity as BaseActivity).drawer.showBackButton(true)
		(requireActivity() as BaseActivity).setCurrentScreenEventForAnalytics(
			getString(R.string.actionbar_item_track_update_title)
		)
		(activity as BaseActivity).supportActionBar?.title =
			getString(R.string.actionbar_item_track_update_title)
		// Stays visible until the content observer fires and hides it.
		UtilMethods.showLoading(requireContext())
		// Reads whatever content the activity scope currently holds. The cast assumes that content
		// is a Track.
		ViewModelProvider(requireActivity()).get(ContentViewModel::class.java).mContent.observe(viewLifecycleOwner) { content ->
			this.itemTrack = content as Track
			UtilMethods.hideLoading()
			updateUI()
		}
		trackUpdateViewModel.updateTrackLiveData.observe(viewLifecycleOwner) { response ->
			if (response.status == ApiPayload.Status.LOADING) {
				// The loader is already showing from onOptionsItemSelected, so LOADING only logs.
				println("Data is loading...")
			} else if (response.status == ApiPayload.Status.ERROR) {
				UtilMethods.hideLoading()
				// Only HTTP failures have a status code to log, e.g. a 404 logs "Card/Book Update
				// Failed: 404  Not Found ". The dialog body is the same in both branches; only the
				// title differs.
				if (response.exception is HttpException) {
					val exception = response.exception
					exception.printStackTrace()
					val message = "Card/Book Update Failed: " +
							"${exception.code()}  ${exception.message() ?: ""} "
					UtilMethods.printLogInfo(TAG, message)
					requireActivity().displayErrorMessage(
						getString(R.string.item_track_list_update_unsuccessful_title),
						getString(R.string.content_update_error))
				} else {
					// Non-HTTP errors are expected to carry an exception here.
					val exception = response.exception!!
					exception.printStackTrace()
					requireActivity().displayErrorMessage(
						getString(R.string.unexpected_error_title),
						getString(R.string.content_update_error)
					)
				}
			} else if (response.status == ApiPayload.Status.SUCCESS) {
				UtilMethods.hideLoading()
				// Passes the item's formatted display fields to the confirmation screen.
				val extras = bundleOf(
					"item_number" to itemTrack.formatItemNumber,
					"image_url" to itemTrack.formatImageUrl,
					"type" to itemTrack.type,
					"action_bar_text" to itemTrack.actionBarText,
					"action_bar_url" to itemTrack.formatActionBarUrl
				)
				(requireActivity() as TrackNowActivity).showConfirmation(extras)
			}
		}
	}
	override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
		super.onCreateOptionsMenu(menu, inflater)
		inflater.inflate(R.menu.opt_update, menu)
	}
	override fun onPrepareOptionsMenu(menu: Menu) {
		super.onPrepareOptionsMenu(menu)
		// This screen offers update only, so the shared menu's refresh item is hidden.
		menu.findItem(R.id.menu_item_refresh).isVisible = false
	}
	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		if (item.itemId == R.id.menu_item_update) {
			val emptyMessage = getString(R.string.item_track_add_no_message)
			// validate is expected to set the EditText error when the predicate fails, and the
			// next line relies on that. An empty message blocks the request, but a message of
			// spaces passes.
			messageEditText.validate(emptyMessage) { s -> s.isNotEmpty() }
			if (messageEditText.error == null) {
				requireActivity().hideKeyboard()
				UtilMethods.showLoading(requireContext())
				val params = mapOf("id" to itemTrack.id,
						"message" to messageEditText.text.toString(),
						"receive_messages" to receiveMessageCheckBox.isChecked.toString())
				trackUpdateViewModel.updateItemTrack(params)
			}
			// The click is consumed even when validation fails.
			return true
		} else {
			return super.onOptionsItemSelected(item)
		}
	}
	override fun onPause() {
		super.onPause()
		requireActivity().hideKeyboard()
	}
	private fun updateUI() {
		messagePromptTextView.text = itemTrack.msgPrompt
		messageEditText.setText(itemTrack.message)
		// Logged-out users never see the checkbox, but its checked state is still taken from the
		// item and sent on update.
		if (UserPreferences.loginStatus()) {
			receiveMessageCheckBox.visibility = View.VISIBLE
		} else {
			receiveMessageCheckBox.visibility = View.GONE
		}
		receiveMessageCheckBox.isChecked = itemTrack.receiveMsgs
	}
	companion object {
		fun newInstance(): TrackUpdateMessageFragment = TrackUpdateMessageFragment()
	}
}
