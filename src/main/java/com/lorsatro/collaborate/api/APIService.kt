/*
 * Declares the server's HTTP routes as a Retrofit interface, and its companion assembles the
 * clients that serve them. Each method returns an unexecuted Call, so the caller picks how to run
 * it; APIRepository awaits it on an IO coroutine. The companion keeps one OkHttpClient, whose
 * interceptor attaches the member, and one Gson converter, whose factory strips null members
 * before objects are read. Both are shared by the Retrofit that createCorService builds anew on
 * every call.
 */
package com.lorsatro.collaborate.api

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import com.lorsatro.collaborate.data.AppSetupResponse
import com.lorsatro.collaborate.data.AppsResponse
import com.lorsatro.collaborate.data.ContentListResponse
import com.lorsatro.collaborate.data.ContentResponse
import com.lorsatro.collaborate.data.Course
import com.lorsatro.collaborate.data.CourseCategory
import com.lorsatro.collaborate.data.CourseLesson
import com.lorsatro.collaborate.data.Directory
import com.lorsatro.collaborate.data.Event
import com.lorsatro.collaborate.data.EventsResponse
import com.lorsatro.collaborate.data.JournalEntry
import com.lorsatro.collaborate.data.MemberResponse
import com.lorsatro.collaborate.data.PatchCourseLessonRequest
import com.lorsatro.collaborate.data.PatchEnterpriseMobileConfigs
import com.lorsatro.collaborate.data.PatchMemberRequest
import com.lorsatro.collaborate.data.PatchTrackRequest
import com.lorsatro.collaborate.data.PostEnterpriseMobileConfigsRequest
import com.lorsatro.collaborate.data.PostJournalEntry
import com.lorsatro.collaborate.data.PostMobileConfig
import com.lorsatro.collaborate.data.PostResetPassword
import com.lorsatro.collaborate.data.PostResponse
import com.lorsatro.collaborate.data.PostTrackItemRequest
import com.lorsatro.collaborate.data.PostTrackRequest
import com.lorsatro.collaborate.data.ProfileResponse
import com.lorsatro.collaborate.data.Summit
import com.lorsatro.collaborate.data.SummitResponse
import com.lorsatro.collaborate.data.Tag
import com.lorsatro.collaborate.data.Topic
import com.lorsatro.collaborate.data.TrackInfo
import com.lorsatro.collaborate.data.TrackItemResponse
import com.lorsatro.collaborate.data.TrackOfferResponse
import com.lorsatro.collaborate.data.VirtualEvent
import com.lorsatro.collaborate.data.Welcome
import com.lorsatro.collaborate.utilities.UserPreferences
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.QueryMap

/**
 * The app's REST API. Every route is under apps/{appId}/: a list is GET <resource> with the
 * query options, one item is GET <resource>/{id}. Calls about the signed-in member ("member",
 * journal entries, unlocks, tracks, the push token's member) are told who it is by the
 * Authorization header that createCorService adds.
 */
interface APIService {

    /**
     * Takes a MutableMap where most routes take Map; Retrofit sends each entry as key=value in the
     * query string either way.
     */
    @GET("apps/{appId}/setup")
    fun fetchAppSetup(@Path("appId") appId: String,
                      @QueryMap options: MutableMap<String, String>): Call<AppSetupResponse>

    /**
     * Wrapped in DataResponse, so the caller reads .data for the Welcome.
     */
    @GET("apps/{appId}/welcome")
    fun fetchWelcomeScreen(@Path("appId") appId: String,
                           @QueryMap options: Map<String, String>): Call<DataResponse<Welcome>>

    // Push tokens are kept under the parent app
    @POST("apps/{appId}/push_tokens")
    fun addPushToken(@Path("appId") appId: String,
                     @Body postMobileConfig: PostMobileConfig): Call<PostResponse>

    /**
     * The token entry's id goes in the path, with the same PostMobileConfig body as for adding.
     */
    @PATCH("apps/{appId}/push_tokens/{id}")
    fun updatePushToken(@Path("appId") appId: String, @Path("id") id: String,
                        @Body postMobileConfig: PostMobileConfig): Call<PostResponse>

    // Ties the device's token to the signed-in member, or unties it
    @POST("apps/{appId}/push_tokens/{token}/member")
    fun associatefcm(@Path("appId") appId: String, @Path("token") token: String,
                     @QueryMap options: MutableMap<String, String>): Call<PostResponse>

    @DELETE("apps/{appId}/push_tokens/{token}/member")
    fun dissociatefcm(@Path("appId") appId: String, @Path("token") token: String,
                      @QueryMap options: MutableMap<String, String>): Call<PostResponse>

    /**
     * Each options entry becomes a query parameter; Retrofit rejects a null key or value, which
     * the non-null map type already rules out.
     */
    @GET("apps/{appId}/contents")
    fun fetchContentList(@Path("appId") appId: String,
                         @QueryMap options: Map<String, String>): Call<ContentListResponse>

    @GET("apps/{appId}/contents/{id}")
    fun fetchContent(@Path("appId") appId: String, @Path("id") id: String,
                     @QueryMap options: Map<String, String>): Call<ContentResponse>

    @POST("apps/{appId}/contents/{id}/subscription")
    fun subscribeActionlist(@Path("appId") appId: String, @Path("id") id: String): Call<ResponseBody>

    @DELETE("apps/{appId}/contents/{id}/subscription")
    fun unsubscribeActionlist(@Path("appId") appId: String, @Path("id") id: String): Call<ResponseBody>

    @GET("apps/{appId}/course_categories")
    fun fetchCategories(@Path("appId") appId: String,
                        @QueryMap options: Map<String, String>): Call<DataResponse<List<CourseCategory>>>

    @GET("apps/{appId}/courses")
    fun fetchCourses(@Path("appId") appId: String,
                     @QueryMap options: Map<String, String>): Call<DataResponse<List<Course>>>

    @GET("apps/{appId}/courses/{id}")
    fun fetchCourse(@Path("appId") appId: String, @Path("id") id: String,
                    @QueryMap options: Map<String, String>): Call<DataResponse<Course>>

    @GET("apps/{appId}/lessons")
    fun fetchCourseLessons(@Path("appId") appId: String,
                           @QueryMap options: Map<String, String>): Call<DataResponse<List<CourseLesson>>>

    /**
     * The body is PatchCourseLessonRequest; a null is_completed is omitted by Gson.
     */
    @PATCH("apps/{appId}/lessons/{id}")
    fun updateCourseLesson(@Path("appId") appId: String, @Path("id") id: String,
                           @Body request: PatchCourseLessonRequest): Call<PostResponse>

    @GET("apps/{appId}/journal_entries")
    fun fetchCourseJournalEntries(@Path("appId") appId: String,
                                  @QueryMap options: Map<String, String>): Call<DataResponse<List<JournalEntry>>>

    /**
     * One POST route for both adding and replacing; the saved entry comes back in the data
     * envelope.
     */
    @POST("apps/{appId}/journal_entries")
    fun addOrUpdateJournalEntry(@Path("appId") appId: String,
                                @Body request: PostJournalEntry): Call<DataResponse<JournalEntry>>

    @DELETE("apps/{appId}/journal_entries/{id}")
    fun deleteJournalEntry(@Path("appId") appId: String, @Path("id") id: String): Call<ResponseBody>

    @GET("apps/{appId}/directories")
    fun fetchDirectories(@Path("appId") appId: String,
                         @QueryMap options: Map<String, String>): Call<DataResponse<List<Directory>>>

    @GET("apps/{appId}/topics")
    fun fetchTopics(@Path("appId") appId: String,
                    @QueryMap options: Map<String, String>): Call<DataResponse<List<Topic>>>

    @GET("apps/{appId}/topics/{id}")
    fun fetchTopic(@Path("appId") appId: String, @Path("id") id: String,
                   @QueryMap options: Map<String, String>): Call<DataResponse<Topic>>

    @GET("apps/{appId}/events")
    fun fetchEvents(@Path("appId") appId: String,
                    @QueryMap options: Map<String, String>): Call<EventsResponse>

    @GET("apps/{appId}/events/{id}")
    fun fetchEvent(@Path("appId") appId: String, @Path("id") id: String,
                   @QueryMap options: Map<String, String>): Call<DataResponse<Event>>

    @GET("apps/{appId}/virtual_events")
    fun fetchVirtualEvents(@Path("appId") appId: String,
                           @QueryMap options: Map<String, String>): Call<DataResponse<List<VirtualEvent>>>

    @GET("apps/{appId}/virtual_events/{id}")
    fun fetchVirtualEvent(@Path("appId") appId: String, @Path("id") id: String,
                          @QueryMap options: Map<String, String>): Call<DataResponse<VirtualEvent>>

    @GET("apps/{appId}/summits")
    fun fetchSummits(@Path("appId") appId: String,
                     @QueryMap options: Map<String, String>): Call<DataResponse<List<Summit>>>

    /**
     * Unlike the other single-item routes, the summit reply has its own SummitResponse class.
     */
    @GET("apps/{appId}/summits/{id}")
    fun fetchSummit(@Path("appId") appId: String, @Path("id") id: String,
                    @QueryMap options: Map<String, String>): Call<SummitResponse>

    @GET("apps/{appId}/profiles")
    fun fetchProfiles(@Path("appId") appId: String,
                      @QueryMap options: Map<String, String>): Call<ProfileResponse>

    /**
     * When memberId is empty the interceptor adds no header, so this request goes without a
     * signed-in member.
     */
    @POST("apps/{appId}/password_resets")
    fun resetPassword(@Path("appId") appId: String,
                      @Body request: PostResetPassword): Call<ResponseBody>

    /**
     * No member id in the path; the reply is MemberResponse, whose member the repository reads
     * from memberAccount.
     */
    @GET("apps/{appId}/member")
    fun fetchMember(@Path("appId") appId: String,
                    @QueryMap options: Map<String, String>): Call<MemberResponse>

    @PATCH("apps/{appId}/member")
    fun updateMember(@Path("appId") appId: String,
                     @Body request: PatchMemberRequest): Call<PostResponse>

    /**
     * DELETE on the same member path, again naming the member only by the header.
     */
    @DELETE("apps/{appId}/member")
    fun deleteMember(@Path("appId") appId: String): Call<ResponseBody>

    /**
     * Here appId carries the parent app's id (UserPreferences.parentUUID), not the app's own id.
     */
    @GET("apps/{appId}/launched_apps")
    fun fetchLaunchedApps(@Path("appId") appId: String,
                          @QueryMap options: Map<String, String>): Call<AppsResponse>

    @POST("apps/{appId}/launched_apps")
    fun registerLaunchedApp(@Path("appId") appId: String,
                            @Body request: PostEnterpriseMobileConfigsRequest): Call<PostResponse>

    @PATCH("apps/{appId}/launched_apps/{id}")
    fun updateLaunchedApp(@Path("appId") appId: String, @Path("id") id: String,
                          @Body request: PatchEnterpriseMobileConfigs): Call<PostResponse>

    @GET("apps/{appId}/track_info")
    fun fetchTrackInfo(@Path("appId") appId: String,
                       @QueryMap options: Map<String, String>): Call<DataResponse<List<TrackInfo>>>

    // The tracking codes: 1-6 a book or card, 9 an offer, 7 a course code, 8 a content code
    @POST("apps/{appId}/track_items")
    fun trackBookCard(@Path("appId") appId: String,
                      @Body request: PostTrackItemRequest): Call<TrackItemResponse>

    @POST("apps/{appId}/track_offers")
    fun trackOffer(@Path("appId") appId: String,
                   @Body request: PostTrackItemRequest): Call<TrackOfferResponse>

    @POST("apps/{appId}/course_unlocks")
    fun unlockCourse(@Path("appId") appId: String,
                     @Body request: PostTrackItemRequest): Call<DataResponse<Course>>

    @POST("apps/{appId}/tag_unlocks")
    fun unlockTag(@Path("appId") appId: String,
                  @Body request: PostTrackItemRequest): Call<DataResponse<Tag>>

    /**
     * Starts a track from PostTrackRequest; updateItemTrack below changes an existing one by its
     * id.
     */
    @POST("apps/{appId}/tracks")
    fun addItemTrack(@Path("appId") appId: String,
                     @Body request: PostTrackRequest): Call<PostResponse>

    /**
     * The track's id goes in the path; the body holds only the new message and receive flag.
     */
    @PATCH("apps/{appId}/tracks/{id}")
    fun updateItemTrack(@Path("appId") appId: String, @Path("id") id: String,
                        @Body request: PatchTrackRequest): Call<PostResponse>

    /**
     * Shared by every service that createCorService builds: client and converterFactory are each
     * made once per process.
     */
    companion object {

        // One client, so connections are pooled; it adds the signed-in member to each request
        private val client: OkHttpClient by lazy {
            // Built on the first use of client, that is, on the first createCorService call.
            OkHttpClient.Builder()
                .addInterceptor { chain ->
                    val memberId = UserPreferences.memberId
                    // memberId is read on every request, so signing in or out takes effect without
                    // rebuilding the client. An empty id sends the request as it is; a set one,
                    // say "m1", adds Authorization: Bearer m1, replacing any header of that name.
                    val request = if (memberId.isEmpty()) chain.request()
                        else chain.request().newBuilder()
                            .header("Authorization", "Bearer $memberId").build()
                    // proceed hands the possibly rewritten request down the chain and returns its
                    // response.
                    chain.proceed(request)
                }
                .build()
        }

        /**
         * The models' fields are non-null with defaults: a member that the server sends as null is
         * dropped before its object is read, so the field keeps its default as for an absent key.
         */
        private val nullAsAbsent = object : TypeAdapterFactory {
            // Applies to every type Gson asks for, not only the models, so strings, lists and maps
            // pass through it too.
            override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T> {
                // getDelegateAdapter skips this factory, so the adapter it returns is the one Gson
                // would use otherwise, and wrapping it does not recurse.
                val delegate = gson.getDelegateAdapter(this, type)
                return object : TypeAdapter<T>() {
                    // Writing is left to the delegate; Gson's default of omitting null fields
                    // already keeps nulls out of request bodies.
                    override fun write(out: JsonWriter, value: T) = delegate.write(out, value)
                    // Anything that does not start with { (arrays, strings, numbers, null) is read
                    // directly. An object is first parsed into a tree, has its null-valued members
                    // removed, and is then read: {"id":"5","title":null} becomes {"id":"5"}, so
                    // title keeps "". The delegate reads nested objects through this factory too,
                    // so their nulls go as well. Null elements inside arrays stay, and a Map loses
                    // entries whose value is null.
                    override fun read(reader: JsonReader): T =
                        if (reader.peek() != JsonToken.BEGIN_OBJECT) delegate.read(reader)
                        else delegate.fromJsonTree(JsonParser.parseReader(reader).asJsonObject
                            .apply { entrySet().removeIf { it.value.isJsonNull } })
                }
            }
        }

        // One Gson for every service, so the adapters it builds for the models are kept
        private val converterFactory = GsonConverterFactory.create(GsonBuilder().registerTypeAdapterFactory(nullAsAbsent).create())

        /**
         * Built on each call, so a changed server address (preference "server_url_key", else the
         * string resource server_url) takes effect on the next request.
         */
        fun createCorService(): APIService {
            // Relative routes are appended to the base URL's path: with a base path of /v1/,
            // fetchAppSetup for app 7 requests /v1/apps/7/setup. Retrofit's baseUrl throws if a
            // URL with a path does not end in "/", and it throws here, on the calling thread.
            return Retrofit.Builder()
                .baseUrl(UserPreferences.serverUrl)
                .client(client)
                .addConverterFactory(converterFactory)
                .build()
                .create(APIService::class.java)
        }
    }
}
