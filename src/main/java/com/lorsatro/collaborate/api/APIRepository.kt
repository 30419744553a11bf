/*
 * Turns the options maps that view models pass into Retrofit calls and wraps each reply in an
 * ApiPayload LiveData. Every public method either builds a request body or picks path and query
 * values out of the map. It then hands two lambdas to load: one makes the Call, the other picks
 * the wanted field out of the parsed reply. load runs the call on an IO coroutine under
 * completableJob and posts the outcome, so callers only observe. Routes are scoped by appId,
 * except the launched-app routes, which use the parent app's id from UserPreferences.
 */
package com.lorsatro.collaborate.api

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.lorsatro.collaborate.data.AddConfigs
import com.lorsatro.collaborate.data.ApiPayload
import com.lorsatro.collaborate.data.Content
import com.lorsatro.collaborate.data.Course
import com.lorsatro.collaborate.data.CourseCategory
import com.lorsatro.collaborate.data.CourseLesson
import com.lorsatro.collaborate.data.Directory
import com.lorsatro.collaborate.data.Event
import com.lorsatro.collaborate.data.ItemNumberData
import com.lorsatro.collaborate.data.JournalEntry
import com.lorsatro.collaborate.data.JournalEntryData
import com.lorsatro.collaborate.data.KEY_ITEM_TRACK_DATE_ADDED
import com.lorsatro.collaborate.data.KEY_ITEM_TRACK_ITEM_ID
import com.lorsatro.collaborate.data.KEY_ITEM_TRACK_ITEM_NUMBER
import com.lorsatro.collaborate.data.KEY_ITEM_TRACK_LOCATION
import com.lorsatro.collaborate.data.KEY_ITEM_TRACK_MEMBER_EMAIL
import com.lorsatro.collaborate.data.KEY_ITEM_TRACK_MESSAGE
import com.lorsatro.collaborate.data.KEY_ITEM_TRACK_MESSAGE_PROMPT
import com.lorsatro.collaborate.data.KEY_ITEM_TRACK_NAME
import com.lorsatro.collaborate.data.KEY_ITEM_TRACK_RECEIVE_MSGS
import com.lorsatro.collaborate.data.KEY_ITEM_TRACK_STARTED
import com.lorsatro.collaborate.data.KEY_ITEM_TRACK_TYPE
import com.lorsatro.collaborate.data.LaunchedApp
import com.lorsatro.collaborate.data.Member
import com.lorsatro.collaborate.data.PatchCourseLessonData
import com.lorsatro.collaborate.data.PatchCourseLessonRequest
import com.lorsatro.collaborate.data.PatchEnterpriseMobileConfigs
import com.lorsatro.collaborate.data.PatchMemberData
import com.lorsatro.collaborate.data.PatchMemberRequest
import com.lorsatro.collaborate.data.PatchTrackData
import com.lorsatro.collaborate.data.PatchTrackRequest
import com.lorsatro.collaborate.data.PostEnterpriseMobileConfigsRequest
import com.lorsatro.collaborate.data.PostJournalEntry
import com.lorsatro.collaborate.data.PostResetPassword
import com.lorsatro.collaborate.data.PostResponse
import com.lorsatro.collaborate.data.PostTrackItemRequest
import com.lorsatro.collaborate.data.PostTrackRequest
import com.lorsatro.collaborate.data.Profile
import com.lorsatro.collaborate.data.ResetData
import com.lorsatro.collaborate.data.Summit
import com.lorsatro.collaborate.data.Tag
import com.lorsatro.collaborate.data.Topic
import com.lorsatro.collaborate.data.TrackInfo
import com.lorsatro.collaborate.data.TrackItem
import com.lorsatro.collaborate.data.TrackOffer
import com.lorsatro.collaborate.data.UpdateConfigs
import com.lorsatro.collaborate.data.UpdateTrackData
import com.lorsatro.collaborate.data.VirtualEvent
import com.lorsatro.collaborate.data.Welcome
import com.lorsatro.collaborate.utilities.AppType
import com.lorsatro.collaborate.utilities.UserPreferences
import com.lorsatro.collaborate.utilities.UtilMethods
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.await

/**
 * Runs the API calls for the view models. Each method takes the options map and returns a
 * LiveData that holds LOADING, then SUCCESS with the reply's data or ERROR with the exception (an
 * HttpException for an error status). A map holding "intent_id" asks for that one item; the other
 * entries go along as query options. Cancelling completableJob stops the calls still running.
 */
class APIRepository {

    /**
     * Parent of every coroutine that load starts. Once it is cancelled, a later load launches into
     * a cancelled scope and its body never runs, so that LiveData stays at LOADING; a cancelled
     * repository should not be reused.
     */
    val completableJob = Job()

    /**
     * A getter, not a stored value: each access builds a new Retrofit service. Because it is read
     * inside the call lambda, the build happens on the IO thread and uses the server address in
     * force at that moment.
     */
    private val service: APIService
        get() = APIService.createCorService()

    private val appId: String
        get() = AppType.APPSERVER.appId

    /**
     * The shared engine of every public method. call is a lambda, not a Call, so building the
     * service and the request happens inside the coroutine. data maps the parsed reply to what the
     * caller wants, for example a DataResponse to its data field.
     */
    private fun <R : Any, T> load(call: () -> Call<R>, data: (R) -> T): LiveData<ApiPayload<T>> {
        // LOADING is set here, before the coroutine starts, so an observer that attaches right
        // away never sees an empty LiveData.
        val liveData = MutableLiveData(ApiPayload<T>(ApiPayload.Status.LOADING))
        // A fresh scope per call, but its Job is a child of completableJob, which is how
        // cancelling that one Job reaches every running request.
        CoroutineScope(Dispatchers.IO + completableJob).launch {
            try {
                // Retrofit's await suspends until the reply arrives. It throws HttpException for a
                // non-2xx status, and it also throws when a 2xx reply has a null body, since R is
                // non-null.
                val response = call().await()
                // postValue, not setValue, because this runs on an IO thread; an exception thrown
                // inside data also falls to the catch.
                liveData.postValue(ApiPayload(ApiPayload.Status.SUCCESS, data(response)))
            } catch (e: Exception) {
                UtilMethods.printLogInfo(TAG, "Request failed: ${e.message}")
                // Catching Exception also takes the CancellationException of a cancelled job, so
                // cancelling completableJob mid-request posts ERROR rather than leaving LOADING.
                liveData.postValue(ApiPayload(ApiPayload.Status.ERROR, exception = e))
            }
        }
        // Returned at once; the result arrives later through postValue, so callers must observe it
        // rather than read value.
        return liveData
    }

    /**
     * intent_id wins over id, and with neither key the id is "". Example:
     * {"intent_id":"42","id":"7"} gives 42, and {"id":"7"} gives 7.
     */
    private fun itemId(options: Map<String, String>): String = options["intent_id"] ?: options["id"] ?: ""

    /**
     * Drops only intent_id, so an id key also rides along as a query option. Example:
     * {"id":"7","page":"2"} gives path 7 and query id=7&page=2.
     */
    private fun query(options: Map<String, String>): Map<String, String> = options - "intent_id"

    // Lists and single items

    fun fetchContentList(options: Map<String, String>): LiveData<ApiPayload<List<Content>>> =
        load({ service.fetchContentList(appId, options) }) { it.contentList }

    /**
     * Single-item fetches split the map with itemId and query, while the list fetches pass the
     * whole map, intent_id included, as query options.
     */
    fun fetchContent(options: Map<String, String>): LiveData<ApiPayload<Content>> =
        load({ service.fetchContent(appId, itemId(options), query(options)) }) { it.content }

    /**
     * it.data unwraps the DataResponse envelope; replies with their own response class (contents,
     * the event list, summit, profiles, member) use other fields.
     */
    fun fetchCategories(options: Map<String, String>): LiveData<ApiPayload<List<CourseCategory>>> =
        load({ service.fetchCategories(appId, options) }) { it.data }

    fun fetchCourses(options: Map<String, String>): LiveData<ApiPayload<List<Course>>> =
        load({ service.fetchCourses(appId, options) }) { it.data }

    fun fetchCourse(options: Map<String, String>): LiveData<ApiPayload<Course>> =
        load({ service.fetchCourse(appId, itemId(options), query(options)) }) { it.data }

    fun fetchCourseLessons(options: Map<String, String>): LiveData<ApiPayload<List<CourseLesson>>> =
        load({ service.fetchCourseLessons(appId, options) }) { it.data }

    fun fetchCourseJournalEntries(options: Map<String, String>): LiveData<ApiPayload<List<JournalEntry>>> =
        load({ service.fetchCourseJournalEntries(appId, options) }) { it.data }

    fun fetchDirectories(options: Map<String, String>): LiveData<ApiPayload<List<Directory>>> =
        load({ service.fetchDirectories(appId, options) }) { it.data }

    fun fetchTopics(options: Map<String, String>): LiveData<ApiPayload<List<Topic>>> =
        load({ service.fetchTopics(appId, options) }) { it.data }

    fun fetchTopic(options: Map<String, String>): LiveData<ApiPayload<Topic>> =
        load({ service.fetchTopic(appId, itemId(options), query(options)) }) { it.data }

    /**
     * The event list comes in EventsResponse.eventList, while a single event uses the data
     * envelope.
     */
    fun fetchEvents(options: Map<String, String>): LiveData<ApiPayload<List<Event>>> =
        load({ service.fetchEvents(appId, options) }) { it.eventList }

    fun fetchEvent(options: Map<String, String>): LiveData<ApiPayload<Event>> =
        load({ service.fetchEvent(appId, itemId(options), query(options)) }) { it.data }

    fun fetchVirtualEvents(options: Map<String, String>): LiveData<ApiPayload<List<VirtualEvent>>> =
        load({ service.fetchVirtualEvents(appId, options) }) { it.data }

    fun fetchVirtualEvent(options: Map<String, String>): LiveData<ApiPayload<VirtualEvent>> =
        load({ service.fetchVirtualEvent(appId, itemId(options), query(options)) }) { it.data }

    fun fetchSummits(options: Map<String, String>): LiveData<ApiPayload<List<Summit>>> =
        load({ service.fetchSummits(appId, options) }) { it.data }

    fun fetchSummit(options: Map<String, String>): LiveData<ApiPayload<Summit>> =
        load({ service.fetchSummit(appId, itemId(options), query(options)) }) { it.summit }

    fun fetchProfiles(options: Map<String, String>): LiveData<ApiPayload<List<Profile>>> =
        load({ service.fetchProfiles(appId, options) }) { it.profileList }

    fun fetchWelcomeScreen(options: Map<String, String>): LiveData<ApiPayload<Welcome>> =
        load({ service.fetchWelcomeScreen(appId, options) }) { it.data }

    fun fetchTrackInfo(options: Map<String, String>): LiveData<ApiPayload<List<TrackInfo>>> =
        load({ service.fetchTrackInfo(appId, options) }) { it.data }

    // Action list subscriptions: "id" (or "intent_id") is the list's id

    fun subscribeActionlist(options: Map<String, String>): LiveData<ApiPayload<ResponseBody>> =
        load({ service.subscribeActionlist(appId, itemId(options)) }) { it }

    /**
     * The raw ResponseBody is handed on unread, as for the other delete, subscribe and reset
     * calls; OkHttp expects whoever holds it to close it.
     */
    fun unsubscribeActionlist(options: Map<String, String>): LiveData<ApiPayload<ResponseBody>> =
        load({ service.unsubscribeActionlist(appId, itemId(options)) }) { it }

    // Courses: "id" is the lesson's id, "is_completed" "true" or "false"; a journal
    // entry is the member's answers to a lesson section ("course_id", "lesson_id", "section_id",
    // "answer_1".."answer_5"), added or replaced

    fun updateCourseLesson(options: Map<String, String>): LiveData<ApiPayload<PostResponse>> {
        // A missing is_completed gives null. toBoolean is true only for "true" in any letter case,
        // so "TRUE" gives true and "1" or "yes" give false.
        val request = PatchCourseLessonRequest(
            PatchCourseLessonData(options["is_completed"]?.toBoolean()))
        return load({ service.updateCourseLesson(appId, itemId(options), request) }) { it }
    }

    fun addOrUpdateJournalEntry(options: Map<String, String>): LiveData<ApiPayload<JournalEntry>> {
        // Every missing key becomes "", so all eight strings are always sent; the course id is
        // read under Course.KEY_COURSE_ID.
        val request = PostJournalEntry(JournalEntryData(
            options[Course.KEY_COURSE_ID] ?: "",
            options["lesson_id"] ?: "",
            options["section_id"] ?: "",
            options["answer_1"] ?: "",
            options["answer_2"] ?: "",
            options["answer_3"] ?: "",
            options["answer_4"] ?: "",
            options["answer_5"] ?: ""))
        return load({ service.addOrUpdateJournalEntry(appId, request) }) { it.data }
    }

    /**
     * The entry's id comes from itemId, so intent_id is honoured here too.
     */
    fun deleteJournalEntry(options: Map<String, String>): LiveData<ApiPayload<ResponseBody>> =
        load({ service.deleteJournalEntry(appId, itemId(options)) }) { it }

    // The member: "email" looks a member up (sign-in); without it, the signed-in member

    fun fetchMember(options: Map<String, String>): LiveData<ApiPayload<Member>> =
        load({ service.fetchMember(appId, options) }) { it.memberAccount }

    fun updateMember(options: Map<String, String>): LiveData<ApiPayload<PostResponse>> {
        // An absent name or password stays null, and the Gson in APIService does not write null
        // fields, so the PATCH body leaves them out.
        val request = PatchMemberRequest(PatchMemberData(options["name"], options["password"]))
        return load({ service.updateMember(appId, request) }) { it }
    }

    /**
     * options is not read: the member is named only by the Authorization header that the client
     * adds.
     */
    fun deleteMember(options: Map<String, String>): LiveData<ApiPayload<ResponseBody>> =
        load({ service.deleteMember(appId) }) { it }

    fun resetPassword(options: Map<String, String>): LiveData<ApiPayload<ResponseBody>> {
        // A missing email is sent as "" rather than left out.
        val request = PostResetPassword(ResetData(options["email"] ?: ""))
        return load({ service.resetPassword(appId, request) }) { it }
    }

    // Launched (enterprise) apps and their push switch, kept under the parent app like the push
    // token: "app_id" is the launched app, "id" its entry in the list, "active" "true" or "false"

    fun fetchLaunchedApps(options: Map<String, String>): LiveData<ApiPayload<List<LaunchedApp>>> =
        load({ service.fetchLaunchedApps(UserPreferences.parentUUID, options) }) { it.appList }

    fun registerLaunchedApp(options: Map<String, String>): LiveData<ApiPayload<PostResponse>> {
        // An active value other than "true" in any letter case registers the app as inactive; a
        // missing one stays null and is left out of the body.
        val request = PostEnterpriseMobileConfigsRequest(AddConfigs(options["app_id"],
            options["active"]?.toBoolean()))
        return load({ service.registerLaunchedApp(UserPreferences.parentUUID, request) }) { it }
    }

    fun updateLaunchedApp(options: Map<String, String>): LiveData<ApiPayload<PostResponse>> {
        val request = PatchEnterpriseMobileConfigs(UpdateConfigs(options["active"]?.toBoolean()))
        // Only active is sent; an app_id in the map is ignored by this call.
        return load({ service.updateLaunchedApp(UserPreferences.parentUUID, itemId(options), request) }) { it }
    }

    // Tracking codes: "item_number" is the number entered

    fun trackBookCard(options: Map<String, String>): LiveData<ApiPayload<TrackItem>> =
        load({ service.trackBookCard(appId, itemNumber(options)) }) { it.item }

    /**
     * Same PostTrackItemRequest body as trackBookCard; only the route and the reply field differ,
     * as for the two unlocks below.
     */
    fun trackOffer(options: Map<String, String>): LiveData<ApiPayload<TrackOffer>> =
        load({ service.trackOffer(appId, itemNumber(options)) }) { it.offer }

    fun unlockCourse(options: Map<String, String>): LiveData<ApiPayload<Course>> =
        load({ service.unlockCourse(appId, itemNumber(options)) }) { it.data }

    fun unlockTag(options: Map<String, String>): LiveData<ApiPayload<Tag>> =
        load({ service.unlockTag(appId, itemNumber(options)) }) { it.data }

    /**
     * The number goes as a string, unchecked, and a missing key sends "". addItemTrack instead
     * parses it to an Int, so "0042" stays "0042" here but becomes 42 there.
     */
    private fun itemNumber(options: Map<String, String>) =
        PostTrackItemRequest(ItemNumberData(options[KEY_ITEM_TRACK_ITEM_NUMBER] ?: ""))

    // Tracks of a book or card

    /**
     * "id" names the track; "message" and "receive_messages" ("true" or "false") are its new values.
     */
    fun updateItemTrack(options: Map<String, String>): LiveData<ApiPayload<PostResponse>> {
        // Either absent key gives null and is left out of the JSON, so the PATCH carries only the
        // values given. receive_messages follows toBoolean, so "no" becomes false.
        val request = PatchTrackRequest(UpdateTrackData(options[KEY_ITEM_TRACK_MESSAGE],
            options[KEY_ITEM_TRACK_RECEIVE_MSGS]?.toBoolean()))
        return load({ service.updateItemTrack(appId, itemId(options), request) }) { it }
    }

    /**
     * Starts a track; the keys are the JSON names of PatchTrackData.
     */
    fun addItemTrack(options: Map<String, String>): LiveData<ApiPayload<PostResponse>> {
        // Arguments are positional and must follow PatchTrackData's constructor order; here "id"
        // goes into the body, not a path. item_number "12a" gives null from toIntOrNull and is
        // dropped from the JSON, while "12" is sent as 12.
        val request = PostTrackRequest(PatchTrackData(
            options["id"],
            options[KEY_ITEM_TRACK_ITEM_NUMBER]?.toIntOrNull(),
            options[KEY_ITEM_TRACK_TYPE],
            options[KEY_ITEM_TRACK_ITEM_ID],
            options[KEY_ITEM_TRACK_MEMBER_EMAIL],
            options[KEY_ITEM_TRACK_RECEIVE_MSGS]?.toBoolean(),
            options[KEY_ITEM_TRACK_STARTED]?.toBoolean(),
            options[KEY_ITEM_TRACK_NAME],
            options[KEY_ITEM_TRACK_LOCATION],
            options[KEY_ITEM_TRACK_MESSAGE],
            options[KEY_ITEM_TRACK_DATE_ADDED],
            options["image_url"],
            options["video_url"],
            options[KEY_ITEM_TRACK_MESSAGE_PROMPT],
            options["download_url"],
            options["action_bar_text"],
            options["action_bar_url"]))
        return load({ service.addItemTrack(appId, request) }) { it }
    }

    companion object {
        /**
         * Tag for the failure log in load.
         */
        private const val TAG = "APIRepository"
    }
}
