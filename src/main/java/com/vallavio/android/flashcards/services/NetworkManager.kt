/*
 * Registers one connectivity callback for networks that have internet capability. Each time such a
 * network becomes available, it asks the app's assets loading manager to reload packs.
 */
package com.vallavio.android.flashcards.services

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import com.vallavio.android.flashcards.AbstractFlashCardsApplication

/**
 * Resumes loading the asset packs when the network comes back.
 */
object NetworkManager {

    fun registerNetworkListener(app: AbstractFlashCardsApplication) {
        val connectivityManager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val request = NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
        connectivityManager.registerNetworkCallback(request, object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // The callback runs on a connectivity thread, so the reload is posted to the main
                // looper.
                Handler(Looper.getMainLooper()).post { app.assetsLoadingManager.reloadPacks() }
            }
        })
    }
}
