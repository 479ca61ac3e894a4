package com.vallavio.android.flashcards;

/**
 * The application class named in the manifest.
 */
public class FlashCardsApplication extends AbstractFlashCardsApplication {

    public static FlashCardsApplication getInstance() {
        return (FlashCardsApplication) sSingleton;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Each start of the app is a new session; the in-app review waits for a long enough one.
        SharedPreferencesManager.getInstance().startSession();
    }

    /**
     * An ad module (banner or interstitial of a screen) shows only when remote config turns its
     * key on; without a remote value it stays off.
     */
    public boolean isRemoteConfigAdModuleShow(String adModuleKey) {
        return remoteConfigGetParam(adModuleKey, false);
    }
}
