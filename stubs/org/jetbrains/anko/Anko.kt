// Stand-in written for this project for the parts of the Anko library (org.jetbrains.anko) that
// the app uses: the AnkoLogger interface with info { }, Context.dip and Context.browse.
package org.jetbrains.anko

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

/** Gives a class a log tag: its simple name, cut to the 23 characters Android log tags allow. */
interface AnkoLogger {
    val loggerTag: String
        get() = javaClass.simpleName.ifEmpty { "AnkoLogger" }.take(23)
}

/** Logs the message at INFO level under the logger's tag; the lambda runs on every call. */
fun AnkoLogger.info(message: () -> Any?) {
    Log.i(loggerTag, message()?.toString() ?: "null")
}

/** Converts density-independent pixels to pixels with the display density. */
fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()

fun Context.dip(value: Float): Int = (value * resources.displayMetrics.density).toInt()

/**
 * Opens url with an ACTION_VIEW intent and returns true. ActivityNotFoundException is not caught:
 * callers rely on it to try another address.
 */
fun Context.browse(url: String, newTask: Boolean = false): Boolean {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(intent)
    return true
}
