/*
 * Welcome is a Gson-mapped model of the welcome content: headline texts, media and action-bar
 * URLs, a pair of featured buttons and enterprise data. Its companion resolves each of the two
 * home buttons into a target, a URL and an icon-and-label pair. Every resolver reads the button
 * data from the payload first and falls back to the AppType defaults when a field is empty. The
 * instance methods pass the stored URLs through formatUrl and isValidURL and return an empty
 * string rather than a bad URL, so callers can test for "" alone. Instances sort by id in
 * descending order.
 */
package com.lorsatro.collaborate.data

import android.text.TextUtils
import com.lorsatro.collaborate.CreatorApplication
import com.lorsatro.collaborate.R
import com.lorsatro.collaborate.utilities.AppType
import com.lorsatro.collaborate.utilities.Constants
import com.lorsatro.collaborate.utilities.UserPreferences
import com.lorsatro.collaborate.utilities.formatUrl
import com.lorsatro.collaborate.utilities.isValidURL
import com.google.gson.annotations.SerializedName

data class Welcome(
        var id : String = "",
        var title : String = "",
        @SerializedName("whats_new_headline") var newTitle: String = "",
        @SerializedName("whats_new_description") var newText: String = "",
        @SerializedName("video_url") var videoUrl: String = "",
        @SerializedName("image_url") var imageUrl: String = "",
        @SerializedName("action_bar_text") var actionBarText: String = "",
        @SerializedName("action_bar_url") var actionBarUrl: String = "",
        @SerializedName("welcome_icon_url") var iconUrl: String = "",
        @SerializedName("featured_buttons") var buttons: FeatureButtons = FeatureButtons(),
        @SerializedName("enterprise") var isEnterprise: Boolean = false,
        @SerializedName("enterprise_app") var enterpriseApp: EnterpriseApp = EnterpriseApp()

) : Comparable<Welcome>{

    /**
     * The helpers take the Welcome as an argument instead of reading this. They read shared state
     * through UserPreferences, AppType and the application context, so their result can change
     * between calls even for the same Welcome.
     */
    companion object {
        /**
         * TextUtils.isEmpty is true for null or a zero-length string, so a target of only spaces
         * is still returned as is. getLeftButton matches the same payload target first and
         * AppType.LT_HOME_BTN in its fallback branch, so the icon stays consistent with the target
         * chosen here.
         */
        fun getLeftButtonTarget(welcome: Welcome) : String {
            return if ( !TextUtils.isEmpty(welcome.buttons.leftButton.target) ) {
                welcome.buttons.leftButton.target
            } else {
                // This is the default when the payload names no left target. getLeftButton checks
                // the same value in its inner when.
                AppType.LT_HOME_BTN
            }
        }

        /**
         * This mirrors getLeftButtonTarget for the right button, with AppType.RT_HOME_BTN as the
         * default.
         */
        fun getRightButtonTarget(welcome: Welcome) : String {
            return if ( !TextUtils.isEmpty(welcome.buttons.rightButton.target) ) {
                welcome.buttons.rightButton.target
            } else {
                AppType.RT_HOME_BTN
            }
        }

        /**
         * A non-empty formatTargetUrl from the payload is returned without being checked again.
         * Only the AppType fallback goes through formatUrl and isValidURL, and the result is ""
         * when that fallback does not validate. formatUrl runs twice on the fallback path, once
         * for the check and once for the return value.
         */
        fun getLeftButtonURL(welcome: Welcome) : String {
            return if (!TextUtils.isEmpty(welcome.buttons.leftButton.formatTargetUrl) ) {
                welcome.buttons.leftButton.formatTargetUrl
            } else {
                // The formatted default is returned only if isValidURL accepts it. Otherwise the
                // caller gets "" and must treat that as "no URL".
                if ( isValidURL(formatUrl(AppType.LT_HOME_BTN_URL)) ) {
                    formatUrl(AppType.LT_HOME_BTN_URL)
                } else {
                    ""
                }
            }
        }

        /**
         * This has the same rule as getLeftButtonURL, but reads rightButton.formatTargetUrl and
         * falls back to AppType.RT_HOME_BTN_URL.
         */
        fun getRightButtonURL(welcome: Welcome) : String {
            return if (!TextUtils.isEmpty(welcome.buttons.rightButton.formatTargetUrl) ) {
                welcome.buttons.rightButton.formatTargetUrl
            } else {
                if ( isValidURL(formatUrl(AppType.RT_HOME_BTN_URL)) ) {
                    formatUrl(AppType.RT_HOME_BTN_URL)
                } else {
                    ""
                }
            }
        }

        /**
         * The method returns a drawable resource id and a label string in two stages. The outer
         * when compares the payload target with the twelve Constants.HOMEBTNS entries in index
         * order using string equality, so case matters. For most entries the label is targetLabel
         * cut to its first 15 characters, or a localized string when the label is empty. For
         * example, "Upcoming Webinars Series" becomes "Upcoming Webina". A target that matches no
         * entry, including an empty one, drops to the else branch, which resolves
         * AppType.LT_HOME_BTN instead.
         */
        fun getLeftButton(welcome: Welcome) : Pair<Int, String> {
            val iconAndTitle: Pair<Int, String>
            when {
                // The when arms are tried from index 0 upward and the first match wins. If
                // HOMEBTNS held two equal entries, the later arm could never be chosen.
                welcome.buttons.leftButton.target == Constants.HOMEBTNS[0] -> {
                    iconAndTitle = Pair(R.drawable.ic_drawer_tracking, if (!TextUtils.isEmpty(welcome.buttons.leftButton.targetLabel ))
                        welcome.buttons.leftButton.targetLabel.take(15) else CreatorApplication.applicationContext().getString(R.string.home_tracking_btn_text) )
                }
                welcome.buttons.leftButton.target == Constants.HOMEBTNS[1] -> {
                    iconAndTitle = Pair(R.drawable.ic_drawer_topics, if (!TextUtils.isEmpty(welcome.buttons.leftButton.targetLabel ))
                        welcome.buttons.leftButton.targetLabel.take(15)
                    else CreatorApplication.applicationContext().getString(R.string.home_topics_btn_text) )
                }
                welcome.buttons.leftButton.target == Constants.HOMEBTNS[2] -> {
                    iconAndTitle = Pair(R.drawable.ic_drawer_tips, if (!TextUtils.isEmpty(welcome.buttons.leftButton.targetLabel ))
                        welcome.buttons.leftButton.targetLabel.take(15)
                    else CreatorApplication.applicationContext().getString(R.string.home_tips_btn_text) )
                }
                welcome.buttons.leftButton.target == Constants.HOMEBTNS[3] -> {
                    iconAndTitle = Pair(R.drawable.ic_drawer_directories, if (!TextUtils.isEmpty(welcome.buttons.leftButton.targetLabel))
                        welcome.buttons.leftButton.targetLabel.take(15)
                    else CreatorApplication.applicationContext().getString(R.string.home_directories_btn_text) )
                }
                welcome.buttons.leftButton.target == Constants.HOMEBTNS[4] -> {
                    iconAndTitle = Pair(R.drawable.ic_drawer_summits, if (!TextUtils.isEmpty(welcome.buttons.leftButton.targetLabel ))
                        welcome.buttons.leftButton.targetLabel.take(15) else CreatorApplication.applicationContext().getString(R.string.home_summits_btn_text) )
                }
                welcome.buttons.leftButton.target == Constants.HOMEBTNS[5] -> {
                    iconAndTitle = Pair(R.drawable.ic_drawer_virtual_event, if (!TextUtils.isEmpty(welcome.buttons.leftButton.targetLabel ))
                        welcome.buttons.leftButton.targetLabel.take(15) else CreatorApplication.applicationContext().getString(R.string.home_events_btn_text) )
                }
                welcome.buttons.leftButton.target == Constants.HOMEBTNS[6] -> {
                    iconAndTitle = Pair(R.drawable.ic_drawer_courses, if (!TextUtils.isEmpty(welcome.buttons.leftButton.targetLabel ))
                        welcome.buttons.leftButton.targetLabel.take(15) else CreatorApplication.applicationContext().getString(R.string.home_courses_btn_text) )
                }
                welcome.buttons.leftButton.target == Constants.HOMEBTNS[7] -> {
                    iconAndTitle = Pair(R.drawable.ic_drawer_actionlists, if (!TextUtils.isEmpty(welcome.buttons.leftButton.targetLabel ))
                        welcome.buttons.leftButton.targetLabel.take(15) else CreatorApplication.applicationContext().getString(R.string.home_actionlists_btn_text) )
                }
                // Index 8 has no localized fallback. An empty targetLabel yields an empty label
                // next to the new-window icon.
                welcome.buttons.leftButton.target == Constants.HOMEBTNS[8] -> {
                    iconAndTitle = Pair(R.drawable.ic_menu_new_window, welcome.buttons.leftButton.targetLabel.take(15) )
                }
                welcome.buttons.leftButton.target == Constants.HOMEBTNS[9] -> {
                    iconAndTitle = Pair(R.drawable.ic_drawer_podcasts, if (!TextUtils.isEmpty(welcome.buttons.leftButton.targetLabel ))
                        welcome.buttons.leftButton.targetLabel.take(15) else CreatorApplication.applicationContext().getString(R.string.home_podcasts_btn_text) )
                }
                welcome.buttons.leftButton.target == Constants.HOMEBTNS[10] -> {
                    iconAndTitle = Pair(R.drawable.ic_drawer_actionclips, if (!TextUtils.isEmpty(welcome.buttons.leftButton.targetLabel ))
                        welcome.buttons.leftButton.targetLabel.take(15) else CreatorApplication.applicationContext().getString(R.string.home_actionclips_btn_text) )
                }
                // Index 11 depends on two preference combinations: enterprise mode while the app
                // is not switched, or enterprise-switched mode while it is switched. Either one
                // shows the businesses icon with targetLabel or the enterprise string. Any other
                // state shows the tracking icon, and the label comes from the "track_name_key"
                // preference cut to 15 characters, not from targetLabel.
                welcome.buttons.leftButton.target == Constants.HOMEBTNS[11] -> {
                    iconAndTitle = if( (UserPreferences.isEnterpriseMode && !UserPreferences.isAppSwitched) ||
                            (UserPreferences.isEnterpriseSwitchedMode && UserPreferences.isAppSwitched) ) {
                        Pair(R.drawable.ic_drawer_businesses, if(!TextUtils.isEmpty(welcome.buttons.leftButton.targetLabel))
                            welcome.buttons.leftButton.targetLabel.take(15)
                        else CreatorApplication.applicationContext().getString(R.string.home_enterprise_btn_text) )
                    } else Pair(R.drawable.ic_drawer_tracking, if (UserPreferences.getPreference("track_name_key").isNotEmpty() )
                        UserPreferences.getPreference("track_name_key").take(15)
                    else CreatorApplication.applicationContext().getString(R.string.home_tracking_btn_text) )
                }
                else -> {
                    // The fallback uses only AppType.LT_HOME_BTN and ignores any payload label.
                    // Each arm therefore returns a localized string, except index 8, whose label
                    // comes from AppType.
                    iconAndTitle = when {
                        AppType.LT_HOME_BTN == Constants.HOMEBTNS[0] -> {
                            Pair(R.drawable.ic_drawer_tracking, CreatorApplication.applicationContext()
                                    .getString(R.string.home_tracking_btn_text))
                        }
                        AppType.LT_HOME_BTN == Constants.HOMEBTNS[1] -> {
                            Pair(R.drawable.ic_drawer_topics, CreatorApplication.applicationContext()
                                    .getString(R.string.home_topics_btn_text) )
                        }
                        AppType.LT_HOME_BTN == Constants.HOMEBTNS[2] -> {
                            Pair(R.drawable.ic_drawer_tips, CreatorApplication.applicationContext()
                                    .getString(R.string.home_tips_btn_text))
                        }
                        AppType.LT_HOME_BTN == Constants.HOMEBTNS[3] -> {
                            Pair(R.drawable.ic_drawer_directories, CreatorApplication.applicationContext()
                                    .getString(R.string.home_directories_btn_text))
                        }
                        AppType.LT_HOME_BTN == Constants.HOMEBTNS[4] -> {
                            Pair(R.drawable.ic_drawer_summits, CreatorApplication.applicationContext()
                                    .getString(R.string.home_summits_btn_text))
                        }

                        AppType.LT_HOME_BTN == Constants.HOMEBTNS[5] -> {
                            Pair(R.drawable.ic_drawer_virtual_event, CreatorApplication.applicationContext()
                                    .getString(R.string.home_events_btn_text))
                        }
                        AppType.LT_HOME_BTN == Constants.HOMEBTNS[6] -> {
                            Pair(R.drawable.ic_drawer_courses, CreatorApplication.applicationContext()
                                    .getString(R.string.home_courses_btn_text))
                        }
                        AppType.LT_HOME_BTN == Constants.HOMEBTNS[7] -> {
                            Pair(R.drawable.ic_drawer_actionlists, CreatorApplication.applicationContext()
                                    .getString(R.string.home_actionlists_btn_text) )
                        }
                        // The default URL name is cut to 12 characters here, not the 15 used for
                        // payload labels. For example, a 20-character name keeps only its first 12
                        // characters.
                        AppType.LT_HOME_BTN == Constants.HOMEBTNS[8] -> {
                            Pair(R.drawable.ic_menu_new_window, AppType.LT_HOME_BTN_URL_NAME.take(12) )
                        }
                        AppType.LT_HOME_BTN == Constants.HOMEBTNS[9] -> {
                            Pair(R.drawable.ic_drawer_podcasts, CreatorApplication.applicationContext()
                                    .getString(R.string.home_podcasts_btn_text))
                        }
                        AppType.LT_HOME_BTN == Constants.HOMEBTNS[10] -> {
                            Pair(R.drawable.ic_drawer_actionclips, CreatorApplication.applicationContext()
                                    .getString(R.string.home_actionclips_btn_text) )
                        }
                        // This applies the same enterprise preference test as the payload branch.
                        // The non-enterprise case, however, uses only the localized tracking
                        // string and does not read "track_name_key".
                        AppType.LT_HOME_BTN == Constants.HOMEBTNS[11] -> {
                            if( (UserPreferences.isEnterpriseMode && !UserPreferences.isAppSwitched) ||
                                    (UserPreferences.isEnterpriseSwitchedMode && UserPreferences.isAppSwitched) ) {
                                Pair(R.drawable.ic_drawer_businesses, CreatorApplication.applicationContext()
                                        .getString(R.string.home_enterprise_btn_text) )
                            } else {
                                Pair(R.drawable.ic_drawer_tracking, CreatorApplication.applicationContext()
                                        .getString(R.string.home_tracking_btn_text) )
                            }
                        }
                        else -> {
                            // If AppType.LT_HOME_BTN matches no HOMEBTNS entry, the button ends up
                            // as tracking. The method therefore always returns a pair and never
                            // throws for an unknown target.
                            Pair(R.drawable.ic_drawer_tracking, CreatorApplication.applicationContext()
                                    .getString(R.string.home_tracking_btn_text) )
                        }
                    }
                }
            }
            // iconAndTitle is a val that is assigned exactly once in every arm of the outer when.
            // The compiler checks this, so a new arm that forgets to assign it will not compile.
            return iconAndTitle
        }

        /**
         * This mirrors getLeftButton with rightButton and AppType.RT_HOME_BTN. The one difference
         * in the payload branch is at index 8, where the label is cut to 12 characters instead of
         * 15.
         */
        fun getRightButton(welcome: Welcome) : Pair<Int, String> {
            val iconAndTitle: Pair<Int, String>
            when {
                welcome.buttons.rightButton.target == Constants.HOMEBTNS[0] -> {
                    iconAndTitle = Pair(R.drawable.ic_drawer_tracking, if (!TextUtils.isEmpty(welcome.buttons.rightButton.targetLabel ))
                        welcome.buttons.rightButton.targetLabel.take(15) else CreatorApplication.applicationContext().getString(R.string.home_tracking_btn_text))
                }
                welcome.buttons.rightButton.target == Constants.HOMEBTNS[1] -> {
                    iconAndTitle = Pair(R.drawable.ic_drawer_topics, if (!TextUtils.isEmpty(welcome.buttons.rightButton.targetLabel ))
                        welcome.buttons.rightButton.targetLabel.take(15)
                    else CreatorApplication.applicationContext().getString(R.string.home_topics_btn_text))
                }
                welcome.buttons.rightButton.target == Constants.HOMEBTNS[2] -> {
                    iconAndTitle = Pair(R.drawable.ic_drawer_tips, if (!TextUtils.isEmpty(welcome.buttons.rightButton.targetLabel ))
                        welcome.buttons.rightButton.targetLabel.take(15)
                    else CreatorApplication.applicationContext().getString(R.string.home_tips_btn_text))
                }
                welcome.buttons.rightButton.target == Constants.HOMEBTNS[3] -> {
                    iconAndTitle = Pair(R.drawable.ic_drawer_directories, if (!TextUtils.isEmpty(welcome.buttons.rightButton.targetLabel ))
                        welcome.buttons.rightButton.targetLabel.take(15)
                    else CreatorApplication.applicationContext().getString(R.string.home_directories_btn_text))
                }
                welcome.buttons.rightButton.target == Constants.HOMEBTNS[4] -> {
                    iconAndTitle = Pair(R.drawable.ic_drawer_summits, if (!TextUtils.isEmpty(welcome.buttons.rightButton.targetLabel ))
                        welcome.buttons.rightButton.targetLabel.take(15) else CreatorApplication.applicationContext().getString(R.string.home_summits_btn_text))
                }
                welcome.buttons.rightButton.target == Constants.HOMEBTNS[5] -> {
                    iconAndTitle = Pair(R.drawable.ic_drawer_virtual_event, if (!TextUtils.isEmpty(welcome.buttons.rightButton.targetLabel ))
                        welcome.buttons.rightButton.targetLabel.take(15) else CreatorApplication.applicationContext().getString(R.string.home_events_btn_text))
                }
                welcome.buttons.rightButton.target == Constants.HOMEBTNS[6] -> {
                    iconAndTitle = Pair(R.drawable.ic_drawer_courses, if (!TextUtils.isEmpty(welcome.buttons.rightButton.targetLabel ))
                        welcome.buttons.rightButton.targetLabel.take(15) else CreatorApplication.applicationContext().getString(R.string.home_courses_btn_text))
                }
                welcome.buttons.rightButton.target == Constants.HOMEBTNS[7] -> {
                    iconAndTitle = Pair(R.drawable.ic_drawer_actionlists, if (!TextUtils.isEmpty(welcome.buttons.rightButton.targetLabel ))
                        welcome.buttons.rightButton.targetLabel.take(15) else CreatorApplication.applicationContext().getString(R.string.home_actionlists_btn_text))
                }
                welcome.buttons.rightButton.target == Constants.HOMEBTNS[8] -> {
                    // The right-hand new-window label keeps at most 12 characters and has no
                    // fallback, so an empty targetLabel gives an empty label.
                    iconAndTitle = Pair(R.drawable.ic_menu_new_window, welcome.buttons.rightButton.targetLabel.take(12))
                }
                welcome.buttons.rightButton.target == Constants.HOMEBTNS[9] -> {
                    iconAndTitle = Pair(R.drawable.ic_drawer_podcasts, if (!TextUtils.isEmpty(welcome.buttons.rightButton.targetLabel ))
                        welcome.buttons.rightButton.targetLabel.take(15) else CreatorApplication.applicationContext().getString(R.string.home_podcasts_btn_text))
                }
                welcome.buttons.rightButton.target == Constants.HOMEBTNS[10] -> {
                    iconAndTitle = Pair(R.drawable.ic_drawer_actionclips, if (!TextUtils.isEmpty(welcome.buttons.rightButton.targetLabel ))
                        welcome.buttons.rightButton.targetLabel.take(15) else CreatorApplication.applicationContext().getString(R.string.home_actionclips_btn_text))
                }
                // This uses the same enterprise and switched-mode test as the left button. Outside
                // those states, the label comes from the "track_name_key" preference and the right
                // button's own targetLabel is ignored.
                welcome.buttons.rightButton.target == Constants.HOMEBTNS[11] -> {
                    iconAndTitle = if( (UserPreferences.isEnterpriseMode && !UserPreferences.isAppSwitched) ||
                            (UserPreferences.isEnterpriseSwitchedMode && UserPreferences.isAppSwitched) ) {
                        Pair(R.drawable.ic_drawer_businesses, if(!TextUtils.isEmpty(welcome.buttons.rightButton.targetLabel))
                            welcome.buttons.rightButton.targetLabel.take(15)
                        else CreatorApplication.applicationContext().getString(R.string.home_enterprise_btn_text))
                    } else Pair(R.drawable.ic_drawer_tracking, if (UserPreferences.getPreference("track_name_key").isNotEmpty() )
                        UserPreferences.getPreference("track_name_key").take(15)
                    else CreatorApplication.applicationContext().getString(R.string.home_tracking_btn_text) )
                }
                else -> {
                    // The fallback resolves AppType.RT_HOME_BTN with localized labels only. The
                    // exception is index 8, which uses AppType.RT_HOME_BTN_URL_NAME cut to 12
                    // characters.
                    iconAndTitle = when {
                        AppType.RT_HOME_BTN == Constants.HOMEBTNS[0] -> {
                            Pair(R.drawable.ic_drawer_tracking, CreatorApplication.applicationContext()
                                    .getString(R.string.home_tracking_btn_text))
                        }
                        AppType.RT_HOME_BTN == Constants.HOMEBTNS[1] -> {
                            Pair(R.drawable.ic_drawer_topics, CreatorApplication.applicationContext()
                                    .getString(R.string.home_topics_btn_text) )
                        }
                        AppType.RT_HOME_BTN == Constants.HOMEBTNS[2] -> {
                            Pair(R.drawable.ic_drawer_tips, CreatorApplication.applicationContext()
                                    .getString(R.string.home_tips_btn_text))
                        }
                        AppType.RT_HOME_BTN == Constants.HOMEBTNS[3] -> {
                            Pair(R.drawable.ic_drawer_directories, CreatorApplication.applicationContext()
                                    .getString(R.string.home_directories_btn_text))
                        }
                        AppType.RT_HOME_BTN == Constants.HOMEBTNS[4] -> {
                            Pair(R.drawable.ic_drawer_summits, CreatorApplication.applicationContext()
                                    .getString(R.string.home_summits_btn_text))
                        }
                        AppType.RT_HOME_BTN == Constants.HOMEBTNS[5] -> {
                            Pair(R.drawable.ic_drawer_virtual_event, CreatorApplication.applicationContext()
                                    .getString(R.string.home_events_btn_text))
                        }
                        AppType.RT_HOME_BTN == Constants.HOMEBTNS[6] -> {
                            Pair(R.drawable.ic_drawer_courses, CreatorApplication.applicationContext()
                                    .getString(R.string.home_courses_btn_text))
                        }
                        AppType.RT_HOME_BTN == Constants.HOMEBTNS[7] -> {
                            Pair(R.drawable.ic_drawer_actionlists, CreatorApplication.applicationContext()
                                    .getString(R.string.home_actionlists_btn_text) )
                        }
                        AppType.RT_HOME_BTN == Constants.HOMEBTNS[8] -> {
                            Pair(R.drawable.ic_menu_new_window, AppType.RT_HOME_BTN_URL_NAME.take(12) )
                        }
                        AppType.RT_HOME_BTN == Constants.HOMEBTNS[9] -> {
                            Pair(R.drawable.ic_drawer_podcasts, CreatorApplication.applicationContext()
                                    .getString(R.string.home_podcasts_btn_text))
                        }
                        AppType.RT_HOME_BTN == Constants.HOMEBTNS[10] -> {
                            Pair(R.drawable.ic_drawer_actionclips, CreatorApplication.applicationContext()
                                    .getString(R.string.home_actionclips_btn_text))
                        }
                        // The enterprise check is the same as in the payload branch. The
                        // non-enterprise result is the tracking icon with the localized tracking
                        // string.
                        AppType.RT_HOME_BTN == Constants.HOMEBTNS[11] -> {
                            if( (UserPreferences.isEnterpriseMode && !UserPreferences.isAppSwitched) ||
                                    (UserPreferences.isEnterpriseSwitchedMode && UserPreferences.isAppSwitched) ) {
                                Pair(R.drawable.ic_drawer_businesses, CreatorApplication.applicationContext()
                                        .getString(R.string.home_enterprise_btn_text))
                            } else {
                                Pair(R.drawable.ic_drawer_tracking, CreatorApplication.applicationContext()
                                        .getString(R.string.home_tracking_btn_text))
                            }
                        }

                        else -> {
                            // An AppType.RT_HOME_BTN value that is not in HOMEBTNS falls back to
                            // the tracking icon and label, the same as the left side.
                            Pair(R.drawable.ic_drawer_tracking, CreatorApplication.applicationContext()
                                    .getString(R.string.home_tracking_btn_text))
                        }
                    }
                }
            }
            // Each arm above assigns exactly one pair before this return.
            return iconAndTitle
        }
    }

    /**
     * Unlike the other URL getters, this one passes true as the second argument to formatUrl. The
     * empty check comes first, so formatUrl never sees an empty video URL. A URL that fails
     * isValidURL after formatting comes back as "".
     */
    fun getFormatVideoUrl() : String {
        return if ( !TextUtils.isEmpty(videoUrl) && isValidURL(formatUrl(videoUrl, true)) ) {
             formatUrl(videoUrl, true)
        } else {
            ""
        }
    }

    /**
     * The image URL is formatted with the one-argument formatUrl. The result is returned only when
     * it is non-empty and validates, otherwise "" is returned. formatUrl runs twice on the success
     * path.
     */
    fun getFormatImageUrl() : String {
        return if ( !TextUtils.isEmpty(imageUrl) && isValidURL(formatUrl(imageUrl)) ) {
            formatUrl(imageUrl)
        } else {
            ""
        }
    }

    /**
     * This follows the same rule for the welcome icon: an empty or invalid iconUrl gives "", so
     * callers can skip loading an icon by testing for an empty string.
     */
    fun getFormatIconUrl() : String {
        return if ( !TextUtils.isEmpty(iconUrl) && isValidURL(formatUrl(iconUrl)) ) {
            formatUrl(iconUrl)
        } else {
            ""
        }
    }

    /**
     * This follows the same rule for the action-bar link. Unlike getLeftButtonURL, no AppType
     * default is used when actionBarUrl is empty.
     */
    fun getFormatActionBarUrl() : String {
        return if ( !TextUtils.isEmpty(actionBarUrl) && isValidURL(formatUrl(actionBarUrl)) ) {
            formatUrl(actionBarUrl)
        } else {
            ""
        }
    }

    /**
     * The operands are reversed, so sorting orders ids in descending lexicographic order, not
     * numerically. For example, the ids "10", "9" and "2" sort as "9", "2", "10". Two Welcome
     * objects with the same id compare as 0 even if their other fields differ.
     */
    override fun compareTo(other: Welcome): Int {
        return other.id.compareTo(this.id)
    }

}
