/*
 * Looks up a member by e-mail and, when the server returns one, signs that member in through the
 * hosting RegisterActivity. The click handler set in onStart checks the e-mail, swaps the button
 * for a spinner and calls fetchMember. The result arrives on memberLiveData. Its observer either
 * restores the button and reports the error, or hands the member and the fragment's arguments to
 * signIn. The host must be a BaseActivity for the toolbar setup and a RegisterActivity for sign-in
 * and the forgot-password link.
 */
package com.lorsatro.collaborate.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.lorsatro.collaborate.R
import com.lorsatro.collaborate.data.ApiPayload
import com.lorsatro.collaborate.ui.activities.BaseActivity
import com.lorsatro.collaborate.ui.activities.RegisterActivity
import com.lorsatro.collaborate.utilities.AlertDialogHelper
import com.lorsatro.collaborate.utilities.UtilMethods
import com.lorsatro.collaborate.utilities.displayErrorMessage
import com.lorsatro.collaborate.utilities.hideKeyboard
import com.lorsatro.collaborate.utilities.isValidEmail
import com.lorsatro.collaborate.utilities.validate
import com.lorsatro.collaborate.viewmodels.AccountViewModel
import retrofit2.HttpException

private const val TAG = "SignInFragment"

/**
 * Stand-in for the sign-in service: asks the server for the member with the typed e-mail and
 * signs that member in through RegisterActivity. The bundle is handed on unchanged to
 * ForgotPasswordFragment and to RegisterActivity.signIn.
 */
class SignInFragment : Fragment() {

    /**
     * Scoped to this fragment and built on first use in onViewCreated, so the view model and its
     * memberLiveData survive the view being rebuilt.
     */
    private val accountViewModel: AccountViewModel by lazy {
        ViewModelProvider(this)[AccountViewModel::class.java]
    }
    private lateinit var emailEditText: EditText
    private lateinit var signInButton: Button
    private lateinit var forgotPasswordTextView: TextView
    private lateinit var progressLoading: View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.fragment_sign_in, container, false)
        emailEditText = view.findViewById(R.id.emailET)
        signInButton = view.findViewById(R.id.signInBtn)
        forgotPasswordTextView = view.findViewById(R.id.forgotPasswordTV)
        progressLoading = view.findViewById(R.id.progress_send)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as BaseActivity).drawer.showBackButton(true)
        (activity as BaseActivity).setCurrentScreenEventForAnalytics(getString(R.string.actionbar_sign_in_text))
        (activity as BaseActivity).supportActionBar?.title = getString(R.string.actionbar_sign_in_text)

        // Bound to the view's lifecycle, so this observer is removed when the view is destroyed
        // and added again with the next view.
        accountViewModel.memberLiveData.observe(viewLifecycleOwner) { payload ->
            when (payload.status) {
                ApiPayload.Status.LOADING -> println("Data is loading...")

                ApiPayload.Status.ERROR -> {
                    // Any error undoes the spinner-for-button swap made in the click handler, so
                    // the member can try again.
                    progressLoading.visibility = View.GONE
                    signInButton.visibility = View.VISIBLE
                    val exception = payload.exception
                    if (exception is HttpException) {
                        UtilMethods.printLogInfo(TAG, "Sign In Failed: ${exception.code()}  ${exception.message() ?: ""} ")
                        // 404: no member has this e-mail
                        if (exception.code() == 404) {
                            AlertDialogHelper(requireContext(),
                                getString(R.string.sign_in_no_member_title),
                                getString(R.string.sign_in_no_member_text))
                                .apply {
                                    positiveButton("Ok") {}
                                }
                                .create()
                                .show()
                        } else {
                            // Any other HTTP status, for example 500, gets the generic error
                            // dialog instead of the no-member dialog.
                            requireActivity().displayErrorMessage(
                                getString(R.string.error_title),
                                getString(R.string.content_get_error))
                        }
                    } else {
                        // A non-HTTP error must still carry an exception, or the !! throws; it is
                        // printed and shown as an unexpected error.
                        exception!!.printStackTrace()
                        requireActivity().displayErrorMessage(
                            getString(R.string.unexpected_error_title),
                            getString(R.string.content_get_error))
                    }
                }

                ApiPayload.Status.SUCCESS -> {
                    // The spinner is not hidden here, and a SUCCESS must carry data for the !!;
                    // signIn receives the member and the untouched arguments bundle.
                    UtilMethods.printLogInfo(TAG, "Member found")
                    (requireActivity() as RegisterActivity).signIn(payload.data!!, requireArguments())
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Listeners are set on each onStart, and setting one replaces the previous listener, so a
        // click is handled only once.
        signInButton.setOnClickListener {
            emailEditText.validate(getString(R.string.registration_email_validation_error)) { it.isValidEmail() }
            // Only a valid e-mail is sent; the button hides until the answer comes.
            if (emailEditText.error == null) {
                requireActivity().hideKeyboard()
                progressLoading.visibility = View.VISIBLE
                signInButton.visibility = View.GONE
                // The request body is a map with the single key "email", holding the typed text as
                // it is.
                accountViewModel.fetchMember(mapOf("email" to emailEditText.text.toString()))
            }
        }
        // Opens the forgot-password screen with the same arguments this fragment was given.
        forgotPasswordTextView.setOnClickListener {
            (requireActivity() as RegisterActivity).showForgotPassword(requireArguments())
        }
    }

    companion object {

        /**
         * The bundle becomes the arguments, handed on to the forgot-password screen and to signIn.
         */
        fun newInstance(bundle: Bundle): SignInFragment =
            SignInFragment().apply {
                // Set before the fragment is added, so requireArguments in the observer and the
                // click handlers finds this bundle when the fragment comes from newInstance.
                arguments = bundle
            }
    }
}
