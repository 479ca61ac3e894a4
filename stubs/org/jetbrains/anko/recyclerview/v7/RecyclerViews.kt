// Stand-in written for this project for Anko's RecyclerView builder
// (org.jetbrains.anko.recyclerview.v7.recyclerView), here building an AndroidX RecyclerView.
package org.jetbrains.anko.recyclerview.v7

import android.content.Context
import androidx.recyclerview.widget.RecyclerView

/** Creates a RecyclerView with this context and runs init on it. */
fun Context.recyclerView(init: RecyclerView.() -> Unit): RecyclerView = RecyclerView(this).apply(init)
