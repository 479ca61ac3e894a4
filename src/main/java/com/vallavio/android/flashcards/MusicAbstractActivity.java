package com.vallavio.android.flashcards;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens: keeps the background music going while the user moves between
 * them.
 */
public abstract class MusicAbstractActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads the app's data and media on the first screen.
        FlashCardsApplication.getInstance().getMediaManager();
    }

    @Override
    protected void onResume() {
        super.onResume();
        FlashCardsApplication.getInstance().getNavigationPresenter().onScreenResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        FlashCardsApplication.getInstance().getNavigationPresenter().onScreenPaused();
    }

    /**
     * Called before this screen starts another screen of the app (see NavigationPresenter).
     */
    public void navigationStart(int target) {
        FlashCardsApplication.getInstance().getNavigationPresenter().navigationStart(target);
    }

    public void hideSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
