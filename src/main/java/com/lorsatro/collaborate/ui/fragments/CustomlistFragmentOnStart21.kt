package com.lorsatro.collaborate.ui.fragments

import com.lorsatro.collaborate.realm
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun CustomlistFragment.onStart21() {
    realm.write {
        onStart21Write(this)
    }
    // This runs only after the write has committed, and it runs on the main thread.
    withContext(Dispatchers.Main) {
        onStart21Main()
    }
}
