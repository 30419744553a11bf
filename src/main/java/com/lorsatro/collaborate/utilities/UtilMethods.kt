/*
 * Collects app-wide helpers in one singleton: debug-only logging, StrictMode switching, video
 * thumbnails and document detection from URLs, a bold-title span, one shared loading dialog,
 * toasts, a connectivity check, and the server flows for setup and push tokens. Each server flow
 * builds a call on an IO coroutine, awaits it on the main dispatcher and writes the outcome into
 * UserPreferences, so results reach the app only through preferences. launchApp may dissociate FCM
 * and log out, records the app switch, starts fetchAppSetup without waiting and opens MainActivity
 * after a dialog. A successful token upload starts associateFCM when a user is logged in.
 */
package com.lorsatro.collaborate.utilities

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.StrictMode
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.TypefaceSpan
import android.util.Log
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.res.ResourcesCompat
import com.lorsatro.collaborate.CreatorApplication
import com.lorsatro.collaborate.R
import com.lorsatro.collaborate.api.APIService
import com.lorsatro.collaborate.data.AppSetup
import com.lorsatro.collaborate.data.EnterpriseApp
import com.lorsatro.collaborate.data.PostMobileConfig
import com.lorsatro.collaborate.data.PostMobileConfigData
import com.lorsatro.collaborate.ui.activities.BaseActivity
import com.lorsatro.collaborate.ui.activities.MainActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.logEvent
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.await

/**
 * The two dialog fields are the object's only mutable state. The dialog and toast helpers touch
 * windows and views, so they are meant to be called on the main thread.
 */
object UtilMethods {

    private const val TAG = "UtilMethods"
    /**
     * Shared by showLoading and hideLoading. Each showLoading call replaces both fields, so only
     * the latest dialog stays reachable for dismissal. Until the first showLoading both are
     * uninitialized.
     */
    private lateinit var progressDialogBuilder: AlertDialog.Builder
    private lateinit var progressDialog: AlertDialog

    /**
     * Strict mode is left untouched when BUILD_MODE is 1.
     */
    fun setStrictMode(enable: Boolean) {
        if (Constants.BUILD_MODE == 1) return

        // Thread policies belong to the thread that sets them. This call covers the calling
        // thread, and the posted call below covers the main thread. The VM policy is process-wide,
        // so setting it twice simply reapplies the same rules.
        doSetStrictMode(enable)
        // Apply the policy again on the main thread, ahead of anything already queued there.
        Handler(Looper.getMainLooper()).postAtFrontOfQueue { doSetStrictMode(enable) }
    }

    /**
     * Enabling turns on every detection for both the thread and the VM, with logging as the only
     * penalty, so violations are reported but never crash. Disabling permits everything on the
     * thread. The VM policy is rebuilt with a log penalty but no detect calls.
     */
    private fun doSetStrictMode(enable: Boolean) {
        if (enable) {
            StrictMode.setThreadPolicy(
                StrictMode.ThreadPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .build()
            )
            StrictMode.setVmPolicy(
                StrictMode.VmPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .build()
            )
        } else {
            StrictMode.setThreadPolicy(
                StrictMode.ThreadPolicy.Builder()
                    .permitAll()
                    .build()
            )
            StrictMode.setVmPolicy(
                StrictMode.VmPolicy.Builder()
                    .penaltyLog()
                    .build()
            )
        }
    }

    /**
     * Logs at info level only when BUILD_MODE is 0; any other mode drops the call silently. A
     * single argument is logged through toString, and null is written as the text null. Several
     * arguments are joined with no separator, so callers supply their own spacing:
     * printLogInfo(TAG, "Topics: ", true) logs "Topics: true".
     */
    fun printLogInfo(tag: String?, vararg txt: Any?) {
        if (Constants.BUILD_MODE == 0)
            if (txt.size == 1) {
                Log.i(tag, txt[0]?.toString() ?: "null")
            } else {
                // The capacity is only a first guess of 50 characters per argument. The builder
                // grows if the text is longer.
                val builder = StringBuilder(txt.size * 50)
                for (aTxt in txt) {
                    builder.append(if (aTxt == null) "null" else aTxt)
                }
                Log.i(tag, builder.toString())
            }
    }

    /**
     * Logs the full stack trace at error level under this object's tag, whatever the BUILD_MODE. A
     * null throwable gets a fixed message instead of a trace.
     */
    fun printStackTrace(e: Throwable?) {
        if (e == null) {
            Log.e(TAG, "Null exception. Hmm...")
            return
        }
        Log.e(TAG, Log.getStackTraceString(e))
    }

    /**
     * Picks a thumbnail URL by testing the URL text in order, so a URL that matches an earlier
     * host test never reaches a later one. YouTube links map to a still image built from the
     * extracted id, and Vimeo links to an image built from the numeric id. Links for the third
     * host that do not contain .mp4 map to a thumbnail path built from the last path segment. Any
     * other non-empty URL is passed on as given.
     */
    fun displayVideoImage(urlString: String, imageView: ImageView) {
        lateinit var thumbUrl: String

        // When an id extractor finds nothing, it returns an empty string. The URL is then built
        // without an id rather than failing here.
        thumbUrl = if (urlString.contains("youtu"))
            "https://img.youtube.com/vi/" + getYoutubeId(urlString) + "/0.jpg"
        else if (urlString.contains("vimeo"))
            "https://res.cloudinary.com/demo/image/vimeo/" + getVimeoId(urlString) + ".jpg"
        else if (urlString.contains("adilo") && !urlString.contains(".mp4"))
            "https://stream.adilo.com/adilo-encoding/UdE4xRTwtqxE1Vli/" + getVideoId(urlString) + "/thumb/1080_1.jpg"
        else if (urlString.isNotEmpty())
            // Links for the third host that contain .mp4 also land here, so the video URL itself
            // is handed to the image loader.
            urlString
        else
            ""

        // Clips drawing to the view's outline, so any shape given by the view's background also
        // applies to the loaded picture.
        imageView.clipToOutline = true

        // Only an empty input URL selects the no-video placeholder. Every other case gets the
        // video-player placeholder, whether or not the built thumbnail URL resolves.
        var defaultCover = if (thumbUrl.isNotEmpty()) R.drawable.default_videoplayer else R.drawable.default_novideo

        imageView.loadImageFromUrl(thumbUrl, defaultCover)

    }

    /**
     * Decides from the file extension alone whether a URL points to one of the listed document
     * formats. The list lookup is an exact string match, so the extension must equal an entry
     * exactly.
     */
    fun isBrowsableDocument(url: String): Boolean {
        val documentExtensions = listOf("pdf", "doc", "docx", "txt", "rtf", "xls", "xlsx", "ppt", "pptx")

        val uri = Uri.parse(url)

        // Content URIs usually carry no extension in their path, so the type reported by the
        // ContentResolver is mapped back to an extension. An unknown type yields null, which never
        // matches the list.
        val extension: String? = if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
            MimeTypeMap.getSingleton().getExtensionFromMimeType(
                CreatorApplication.applicationContext().contentResolver.getType(uri)
            )
        } else {
            MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(File(uri.path ?: "")).toString())
        }

        return documentExtensions.contains(extension)
    }

    // Returns the 11-character YouTube video id, or "" if none is found
    fun getYoutubeId(url: String): String {
        val pattern = Pattern.compile(
            "https?://(?:[\\dA-Z-]+\\.)?(?:youtu\\.be/|youtube\\.com\\S*[^\\w\\-\\s])([\\w\\-]{11})(?=[^\\w\\-]|\$)(?![?=&+%\\w]*(?:['\"][^<>]*>|</a>))[?=&+%\\w]*",
            Pattern.CASE_INSENSITIVE
        )
        val matcher = pattern.matcher(url)
        // find() searches anywhere in the string, so text around the link is tolerated. Group 1
        // holds the id.
        return if (matcher.find()) matcher.group(1) ?: "" else ""
    }

    // Returns the numeric Vimeo video id, or "" if none is found
    fun getVimeoId(url: String): String {
        val pattern = Pattern.compile(
            "(https?://)?(www.)?(player.)?vimeo.com/([a-z]*/)*(\\d{6,11})[?]?.*",
            Pattern.CASE_INSENSITIVE
        )
        val matcher = pattern.matcher(url)
        return if (matcher.find()) matcher.group(5) ?: "" else ""
    }

    private fun getVideoId(url: String): String {
        return Uri.parse(url).lastPathSegment ?: ""
    }

    /**
     * Title and description are joined with no separator. The bold span covers the whole title.
     */
    fun customizeJournalQuestion(context: Context, questionTitle: String, questionDescr: String): SpannableStringBuilder {
        // With an empty title the span covers zero characters, so all the text keeps the default
        // font.
        val spannableStringBuilder = SpannableStringBuilder("$questionTitle$questionDescr")
        // The bold look comes from the font resource itself. NORMAL asks for that family's regular
        // style, which here is the bold font file.
        val typefaceSpan = TypefaceSpan(Typeface.create(ResourcesCompat.getFont(context, R.font.plexsans_bold), Typeface.NORMAL))
        // EXCLUSIVE_EXCLUSIVE keeps text inserted later at either edge of the title outside the
        // bold span.
        spannableStringBuilder.setSpan(typefaceSpan, 0, questionTitle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannableStringBuilder
    }

    /**
     * Builds a new dialog with the loading layout and shows it at once. Because it is not
     * cancelable, back or an outside tap cannot close it, so every call needs a matching
     * hideLoading. The context must be able to host a window, such as an Activity.
     */
    fun showLoading(context: Context) {
        progressDialogBuilder = AlertDialog.Builder(context)
        progressDialogBuilder.setCancelable(false)
        progressDialogBuilder.setView(R.layout.dialog_layout_loading)
        progressDialog = progressDialogBuilder.create()
        progressDialog.show()
    }

    /**
     * Dismisses the dialog stored by the last showLoading. If none was ever shown, reading the
     * uninitialized field throws, and that exception is caught and logged instead of reaching the
     * caller.
     */
    fun hideLoading() {
        try {
            progressDialog.dismiss()
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
    }

    /**
     * The two toast helpers differ only in duration. Both need a thread with a Looper, normally
     * the main thread.
     */
    fun showToast(context: Context, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    fun showLongToast(context: Context, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Returns true only when the active network reports a cellular or Wi-Fi transport. No active
     * network, or any other transport such as Ethernet, gives false. Only the transport type is
     * checked, not whether the network actually reaches the internet.
     */
    fun isConnectedToInternet(context: Context): Boolean {
        var result = false
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.activeNetwork?.let { network ->
            cm.getNetworkCapabilities(network)!!.run {
                result = when {
                    hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                    hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                    else -> false
                }
            }
        }
        return result
    }

    /**
     * Switches the app to the given enterprise app and then opens MainActivity. The steps run in
     * this order: logout if logged in, record the switch, log analytics, compute the push prompt,
     * record the launch, start the setup fetch, and finally show the confirmation dialog.
     */
    fun launchApp(baseActivity: BaseActivity, enterpriseApp: EnterpriseApp) {
        printLogInfo(TAG,"*** Launching of Enterprise App DB ***")

        var id = enterpriseApp.id

        // The dissociate request runs on its own coroutine and is not awaited, so logout goes
        // ahead before it finishes.
        if (UserPreferences.loginStatus()) {
            // Only perform Dissociate FCM if Login is ON
            UtilMethods.associateFCM(false)
            UserPreferences.logout()
        }

        // The switch flag and the target id are saved before fetchAppSetup is started below, since
        // that method's enterprise branches read the switched state.
        UserPreferences.setPreference("switch_app", true)
        UserPreferences.switchApp(id)

        // Log the app launch to analytics
        baseActivity.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.UNLOCK_ACHIEVEMENT) {
            param(FirebaseAnalytics.Param.ITEM_ID, id)
            param(FirebaseAnalytics.Param.VALUE, "Launched App: ${enterpriseApp.name}")
        }

        val context = baseActivity

        // Computed before addLaunchedApp records this id below. It is therefore true only when
        // notifications are allowed and this id was not already recorded as launched.
        val enterprisePushPrompt = (NotificationManagerCompat.from(context).areNotificationsEnabled()
                && !UserPreferences.isLaunchedApp(enterpriseApp.id))

        // CLEAR_TOP together with NEW_TASK clears any activities above an existing MainActivity in
        // the task instead of stacking another copy on top.
        val intent = MainActivity.newIntent(context)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("intent_enterprise_push_prompt", enterprisePushPrompt)

        UserPreferences.addLaunchedApp(enterpriseApp.name, enterpriseApp.id)

        // Started without waiting, so the settings it writes may still be arriving when
        // MainActivity opens.
        UtilMethods.fetchAppSetup()

        val titleStr = context.getString(R.string.enterprise_launched_prompt_title)
        val messageStr = context.getString(R.string.enterprise_launched_prompt_message)

        // Nothing navigates until the user taps the continue button. The rest of the dialog's
        // behaviour comes from AlertDialogHelper.
        AlertDialogHelper(context, titleStr, messageStr).run {
            positiveButton(R.string.enterprise_launched_prompt_continue_btn) {
                // Show and hide run in two separate coroutines. The first only switches to the
                // main thread to show the dialog. The second waits a fixed 2 seconds, then hides
                // the dialog and starts MainActivity. The pause is not tied to fetchAppSetup
                // finishing.
                CoroutineScope(Dispatchers.IO).launch {
                    withContext(Dispatchers.Main) {
                        showLoading(baseActivity)
                    }
                }

                CoroutineScope(Dispatchers.IO).launch {
                    delay(TimeUnit.SECONDS.toMillis(2))
                    withContext(Dispatchers.Main) {
                        hideLoading()

                        baseActivity.startActivity(intent)
                    }
                }
            }
            create().show()
        }
    }

    /**
     * Fetches the setup record for AppType.APPSERVER and mirrors it into preferences as one
     * activation flag and one display label per feature. It runs fire-and-forget in its own scope,
     * which nothing cancels, and returns at once. Callers see the result only by reading
     * preferences later.
     */
    fun fetchAppSetup() {
        UtilMethods.printLogInfo(TAG,"Fetching App Setup Data…")

        CoroutineScope(Dispatchers.IO + Job()).launch {
            // Only the call object is built on IO. The request itself runs through await on the
            // main dispatcher, which suspends instead of blocking, so every preference write below
            // happens on the main thread.
            val call = APIService.createCorService().fetchAppSetup(AppType.APPSERVER.appId, mutableMapOf())
            withContext(Dispatchers.Main) {

                try {
                    // Any exception from the request or from the handling below, including a
                    // failed non-null assertion, jumps to the catch at the end. Preferences
                    // written before the failure keep their new values, and later blocks are
                    // skipped.
                    val response = call.await()
                    val setupApp: AppSetup = response.setupApp

                    // The trailing run block executes only when setup is null. This let block ends
                    // with an if/else that yields Unit, never null.
                    setupApp.setup?.let {
                        val isReviewMode = it.isReview
                        UtilMethods.printLogInfo(TAG, "Is Review Mode: ", isReviewMode)
                        UserPreferences.setPreference("review_mode_key", isReviewMode)

                        val hasDirectories = it.hasDirectories
                        UtilMethods.printLogInfo(TAG, "Directories: ", hasDirectories)
                        UserPreferences.setPreference(
                            "directory_activation_key",
                            hasDirectories
                        )

                        // Every feature follows the same rule: the label is stored trimmed only
                        // when the feature is on, otherwise an empty string is stored, so a
                        // disabled feature never keeps an old label. Example: hasDirectories true
                        // with the label " Partners " stores Partners, while hasDirectories false
                        // stores an empty string.
                        if (it.hasDirectories)
                            UserPreferences.setPreference(
                                "directory_name_key",
                                it.directoriesLabel.trim()
                            ) else UserPreferences.setPreference(
                            "directory_name_key",
                            ""
                        )

                        val hasOffers = it.hasOffers
                        UtilMethods.printLogInfo(TAG, "Offers: ", hasOffers)
                        UserPreferences.setPreference(
                            "offer_activation_key",
                            hasOffers
                        )

                        if (it.hasOffers)
                            UserPreferences.setPreference(
                                "offer_name_key",
                                it.offersLabel.trim()
                            ) else UserPreferences.setPreference(
                            "offer_name_key",
                            ""
                        )

                        val hasGalleries = it.hasGalleries
                        UtilMethods.printLogInfo(TAG, "Galleries: ", hasGalleries)
                        UserPreferences.setPreference(
                            "gallery_activation_key",
                            hasGalleries
                        )

                        if (hasGalleries) {
                            UserPreferences.setPreference(
                                "gallery_name_key",
                                it.galleriesLabel.trim()
                            )
                        } else UserPreferences.setPreference(
                            "gallery_name_key",
                            ""
                        )

                        val hasTips = it.hasTips
                        UtilMethods.printLogInfo(TAG, "Tips: ", hasTips)
                        UserPreferences.setPreference(
                            "tip_activation_key",
                            hasTips
                        )

                        if(hasTips) {
                            UserPreferences.setPreference(
                                "tip_name_key",
                                it.tipsLabel.trim()
                            )
                        } else UserPreferences.setPreference(
                            "tip_name_key",
                            ""
                        )

                        val hasClips = it.hasClips
                        UtilMethods.printLogInfo(TAG, "Tips: ", hasClips)
                        UserPreferences.setPreference(
                            "clip_activation_key",
                            hasClips
                        )

                        if(hasClips) {
                            UserPreferences.setPreference(
                                "clip_name_key",
                                it.clipsLabel.trim()
                            )
                        } else UserPreferences.setPreference(
                            "clip_name_key",
                            ""
                        )

                        val hasCourses = it.hasCourses
                        UtilMethods.printLogInfo(TAG, "Courses: ", hasCourses)
                        UserPreferences.setPreference(
                            "course_activation_key",
                            hasCourses
                        )

                        if (hasCourses) {
                            UserPreferences.setPreference(
                                "course_name_key",
                                it.coursesLabel.trim()
                            )
                        } else UserPreferences.setPreference(
                            "course_name_key",
                            ""
                        )

                        val hasActionlists = it.hasActionlists
                        UtilMethods.printLogInfo(TAG, "Events: ", hasActionlists)
                        UserPreferences.setPreference(
                            "actionlist_activation_key",
                            hasActionlists
                        )

                        if (hasActionlists)
                            UserPreferences.setPreference(
                                "actionlist_name_key",
                                it.actionlistsLabel.trim()
                            ) else UserPreferences.setPreference(
                            "actionlist_name_key",
                            ""
                        )

                        val hasEvents = it.hasEvents
                        UtilMethods.printLogInfo(TAG, "Events: ", hasEvents)
                        UserPreferences.setPreference(
                            "event_activation_key",
                            hasEvents
                        )

                        if (hasEvents)
                            UserPreferences.setPreference(
                                "event_name_key",
                                it.eventsLabel.trim()
                            ) else UserPreferences.setPreference(
                            "event_name_key",
                            ""
                        )

                        val hasVirtualEvents = it.hasVirtualEvents
                        UtilMethods.printLogInfo(TAG, "VirtualEvents: ", hasVirtualEvents)
                        UserPreferences.setPreference(
                            "virtual_event_activation_key",
                            hasVirtualEvents
                        )

                        if (hasVirtualEvents)
                            UserPreferences.setPreference(
                                "virtual_event_name_key",
                                it.virtualEventsLabel.trim()
                            ) else UserPreferences.setPreference(
                            "virtual_event_name_key",
                            ""
                        )

                        val hasSummits = it.hasSummits
                        UtilMethods.printLogInfo(TAG, "Summits: ", hasSummits)
                        UserPreferences.setPreference(
                            "summit_activation_key",
                            hasSummits
                        )

                        if (hasSummits)
                            UserPreferences.setPreference(
                                "summit_name_key",
                                it.summitsLabel.trim()
                            ) else UserPreferences.setPreference(
                            "summit_name_key",
                            ""
                        )

                        val hasTopics = it.hasTopics
                        UtilMethods.printLogInfo(TAG, "Topics: ", hasTopics)
                        UserPreferences.setPreference(
                            "topic_activation_key",
                            hasTopics
                        )

                        if (hasTopics)
                            UserPreferences.setPreference(
                                "topic_name_key",
                                it.topicsLabel.trim()
                            ) else UserPreferences.setPreference(
                            "topic_name_key",
                            ""
                        )

                        val hasPodcasts = it.hasPodcasts
                        UtilMethods.printLogInfo(TAG, "Podcasts: ", hasPodcasts)
                        UserPreferences.setPreference(
                            "podcast_activation_key",
                            hasPodcasts
                        )

                        if (hasPodcasts)
                            UserPreferences.setPreference(
                                "podcast_name_key",
                                it.podcastsLabel.trim()
                            ) else UserPreferences.setPreference(
                            "podcast_name_key",
                            ""
                        )

                        val hasMessages = it.hasMessages
                        UtilMethods.printLogInfo(TAG, "Messages: ", hasMessages)
                        UserPreferences.setPreference(
                            "messages_activation_key",
                            hasMessages
                        )

                        if (hasMessages)
                            UserPreferences.setPreference(
                                "messages_name_key",
                                it.messagesLabel.trim()
                            ) else UserPreferences.setPreference(
                            "messages_name_key",
                            ""
                        )

                        // Journal and track labels have no activation flag. They are always
                        // stored, trimmed.
                        UserPreferences.setPreference(
                            "journal_entry_name_key",
                            it.journalEntriesLabel.trim()
                        )

                        UserPreferences.setPreference(
                            "track_name_key",
                            it.trackLabel.trim()
                        )

                        // Enterprise keys are written only for an app that is not switched. For a
                        // switched app, both keys keep whatever values they held before.
                        if (!UserPreferences.isAppSwitched() && it.isEnterprise) {
                            printLogInfo(TAG, "Enterprise Flag on Server for Parent App: ON")
                            UserPreferences.setPreference(
                                "enterprise_activation_key",
                                true
                            )
                            UserPreferences.setPreference(
                                "enterprise_name_key",
                                it.enterpriseLabel.trim()
                            )
                        } else if (!UserPreferences.isAppSwitched()) {
                            printLogInfo(TAG, "Enterprise Flag on Server for Parent App: OFF")
                            UserPreferences.setPreference(
                                "enterprise_activation_key",
                                false
                            )
                            UserPreferences.setPreference(
                                "enterprise_name_key",
                                ""
                            )
                        }

                        // There are three cases. A switched reseller stores true with the
                        // enterprise label. An app that is not switched stores false and an empty
                        // label. A switched app that is not a reseller also stores false and an
                        // empty label.
                        if (UserPreferences.isAppSwitched() && it.isReseller) {
                            printLogInfo(TAG, "Sub App is a Reseller")
                            UserPreferences.setPreference(
                                "enterprise_switched_activation_key",
                                true
                            )
                            UserPreferences.setPreference(
                                "enterprise_switched_name_key",
                                it.enterpriseLabel.trim()
                            )
                        } else if (!UserPreferences.isAppSwitched()) {
                            printLogInfo(TAG, "App Not Switched... Sub App: OFF")
                            UserPreferences.setPreference(
                                "enterprise_switched_activation_key",
                                false
                            )
                            UserPreferences.setPreference(
                                "enterprise_switched_name_key",
                                ""
                            )
                        } else {
                            printLogInfo(TAG, "App is not a Reseller... Directory is: OFF")
                            UserPreferences.setPreference(
                                "enterprise_switched_activation_key",
                                false
                            )
                            UserPreferences.setPreference(
                                "enterprise_switched_name_key",
                                ""
                            )
                        }

                        // This branch is only logged; nothing below depends on it.
                        if (UserPreferences.isEnterpriseMode()) UtilMethods.printLogInfo(
                            TAG, "***Enterprise mode ON!!!***"
                        ) else UtilMethods.printLogInfo(TAG, "***Enterprise mode OFF!!!***")

                        var colorLight: String
                        var colorMedium: String
                        var colorDark: String

                        colorLight = it.appColors.light
                        colorMedium = it.appColors.medium
                        colorDark = it.appColors.dark

                        printLogInfo(TAG, "Server App Colors: $colorLight $colorMedium $colorDark")

                        // Server colors are kept only for a switched app in enterprise mode, and
                        // only when all three values are non-empty. Every other case resets the
                        // saved colors, even if the server sent some.
                        if ((UserPreferences.isEnterpriseMode() && UserPreferences.isAppSwitched())) {
                            if (it.appColors.light.isNotEmpty()
                                && it.appColors.medium.isNotEmpty()
                                && it.appColors.dark.isNotEmpty()
                            ) {
                                UserPreferences.setAppColors(colorLight, colorMedium, colorDark)
                            } else {
                                printLogInfo(TAG, "App Colors Saved: None")
                                UserPreferences.resetAppColors()
                            }
                        } else {
                            printLogInfo(TAG, "App Colors Saved: None")
                            UserPreferences.resetAppColors()
                        }
                    }
                    ?: run {
                        // Reached only when the setup section is null; the stored menu settings
                        // are cleared.
                        printLogInfo(TAG, "Menu: None")
                        UserPreferences.resetMenu()
                    }

                    // apply returns its receiver, so the run block below executes only when
                    // aboutApp is null, and then the stored about fields are reset.
                    setupApp.aboutApp?.apply {

                        printLogInfo(TAG,"About App: ", this)

                        UserPreferences.setPreference("about_title_key", title)
                        UserPreferences.setPreference("about_descr_key", descr)
                        UserPreferences.setPreference("about_video_key", this.formatVideoUrl)
                        UserPreferences.setPreference("about_image_key", this.formatImageUrl)
                        UserPreferences.setPreference("about_callactiontext_key", this.actionBarText)
                        UserPreferences.setPreference("about_callactionurl_key", this.formatActionBarUrl)
                        UserPreferences.setPreference("about_version_key", this.platformVersion)
                        UserPreferences.setPreference("about_privacy_policy_key", this.formatPrivacyPolicyUrl)
                    
                    } ?: run {
                        printLogInfo(TAG,"About App: None")
                        UserPreferences.resetAboutApp()
                    }

                    // Member and account screen texts are stored together, and when the section is
                    // absent they are reset together.
                    setupApp.memberScreen?.apply {

                        printLogInfo(TAG,"Member Screens: ", this)

                        UserPreferences.setPreference("member_descr_key", this.memberDescr)
                        UserPreferences.setPreference("member_callactiontext_key", this.memberActionBarText)
                        UserPreferences.setPreference("member_callactionurl_key", this.formatMemberActionBarUrl)

                        UserPreferences.setPreference("account_descr_key", this.registerDescr)
                        UserPreferences.setPreference("account_callactiontext_key", this.registerActionBarText)
                        UserPreferences.setPreference("account_callactionurl_key", this.formatRegisterActionBarUrl)

                    } ?: run {
                        printLogInfo(TAG,"Member Screens: None")
                        UserPreferences.resetMemberScreen()
                    }

                    setupApp.globalFields?.apply {

                        // Requires androidValues to be present whenever globalFields is. If it is
                        // null, the assertion throws, the catch below logs it, and the creator
                        // block is never reached.
                        UserPreferences.setPreference("document_viewer_url_key", this.androidValues!!.formatDocumentViewerUrl)

                    } ?: run {
                        printLogInfo(TAG,"Global Fields: None")
                        UserPreferences.resetGlobalFields()
                    }

                    // A missing creator section is not treated as an error; fixed default name and
                    // email values are stored in its place.
                    setupApp.creator?.apply {

                        UserPreferences.setPreference("creator_name_key", name)
                        UserPreferences.setPreference("creator_email_key", email)

                    } ?: run {
                        UserPreferences.setPreference("creator_name_key", "Default Creator")
                        UserPreferences.setPreference("creator_email_key", "accounts@company.example")

                    }

                } catch (e: Exception) {
                    // Errors are only logged, and only in BUILD_MODE 0. No preference records that
                    // the fetch failed.
                    printLogInfo(TAG,"Server Error: ", e.toString())
                }
            }
        }
    }

    /**
     * Registers a new push token when isNew is true, or updates the server record named by id when
     * isNew is false; id is unused when adding. The payload carries the token, a device
     * description and the on/off flag, and is sent under the parent UUID from preferences.
     */
    fun sendFCMRegistrationTokenToServer(token: String, isOn: Boolean, isNew: Boolean = false, id: String = "") {

        printLogInfo(TAG,"***FCM sendFCMRegistrationTokenToServer***")

        // Mobile Config Parameters
        val device = "${Build.DEVICE} - ${Build.MODEL}"

        val postMobileConfig = PostMobileConfig(
            PostMobileConfigData(
                token,
                device,
                isOn
            )
        )

        CoroutineScope(Dispatchers.IO + Job()).launch {
            val call = if (isNew) APIService.createCorService().addPushToken(UserPreferences.parentUUID, postMobileConfig)
                        else APIService.createCorService().updatePushToken(UserPreferences.parentUUID, id, postMobileConfig)
            withContext(Dispatchers.Main) {

                try {
                    val response = call.await()
                    // A response with no data or no id fails these non-null assertions. Control
                    // then goes to the catch, which sets the token error flag.
                    val uuid = response.data!!.id!!

                    // push_on_key changes only after a successful reply, so a failed request
                    // leaves the previous on/off state stored.
                    UserPreferences.setPreference("push_on_key", isOn)

                    // Only the add path saves the returned id as the FCM UUID; an update leaves
                    // the stored one unchanged.
                    if (isNew) {
                        // Save the FCM UUID after adding the FCM token
                        UserPreferences.setPreference("fcm_uuid_key", uuid)
                    }


                    // After logging, the token error flag is cleared. If a user is logged in,
                    // associateFCM(true) is then started, so linking happens only once the server
                    // holds the token.
                    if (isNew) printLogInfo(TAG,"***FCM Adding FCM Token Success!: ", uuid)
                        else printLogInfo(TAG,"***FCM Updating FCM Record Success!")

                        // Clear FCM token error
                        UserPreferences.setFCMTokenError(false)

                        // Only perform Associate FCM if Login is ON
                        if (UserPreferences.loginStatus()) UtilMethods.associateFCM(true)

                } catch (e: Exception) {
                    // Marks the token upload as failed. push_on_key and fcm_uuid_key keep their
                    // earlier values.
                    UserPreferences.setFCMTokenError(true)

                    printLogInfo(TAG,"***FCM Server Error: ", e.toString())
                }
            }
        }
    }

    /**
     * Links the stored FCM token to this app on the server when isAssociate is true, and unlinks
     * it when false. The token is read inside the coroutine, so it is whatever preferences hold
     * when the coroutine runs, not when this method is called. Success and failure are tracked by
     * a separate error flag for each direction.
     */
    fun associateFCM(isAssociate: Boolean) {

        printLogInfo(TAG,"***FCM associateFCM***")

        CoroutineScope(Dispatchers.IO + Job()).launch {
            // Only the third component of the stored token triple is used.
            val (_, _, fcmToken) = UserPreferences.getFCMToken()
            val call = if (isAssociate)
                        APIService.createCorService().associatefcm(AppType.APPSERVER.appId, fcmToken, mutableMapOf())
                        else APIService.createCorService().dissociatefcm(AppType.APPSERVER.appId, fcmToken, mutableMapOf())
            withContext(Dispatchers.Main) {

                try {
                    // The response body is ignored; returning without an exception is what counts
                    // as success.
                    call.await()

                    if (isAssociate) {
                        printLogInfo(TAG,"***FCM Associate FCM Success***")
                        UserPreferences.setFCMAssociateError(false)
                    } else {
                        printLogInfo(TAG,"***FCM Dissociate FCM Success***")
                        UserPreferences.setFCMDissociateError(false)
                    }


                } catch (e: Exception) {

                    // Only the flag for the requested direction is set, so a failed dissociate
                    // never touches the associate flag, and the reverse holds too.
                    if (isAssociate) {
                        printLogInfo(TAG,"***FCM Associate FCM Error***  ", e.toString())
                        UserPreferences.setFCMAssociateError(true)
                    } else {
                        printLogInfo(TAG,"***FCM Dissociate FCM Error***  ", e.toString())
                        UserPreferences.setFCMDissociateError(true)
                    }
                }
            }
        }
    }


}
