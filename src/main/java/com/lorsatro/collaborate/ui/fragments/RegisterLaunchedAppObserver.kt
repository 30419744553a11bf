/*
 * Handles the payloads of the request that registers a launched app. It logs each outcome and
 * hides the shared loading indicator after an error or a success, and shows the user nothing. As a
 * stateless object, one instance can be passed wherever a callback of this function type is
 * expected.
 */
package com.lorsatro.collaborate.ui.fragments

import com.lorsatro.collaborate.data.ApiPayload
import com.lorsatro.collaborate.data.PostResponse
import com.lorsatro.collaborate.utilities.UtilMethods
import retrofit2.HttpException

object RegisterLaunchedAppObserver : (ApiPayload<PostResponse>) -> Unit {
    /**
     * Log lines from here carry the same tag as HomeFragment's.
     */
    private const val TAG = "HomeFragment"

    override fun invoke(payload: ApiPayload<PostResponse>) {
        if (payload.status == ApiPayload.Status.LOADING) {
            //Handle loading state
            println("Data is loading...")
        } else if (payload.status == ApiPayload.Status.ERROR) {
            //Handle error state
            UtilMethods.hideLoading()
            // For HTTP failures the status code and message go to the log, and the stack trace is
            // printed too.
            if (payload.exception is HttpException) {
                payload.exception.printStackTrace()
                val registrationErrorCode: Int =
                    payload.exception.code()
                val registrationErrorMessage: String =
                    payload.exception.message() ?: ""
                UtilMethods.printLogInfo(
                    TAG,
                    "Register Launched App Post Failed: $registrationErrorCode  $registrationErrorMessage "
                )

            } else {
                payload.exception!!.printStackTrace()
            }
        } else if (payload.status == ApiPayload.Status.SUCCESS) {
            //Handle success state
            UtilMethods.printLogInfo(TAG, "Register Launched App Successful!")

            // The loading indicator is hidden only after the success line is logged, as in the
            // error branch.
            UtilMethods.hideLoading()
        }
    }
}
