package com.lorsatro.collaborate.utilities

import android.content.Context
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

/**
 * Builds an alert dialog with a title, a message and up to two buttons. A null title or message
 * leaves that part out. Each button closes the dialog, then runs its action.
 */
class AlertDialogHelper(context: Context, title: String?, message: String?) {

    private val builder: AlertDialog.Builder = AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(message)

    fun positiveButton(text: String, handleClick: () -> Unit) {
        builder.setPositiveButton(text) { _, _ -> handleClick() }
    }

    fun positiveButton(@StringRes textId: Int, handleClick: () -> Unit) {
        builder.setPositiveButton(textId) { _, _ -> handleClick() }
    }

    fun negativeButton(@StringRes textId: Int, handleClick: () -> Unit) {
        builder.setNegativeButton(textId) { _, _ -> handleClick() }
    }

    fun create(): AlertDialog {
        return builder.create()
    }
}
