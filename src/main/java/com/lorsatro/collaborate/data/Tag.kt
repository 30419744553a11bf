package com.lorsatro.collaborate.data

import com.google.gson.annotations.SerializedName

/**
 * A member tag unlocked by a code; category is "VirtualEvent", "Content", "TagBundle" or "Summit".
 * With isCustom the confirmation screen shows confirmation's texts and media.
 */
class Tag(
    var category: String = "",
    var code: String = "",

    @SerializedName("customized_confirmation_screen")
    var isCustom: Boolean = false,

    var confirmation: ConfirmationScreenData? = null
)
