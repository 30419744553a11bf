/*
 * Holds one user's profile, mapped from JSON by Gson through the @SerializedName keys and passed
 * between Android components as a Parcelable. Parceling writes and reads the fields in one fixed
 * order: the sixteen strings, then the enterprise flag as an Int, then the nested EnterpriseApp.
 * Profiles sort by id in descending order. The format* getters give each stored link as formatUrl
 * output, but only when the raw value is non-empty and isValidURL accepts it; otherwise they give
 * "".
 */
package com.lorsatro.collaborate.data

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.lorsatro.collaborate.utilities.formatUrl
import com.lorsatro.collaborate.utilities.isValidURL
import com.google.gson.annotations.SerializedName

/**
 * JSON keys for the Gson annotations below; unannotated properties such as id, name and email use
 * their own names as keys.
 */
private const val KEY_PROFILE_IMAGE = "profile_image_url"
private const val KEY_PROFILE_BUSINESS = "business_name"

private const val KEY_PROFILE_WEBSITE = "website_url"
private const val KEY_PROFILE_FACEBOOK = "facebook_url"
private const val KEY_PROFILE_FACEBOOKID = "facebook_id"
private const val KEY_PROFILE_TWITTER = "twitter_url"
private const val KEY_PROFILE_INSTAGRAM = "instagram_url"
private const val KEY_PROFILE_YOUTUBE = "youtube_url"
private const val KEY_PROFILE_LINKEDIN = "linkedin_url"

data class Profile(
    var id: String = "",
    var name: String = "",
    var title: String = "",
    @SerializedName(KEY_PROFILE_BUSINESS)
    var businessName: String = "",
    @SerializedName(KEY_PROFILE_IMAGE)
    var profileImageUrl: String = "",
    var email: String = "",
    var bio: String = "",
    @SerializedName(KEY_PROFILE_WEBSITE)
    var websiteUrl: String = "",
    @SerializedName(KEY_PROFILE_FACEBOOK)
    var facebookUrl: String = "",
    @SerializedName(KEY_PROFILE_FACEBOOKID)
    var facebookID: String = "",
    @SerializedName(KEY_PROFILE_TWITTER)
    var twitterUrl: String = "",
    @SerializedName(KEY_PROFILE_INSTAGRAM)
    var instagramUrl: String = "",
    @SerializedName(KEY_PROFILE_YOUTUBE)
    var youtubeUrl: String = "",
    @SerializedName(KEY_PROFILE_LINKEDIN)
    var linkedinUrl: String = "",
    @SerializedName("action_bar_text")
    var actionBarText: String = "",
    @SerializedName("action_bar_url")
    var actionBarUrl: String = "",
    @SerializedName("enterprise")
    var isEnterprise: Boolean = false,
    @SerializedName("enterprise_app")
    var enterpriseApp : EnterpriseApp = EnterpriseApp()
) : Comparable<Profile>, Parcelable {

    /**
     * Reads in exactly the order writeToParcel writes, so a field added to one must be added at
     * the same position in the other. The !! throws if a null string is read, but the String
     * properties are non-null, so writeToParcel never writes null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt() != 0,
        EnterpriseApp.CREATOR.createFromParcel(parcel)
    ) {
    }

    // Orders profiles by id, descending.
    override fun compareTo(other: Profile): Int {
        // Plain string comparison of ids with the operands swapped: for ids "9" and "10", "9"
        // sorts first because '9' is greater than '1'.
        return other.id.compareTo(id)
    }


    /**
     * Returns "" for an empty value, so callers can test for blank instead of null. formatUrl runs
     * twice, once to validate and once to return.
     */
    val formatProfileImageUrl: String get() {
        if (!TextUtils.isEmpty(profileImageUrl) && isValidURL(formatUrl(profileImageUrl))) {
            return formatUrl(profileImageUrl)
        }
        return ""
    }

    val formatWebsiteUrl: String get() {
        if (!TextUtils.isEmpty(websiteUrl) && isValidURL(formatUrl(websiteUrl))) {
            return formatUrl(websiteUrl)
        }
        return ""
    }

    val formatTwitterUrl: String get() {
        if (!TextUtils.isEmpty(twitterUrl) && isValidURL(formatUrl(twitterUrl))) {
            return formatUrl(twitterUrl)
        }
        return ""
    }

    val formatYoutubeUrl: String get() {
        if (!TextUtils.isEmpty(youtubeUrl) && isValidURL(formatUrl(youtubeUrl))) {
            return formatUrl(youtubeUrl)
        }
        return ""
    }

    val formatInstagramUrl: String get() {
        if (!TextUtils.isEmpty(instagramUrl) && isValidURL(formatUrl(instagramUrl))) {
            return formatUrl(instagramUrl)
        }
        return ""
    }

    val formatFacebookUrl: String get() {
        if (!TextUtils.isEmpty(facebookUrl) && isValidURL(formatUrl(facebookUrl))) {
            return formatUrl(facebookUrl)
        }
        return ""
    }

    val formatLinkedinUrl: String get() {
        if (!TextUtils.isEmpty(linkedinUrl) && isValidURL(formatUrl(linkedinUrl))) {
            return formatUrl(linkedinUrl)
        }
        return ""
    }

    /**
     * Applies the same rule to the action bar link; actionBarText is not checked here.
     */
    val formatActionBarUrl: String get() {
        if (!TextUtils.isEmpty(actionBarUrl) && isValidURL(formatUrl(actionBarUrl))) {
            return formatUrl(actionBarUrl)
        }
        return ""
    }

    /**
     * Zero means the parcel holds no special objects such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(title)
        parcel.writeString(businessName)
        parcel.writeString(profileImageUrl)
        parcel.writeString(email)
        parcel.writeString(bio)
        parcel.writeString(websiteUrl)
        parcel.writeString(facebookUrl)
        parcel.writeString(facebookID)
        parcel.writeString(twitterUrl)
        parcel.writeString(instagramUrl)
        parcel.writeString(youtubeUrl)
        parcel.writeString(linkedinUrl)
        parcel.writeString(actionBarText)
        parcel.writeString(actionBarUrl)
        // Stored as 1 or 0 because the constructor reads it back as readInt() != 0.
        parcel.writeInt(if (isEnterprise) 1 else 0)
        // EnterpriseApp writes its fields inline after the flag. The constructor reads them at
        // that same position through EnterpriseApp.CREATOR.
        enterpriseApp.writeToParcel(parcel, flags)
    }

    /**
     * Named CREATOR so the companion becomes the static CREATOR field that Android looks up to
     * rebuild a Profile.
     */
    companion object CREATOR : Parcelable.Creator<Profile> {
        override fun createFromParcel(parcel: Parcel): Profile {
            return Profile(parcel)
        }

        /**
         * Returns an array of the requested size with every slot null.
         */
        override fun newArray(size: Int): Array<Profile?> {
            return arrayOfNulls(size)
        }
    }


}
