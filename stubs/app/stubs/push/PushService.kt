/*
 * A stand-in for the push-messaging service, which can't be had here. Like the real service it
 * hands the app a token at start; the token is a random id made once and kept for the install.
 */
package stubs.push

import android.content.Context
import java.util.UUID

object PushService {

    private const val PREFS = "push_service"
    private const val KEY_TOKEN = "token"

    /**
     * Hands the install's token to onToken, making it on the first call.
     */
    fun fetchToken(context: Context, onToken: (String) -> Unit) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val token = prefs.getString(KEY_TOKEN, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(KEY_TOKEN, it).apply()
        }
        onToken(token)
    }
}
