/*
 * Holds two untyped values that observers of this ViewModel can set and watch. Nothing here calls
 * the network.
 */
package com.lorsatro.collaborate.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class ContentViewModel : ViewModel() {

    val mContent = MutableLiveData<Any>()
    val mContent2 = MutableLiveData<Any>()

    fun setContent(content: Any) {
        mContent.value = content
    }

    fun setContent2(content: Any) {
        mContent2.value = content
    }
}
