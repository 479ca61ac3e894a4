package com.vallavio.android.flashcards

import android.content.res.AssetFileDescriptor
import android.os.ParcelFileDescriptor
import com.google.android.play.core.assetpacks.AssetPackManager
import com.google.android.play.core.assetpacks.AssetPackManagerFactory
import com.google.android.play.core.assetpacks.AssetPackState
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener
import com.google.android.play.core.assetpacks.AssetPackStatus
import com.squareup.otto.Bus
import com.vallavio.android.flashcards.events.AssetDownloadCompletedEvent
import com.vallavio.android.flashcards.events.AssetDownloadProgressEvent
import com.vallavio.android.flashcards.events.AssetDownloadTransferEvent
import com.vallavio.android.flashcards.events.NoInternetEvent
import com.vallavio.android.flashcards.events.RequestMobileDataLoadingEvent
import com.vallavio.android.flashcards.util.AnalyticsUtil
import com.vallavio.android.flashcards.util.SHOW_ASSET_DELIVERY_DEBUG_LOG
import timber.log.Timber
import java.io.File
import java.io.IOException
import java.io.InputStream

/**
 * Reads files from the app's assets, fetches the on-demand asset packs and posts their loading
 * state on the bus.
 */
abstract class AbstractAssetsLoadingManager(protected val app: AbstractFlashCardsApplication, private val bus: Bus) {

    val assetPackManager: AssetPackManager = AssetPackManagerFactory.getInstance(app)
    private val packs = mutableListOf<String>()

    /** The mobile-data confirmation has been asked. */
    var isMobileNetworkLoadShown = false

    /** The user refused to load the packs over mobile data. */
    var isMobileLoadDeclined = false

    init {
        assetPackManager.registerListener(AssetPackStateUpdateListener { onPackState(it) })
    }

    abstract fun getValidStream(filePath: String): InputStream?

    abstract fun getValidFileDescriptor(filePath: String): AssetFileDescriptor?

    /** A file of the app's own assets, or null. */
    fun getInputStream(filePath: String): InputStream? =
        try { app.assets.open(filePath) } catch (e: IOException) { null }

    fun getFileDescriptor(filePath: String): AssetFileDescriptor? =
        try { app.assets.openFd(filePath) } catch (e: IOException) { null }

    fun getExtFileDescriptor(file: File): AssetFileDescriptor =
        AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length())

    /** The pack's assets folder ending with a separator, or null while the pack is not here. */
    fun getAbsoluteAssetPath(packName: String): String? =
        assetPackManager.getPackLocation(packName)?.assetsPath()?.plus(File.separator)

    fun addPackToFetch(packName: String) {
        packs.add(packName)
        reloadPacks()
    }

    fun isPendingPacks(): Boolean = packs.any { assetPackManager.getPackLocation(it) == null }

    /** Fetches again the packs that have not arrived yet. */
    fun reloadPacks() {
        val pending = packs.filter { assetPackManager.getPackLocation(it) == null }
        if (pending.isNotEmpty()) {
            assetPackManager.fetch(pending)
        }
    }

    /** The user allowed loading over mobile data. */
    fun confirmLoadByMobileData() {
        isMobileLoadDeclined = false
        reloadPacks()
    }

    /** The card's picture is in the assets or in an arrived pack. */
    fun isImageAssetReady(image: String): Boolean {
        val path = "cards/$image.jpg"
        getInputStream(path)?.use { return true }
        return packs.any { pack -> getAbsoluteAssetPath(pack)?.let { File(it + path).exists() } ?: false }
    }

    private fun onPackState(state: AssetPackState) {
        if (SHOW_ASSET_DELIVERY_DEBUG_LOG) {
            Timber.d("Pack %s: status %d, %d of %d bytes", state.name(), state.status(), state.bytesDownloaded(), state.totalBytesToDownload())
        }
        when (state.status()) {
            AssetPackStatus.DOWNLOADING -> bus.post(AssetDownloadProgressEvent(
                (state.bytesDownloaded() * 100 / state.totalBytesToDownload().coerceAtLeast(1)).toInt()))
            AssetPackStatus.TRANSFERRING -> bus.post(AssetDownloadTransferEvent(state.name()))
            AssetPackStatus.COMPLETED -> bus.post(AssetDownloadCompletedEvent(state.name()))
            AssetPackStatus.WAITING_FOR_WIFI ->
                bus.post(if (isMobileNetworkLoadShown || isMobileLoadDeclined) NoInternetEvent() else RequestMobileDataLoadingEvent())
            // Without a network the packs are fetched again when it returns (NetworkManager).
            AssetPackStatus.FAILED -> AnalyticsUtil.getInstance().logOobErrorState(state.errorCode())
        }
    }
}
