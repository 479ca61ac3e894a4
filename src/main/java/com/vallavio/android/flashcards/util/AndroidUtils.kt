package com.vallavio.android.flashcards.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Point
import android.net.Uri
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import java.io.BufferedReader
import java.io.InputStreamReader
import org.jetbrains.anko.browse

/**
 * Launch play market with this app
 */
fun openPlayMarketPage(context: Context) {
    try {
        context.browse("market://details?id=${context.applicationContext.packageName}")
    } catch (e: ActivityNotFoundException) {
        // if Google Play is not installed use default browser
        context.browse("https://play.google.com/store/apps/details?id=${context.applicationContext.packageName}")
    }
}

/**
 * Get device screen size in pixels
 * @return X, Y sizes in pixels
 */
fun getDisplayMetricsSize(): Point {
    // System resources report the whole display size without needing a Context.
    return Point(
        Resources.getSystem().displayMetrics.widthPixels,
        Resources.getSystem().displayMetrics.heightPixels
    )
}

/**
 * Bind listener on pressing back button
 */
fun <T> bindFragmentBackListener(view: View, onBackListener: () -> T) {
    // Key events go only to the focused view, so the view must accept focus and take it before the
    // listener can see back presses.
    view.isFocusableInTouchMode = true
    view.requestFocus()
    view.setOnKeyListener { _, keyCode, event ->
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            // Only ACTION_UP triggers the callback, so one press calls it once rather than on both
            // down and up.
            onBackListener()
        }
        // Returning false leaves the event unconsumed, so default back handling still runs after
        // onBackListener.
        false
    }
}

/**
 * Returns an Intent with Intent.ACTION_OPEN_DOCUMENT for openable text files
 */
fun getDocumentProviderIntent(): Intent {
    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
    intent.addCategory(Intent.CATEGORY_OPENABLE)
    intent.type = "text/*"
    return intent
}

/**
 * Read text file from DocumentProvider
 */
fun readTextFile(context: Context?, uri: Uri, result: (String) -> Unit) {
    try {
        // A null context gives a null stream, and InputStreamReader then throws into the catch, so
        // result is never called.
        val inputStream = context?.contentResolver?.openInputStream(uri)
        val reader = BufferedReader(InputStreamReader(inputStream))
        // readText loads the whole file into one string in memory.
        try {
            result(reader.readText())
        } finally {
            reader.close()
        }
        inputStream!!.close()
    } catch (e: Exception) {
        // Every failure is only logged, and the caller gets no callback.
        e.printStackTrace()
    }
}

fun Int.getStringResource(context: Context?): String? {
    return context?.resources?.getString(this)
}

fun <T> Sequence<T>.batch(n: Int): Sequence<List<T>> =
    BatchingSequence(this, n)

/**
 * Extension function for ViewGroups to inflate views.
 * @param layoutRes Resource id of layout to inflate.
 * @return Inflated view.
 */
fun ViewGroup.inflate(@LayoutRes layoutRes: Int): View =
    LayoutInflater.from(context).inflate(layoutRes, this, false)
