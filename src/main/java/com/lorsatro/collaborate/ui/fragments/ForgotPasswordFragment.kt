/*
 * Lets a user ask for a password reset by email and reports the outcome. onCreateView binds the
 * views. onViewCreated styles the screen and observes forgotLiveData. onStart wires the submit
 * button, which validates the address, swaps the button for a progress view and calls
 * forgotViewModel.resetPassword. The resulting payload drives the observer: an error restores the
 * button and shows a dialog, while success shows a dialog whose Ok hands the fragment's arguments
 * to RegisterActivity.showLogin, so the fragment must be created through newInstance and hosted by
 * a RegisterActivity.
 */
package com.lorsatro.collaborate.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.lorsatro.collaborate.R
import com.lorsatro.collaborate.data.ApiPayload
import com.lorsatro.collaborate.ui.activities.BaseActivity
import com.lorsatro.collaborate.ui.activities.RegisterActivity
import com.lorsatro.collaborate.utilities.AlertDialogHelper
import com.lorsatro.collaborate.utilities.UserPreferences
import com.lorsatro.collaborate.utilities.UtilMethods
import com.lorsatro.collaborate.utilities.displayErrorMessage
import com.lorsatro.collaborate.utilities.isValidEmail
import com.lorsatro.collaborate.utilities.setDarkButton
import com.lorsatro.collaborate.utilities.setGradientBackground
import com.lorsatro.collaborate.utilities.validate
import com.lorsatro.collaborate.viewmodels.ForgotViewModel
import okhttp3.ResponseBody
import retrofit2.HttpException

private const val TAG = "ForgotPasswordFragment"

class ForgotPasswordFragment : Fragment() {

    /**
     * Scoped to this fragment and created on first access, which is the observe call in
     * onViewCreated.
     */
    private val forgotViewModel: ForgotViewModel by lazy {
        ViewModelProvider(this).get(ForgotViewModel::class.java)
    }
    /**
     * Set in onCreateView; reading any of these three before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var emailEditText: EditText
    private lateinit var submitButton: Button
    private lateinit var progressLoading: View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_login_forgot, container, false)
        emailEditText = view.findViewById(R.id.emailET)
        submitButton = view.findViewById(R.id.submitBtn)
        progressLoading = view.findViewById(R.id.progress_send)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With the switch_app preference on, the scroll area and the submit button take the
        // switched styling; otherwise the layout's own look stays.
        if (UserPreferences.getBooleanPreference("switch_app")) {
            val scrollView = requireView().findViewById<View>(R.id.scroll_view)
            scrollView.setGradientBackground()
            submitButton.setDarkButton()
        }
        (activity as BaseActivity).drawer.showBackButton(true)
        (activity as BaseActivity).supportActionBar?.setTitle(getString(R.string.actionbar_forgot_password_text))
        // Bound to the view's lifecycle, so the observer is removed when the view is destroyed and
        // added again with the next view.
        forgotViewModel.forgotLiveData.observe(viewLifecycleOwner) { payload ->
            if (payload.status == ApiPayload.Status.LOADING) {
                //Handle loading state
                println("Data is loading...")
            } else if (payload.status == ApiPayload.Status.ERROR) {
                // Undoes the swap made on submit, so the user can correct the address and try
                // again.
                progressLoading.visibility = View.GONE
                submitButton.visibility = View.VISIBLE
                //Handle error state
                if (payload.exception is HttpException) {
                    payload.exception.printStackTrace()
                    // code() is the HTTP status of the failed response; it is only logged, and the
                    // user sees a generic message.
                    val postErrorCode: Int = payload.exception.code()
                    val postErrorMessage: String = payload.exception.message() ?: ""
                    UtilMethods.printLogInfo(
                        TAG,
                        "Forgot Password Failed: $postErrorCode  $postErrorMessage "
                    )
                    requireActivity().displayErrorMessage(
                        getString(R.string.error_title),
                        getString(R.string.content_get_error)
                    )
                } else {
                    // Any failure that is not an HTTP error gets the unexpected-error title
                    // instead.
                    payload.exception!!.printStackTrace()
                    requireActivity().displayErrorMessage(
                        getString(R.string.unexpected_error_title),
                        getString(R.string.content_get_error)
                    )
                }
            } else if (payload.status == ApiPayload.Status.SUCCESS) {
                //Handle success state
                UtilMethods.hideLoading()
                UtilMethods.printLogInfo(TAG, "Email found")
                // Ok casts the host to RegisterActivity and passes requireArguments(), which
                // throws if no bundle was set through newInstance.
                AlertDialogHelper(
                    context = requireContext(),
                    title = getString(R.string.forgot_successful_title),
                    message = getString(
                        R.string.forgot_successful_msg
                    ),

                    ).apply {
                    positiveButton("Ok") {
                        (activity as RegisterActivity).showLogin(requireArguments())
                    }
                }.create().show()
            }
        }


    }

    override fun onStart() {
        super.onStart()
        // The listener is set again on each start, replacing the previous one rather than
        // stacking.
        submitButton.setOnClickListener { view ->
            emailEditText.validate(
                requireContext().getString(R.string.registration_email_validation_error)
            ) { it.isValidEmail() }
            // A null error counts as a valid address, so the request is sent only when the
            // isValidEmail check passed.
            if (emailEditText.error == null) {
                progressLoading.visibility = View.VISIBLE
                submitButton.visibility = View.GONE
                // The request body is a map with the single key "email".
                forgotViewModel.resetPassword(mutableMapOf("email" to emailEditText.text.toString()))
            }
        }

    }

    companion object {

        fun newInstance(bundle: Bundle): ForgotPasswordFragment =
            ForgotPasswordFragment().apply {
                // Arguments survive fragment recreation, so the bundle is still there when the
                // success dialog's Ok reads it.
                arguments = bundle
            }
    }
}
