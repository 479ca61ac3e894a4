package com.vallavio.android.flashcards;

/**
 * Follows the moves between the app's screens, so that the background music goes on from one
 * screen to the next and stops when the app itself goes to the background.
 */
public class NavigationPresenter {

    /** Navigation targets given to MusicAbstractActivity.navigationStart. */
    public static final int TO_MENU = 1;
    public static final int TO_GAME = 2;
    public static final int BACK_TO_MENU = 3;

    private final AbstractFlashCardsApplication app;
    private boolean isNavigating = false;
    private boolean isInGame = false;

    public NavigationPresenter(AbstractFlashCardsApplication app) {
        this.app = app;
    }

    public void navigationStart(int target) {
        isNavigating = true;
        isInGame = target == TO_GAME;
    }

    /**
     * A screen came to the front: the music plays in the menus, and in the games too unless it
     * is set to play in the menus only.
     */
    public void onScreenResumed() {
        isNavigating = false;
        if (!isInGame || !app.isMusicInMenuOnly()) {
            app.playBackgroundMusic();
        } else {
            app.stopBackgroundMusic();
        }
    }

    /**
     * A screen left the front without a navigation to another screen of the app.
     */
    public void onScreenPaused() {
        if (!isNavigating) {
            app.stopBackgroundMusic();
        }
    }
}
