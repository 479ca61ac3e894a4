package com.vallavio.android.flashcards;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.vallavio.android.flashcards.listeners.OnChildFragmentReady;
import com.vallavio.android.flashcards.main_menu.MainMenuActivity;
import com.vallavio.android.flashcards.model.Card;
import com.vallavio.android.flashcards.model.CardSet;
import com.vallavio.android.flashcards.util.ads.AdUtilsKt;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import kotlin.Unit;

/**
 * Screen of a game played on the cards of the sets chosen on its sets screen: shows the game's
 * page, its banner, and its interstitial on the way back to the menu.
 */
public abstract class GameAbstractActivity extends MusicAbstractActivity implements OnChildFragmentReady {

    /** The cards of the chosen sets, each once. */
    protected final List<Card> cards = new ArrayList<>();
    private InterstitialAd interstitialAd;

    /** The game's card sets, which the chosen indexes refer to. */
    protected abstract List<CardSet> getGameSets();

    protected abstract Fragment createPage();

    /** The game's name in the ad module keys, e.g. "PUZZLE" for AD_BANNER_PUZZLE. */
    protected abstract String getAdModule();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_find_cards);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        List<CardSet> gameSets = getGameSets();
        ArrayList<Integer> selectedGameSets = getIntent().getIntegerArrayListExtra("selected_game_sets");
        LinkedHashSet<Card> distinctCards = new LinkedHashSet<>();
        if (selectedGameSets != null) {
            for (int i : selectedGameSets) {
                distinctCards.addAll(gameSets.get(i).getCards());
            }
        }
        cards.addAll(distinctCards);

        // A recreated screen gets its page back from the fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content, createPage(), "fp_game")
                    .commit();
        }
        AdUtilsKt.loadGameInterstitial(this, "AD_INTERSTITIAL_" + getAdModule(), getAdModule(), ad -> {
            interstitialAd = ad;
            return Unit.INSTANCE;
        });
    }

    @Override
    public void onChildFragmentReady() {
        AdUtilsKt.showGameBanner(this, findViewById(R.id.adLayout), "AD_BANNER_" + getAdModule(), getAdModule());
    }

    @Override
    public void onBackPressed() {
        // With a loaded interstitial, the return to the menu waits until it is closed.
        if (interstitialAd != null) {
            InterstitialAd ad = interstitialAd;
            interstitialAd = null;
            AdUtilsKt.showGameInterstitial(this, ad, getAdModule(), () -> {
                completeReturn();
                return Unit.INSTANCE;
            });
        } else {
            completeReturn();
        }
    }

    private void completeReturn() {
        navigationStart(NavigationPresenter.BACK_TO_MENU);
        Intent intent = new Intent(this, MainMenuActivity.class);
        intent.putExtra(MainMenuActivity.IS_RETURN, true);
        startActivity(intent);
        finish();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemUI();
        }
    }
}
