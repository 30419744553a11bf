package com.lorsatro.collaborate

import android.app.Application
import android.content.Context
import com.lorsatro.collaborate.data.ActionlistArchive
import com.lorsatro.collaborate.data.ActionlistRecord
import com.lorsatro.collaborate.data.CustomlistArchive
import com.lorsatro.collaborate.data.CustomlistRecord
import com.lorsatro.collaborate.data.JournalRecord
import io.realm.kotlin.Realm
import io.realm.kotlin.RealmConfiguration

/**
 * The app's Realm, kept in the app's files folder. It is opened on first use only, so a screen
 * that stores nothing never loads Realm's native library.
 */
val realm: Realm by lazy {
    val config = RealmConfiguration.Builder(
        schema = setOf(
            CustomlistRecord::class,
            CustomlistArchive::class,
            ActionlistRecord::class,
            ActionlistArchive::class,
            JournalRecord::class
        )
    )
        .directory(CreatorApplication.applicationContext().filesDir.path)
        .build()
    Realm.open(config)
}

class CreatorApplication : Application() {

    init {
        instance = this
    }

    companion object {
        private var instance: CreatorApplication? = null

        /**
         * The application context, for code that has no view or activity at hand (preferences,
         * resources). Valid once Android has created the application.
         */
        fun applicationContext(): Context {
            return instance!!.applicationContext
        }
    }
}
