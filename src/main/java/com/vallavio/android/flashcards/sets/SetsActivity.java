/*
 * Handles the bus events of a sets screen: taps open a set's cards once its first image asset is
 * ready, and selection events keep selectedGameSets in step, enabling the start button only while
 * it is non-empty. Asset download events rewrite the title, and the bus registration is dropped in
 * onPause with isBusRegistered cleared to match.
 */
package com.vallavio.android.flashcards.sets;

import com.vallavio.android.flashcards.AssetsLoadingManager;
import com.vallavio.android.flashcards.FlashCardsApplication;
import com.vallavio.android.flashcards.R;
import com.vallavio.android.flashcards.events.AssetDownloadCompletedEvent;
import com.vallavio.android.flashcards.events.AssetDownloadProgressEvent;
import com.vallavio.android.flashcards.events.AssetDownloadTransferEvent;
import com.vallavio.android.flashcards.events.CardSetClickedEvent;
import com.vallavio.android.flashcards.events.CardSetSelectedEvent;
import com.vallavio.android.flashcards.events.CardSetUnselectedEvent;
import com.vallavio.android.flashcards.events.NoInternetEvent;
import com.vallavio.android.flashcards.events.RequestMobileDataLoadingEvent;
import com.vallavio.android.flashcards.model.CardSet;
import com.squareup.otto.Subscribe;

import java.util.List;

public class SetsActivity extends AbstractSetsActivity {
    @Override
    protected void onPause() {
        super.onPause();
        FlashCardsApplication.getInstance().getBus().unregister(this);
        isBusRegistered = false;
    }

    @Override
    int getFreeCardsCount() {
        // Every set counts as free on this screen.
        return Integer.MAX_VALUE;
    }

    @Override
    @Subscribe
    public void onCardSetClicked(CardSetClickedEvent event) {
        // The position is the absolute set number built by the page, used directly as an index
        // into the full list.
        int position = event.getPosition();
        AssetsLoadingManager assetsLoadingManager = FlashCardsApplication.getInstance().getAssetsLoadingManager();
        List<CardSet> cardSets = getCardSets();
        if(cardSets != null) {
            // Nothing happens while the first card's image asset is still loading.
            if (assetsLoadingManager.isImageAssetReady(cardSets.get(position).getCards().get(0).getImage())) {
                showCards(position, false);
            }
        }
    }

    /**
     * A set picked on a game sets screen joins the game's sets, unless it stays unselected
     * (locked or not loaded yet).
     */
    @Subscribe
    public void onCardSetSelected(CardSetSelectedEvent event) {
        Integer position = event.getPosition();
        // Not-ready and locked sets post this event with their flag unset, so both checks keep
        // them out; the contains check stops a repeated event from adding a set twice.
        if (event.isCardSetReady() && getCardSets().get(position).isCardSelected() && !selectedGameSets.contains(position)) {
            selectedGameSets.add(position);
        }
        startButton.setEnabled(!selectedGameSets.isEmpty());
    }

    @Subscribe
    public void onCardSetUnselected(CardSetUnselectedEvent event) {
        // Integer.valueOf makes this remove the matching value rather than the element at that
        // index; an absent value leaves the list unchanged.
        selectedGameSets.remove(Integer.valueOf(event.getPosition()));
        startButton.setEnabled(!selectedGameSets.isEmpty());
    }

    @Subscribe
    public void onAssetLoadProgress(AssetDownloadProgressEvent event) {
        // Shows the download progress in the title through a formatted string resource.
        setsTitleView.setText(getString(R.string.assets_content_loading, event.getProgress()));
    }

    @Subscribe
    public void onAssetLoadFinished(AssetDownloadCompletedEvent event) {
        // Restores the screen title once downloads end.
        setsTitleView.setText(title);
    }

    @Subscribe
    public void onAssetNoInternet(NoInternetEvent event) {
        setsTitleView.setText(R.string.assets_wait_for_wifi);
    }

    @Subscribe
    public void onAssetTransferring(AssetDownloadTransferEvent event) {
        setsTitleView.setText(R.string.assets_transferring);
    }

    @Subscribe
    public void onAssetRequestMobileData(RequestMobileDataLoadingEvent requestMobileDataLoadingEvent) {
        requestLoadAssetsByMobileData();
    }
}
