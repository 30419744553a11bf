package com.lorsatro.collaborate.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentManager
import com.lorsatro.collaborate.R
import com.lorsatro.collaborate.data.Member
import com.lorsatro.collaborate.ui.fragments.ForgotPasswordFragment
import com.lorsatro.collaborate.ui.fragments.SignInFragment
import com.lorsatro.collaborate.utilities.UserPreferences
import com.lorsatro.collaborate.utilities.UtilMethods

/**
 * Signs a member in. Signing in belongs to a sign-in service; the sign-in screen here
 * (SignInFragment) is a stand-in for it. The intent's extras travel as the bundle of the sign-in
 * and forgot-password screens, so "intent_item_track" survives a detour through password reset.
 */
class RegisterActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setFragmentVisibility()
        if (savedInstanceState == null) {
            val fragment = SignInFragment.newInstance(intent.extras ?: Bundle())
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, fragment)
                .commit()
        }
    }

    /**
     * Shows the sign-in screen again with the given bundle. The back stack is cleared first, so
     * back from it leaves the activity as from the first one.
     */
    fun showLogin(bundle: Bundle) {
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        val fragment = SignInFragment.newInstance(bundle)
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .commit()
    }

    /**
     * Pushed onto the back stack, so back returns to the sign-in screen.
     */
    fun showForgotPassword(bundle: Bundle) {
        val fragment = ForgotPasswordFragment.newInstance(bundle)
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .addToBackStack(null)
            .commit()
    }

    /**
     * Marks the member signed in and ties the device's push token to them. Opened from tracking
     * ("intent_item_track" true), it returns to the tracking screen; otherwise it just closes.
     */
    fun signIn(member: Member, bundle: Bundle) {
        UserPreferences.login(member)
        UtilMethods.associateFCM(true)
        if (bundle.getBoolean("intent_item_track")) {
            // Reuses the tracking screen below this one, keeping the number typed there.
            val intent = TrackNowActivity.newIntent(this)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            startActivity(intent)
        }
        finish()
    }

    companion object {

        fun newIntent(context: Context): Intent {
            return Intent(context, RegisterActivity::class.java)
        }
    }
}
