/*
 * Updates the free sets page's progress indicator from asset download events on the application's
 * Otto bus, with all three purchase flags off. The fragment is registered on the bus only between
 * onStart and onStop. Progress events pass their value to the adapter, a transfer event holds the
 * bar at 100, and completion hides it.
 */
package com.vallavio.android.flashcards.sets

import com.vallavio.android.flashcards.FlashCardsApplication
import com.vallavio.android.flashcards.events.AssetDownloadCompletedEvent
import com.vallavio.android.flashcards.events.AssetDownloadProgressEvent
import com.vallavio.android.flashcards.events.AssetDownloadTransferEvent
import com.squareup.otto.Subscribe

class SetsPageFragment : AbstractSetsPageFragment() {
    override fun isPrePurchase(): Boolean = false
    override fun isCardClickAdditionalRequirements(): Boolean = false
    override fun isPaid(): Boolean = false

    override fun onStart() {
        super.onStart()

        FlashCardsApplication.getInstance().bus.register(this)
    }

    override fun onStop() {
        // Unregistering before super.onStop matches the register in onStart, so no events reach
        // the fragment while it is stopped.
        FlashCardsApplication.getInstance().bus.unregister(this)

        super.onStop()
    }

    @Subscribe
    fun onAssetLoadProgress(event: AssetDownloadProgressEvent) {
        setsAdapter.updateFreeProgress(event.progress)
    }

    @Subscribe
    fun onAssetLoadFinished(event: AssetDownloadCompletedEvent) {
        setsAdapter.hideFreeProgress()
    }

    @Subscribe
    fun onAssetSaving(event: AssetDownloadTransferEvent) {
        setsAdapter.updateFreeProgress(100)
    }
}
