/*
 * Wraps a Gson response whose "data" array becomes the event list.
 */
package com.lorsatro.collaborate.data

import com.google.gson.annotations.SerializedName

class EventsResponse {
  @SerializedName("data")
  lateinit var eventList: List<Event>
}
