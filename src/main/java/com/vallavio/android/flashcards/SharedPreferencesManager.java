/*
 * Keeps the app's persistent flags and lists in one private SharedPreferences file and hands them
 * out through a single instance created when the class loads. The stored values are the
 * starred-card JSON, purchase data, install and permission markers, and the review-prompt timing.
 * Every write goes through apply(), so it is queued asynchronously and not committed
 * synchronously. The review prompt needs calls in order: saveFirstPurchaseTime records a timestamp
 * once, startSession stamps each session and bumps a run counter, and isTimeToReviewApp checks
 * both timestamps.
 */
package com.vallavio.android.flashcards;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesManager {

    /**
     * Built eagerly in the static initializer, which calls FlashCardsApplication.getInstance(), so
     * the application object must exist before this class is first touched.
     */
    private static final SharedPreferencesManager ourInstance = new SharedPreferencesManager();
    private final SharedPreferences preferences;
    private static final String PERMISSIONS_FIRST_TIME_KEY = "is_app_launched_first_time";

    // shared preferences
    private static final String SHARED_PREFERENCES = "SHARED_PREFERENCES";

    // star list contains the starred cards as JSON
    private static final String STAR_LIST = "STAR_LIST";

    private static final String PURCHASE_LIST = "PURCHASE_LIST";

    // install tracking
    private static final String APP_INSTALLED = "APP_INSTALLED";

    // purchase related
    private static final String FIRST_PURCHASE_TIME = "FIRST_PURCHASE_TIME";

    /**
     * One day in milliseconds: 24*60*60*1000 = 86,400,000, which still fits in int arithmetic
     * before widening to long.
     */
    private static final long TIME_AFTER_PURCHASE = 24 * 60 * 60 * 1000;

    /**
     * Three minutes in milliseconds: 3*60*1000 = 180,000.
     */
    private static final long SESSION_TIME_TO_REVIEW = 3 * 60 * 1000;

    private static final String CURRENT_SESSION_TIME = "CURRENT_SESSION_TIME";

    private static final String IS_APP_REVIEWED = "IS_APP_REVIEWED";

    private static final String RUNS_COUNT = "RUNS_COUNT";


    public static SharedPreferencesManager getInstance() {
        return ourInstance;
    }

    private SharedPreferencesManager() {
        preferences = FlashCardsApplication.getInstance().getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }

    public String getStarList() {
        return preferences.getString(STAR_LIST, null);
    }

    public void setStarList(String list) {
        preferences.edit().putString(STAR_LIST, list).apply();
    }

    public String getPurchaseList() {
        return preferences.getString(PURCHASE_LIST, null);
    }

    public void setPurchaseList(String list) {
        preferences.edit().putString(PURCHASE_LIST, list).apply();
    }

    public boolean getOldPurchaseOwned() {
        return preferences.getBoolean("IN_APP_PURCHASE", false);
    }

    /**
     * The SKU string itself is the key, in the same file as the fixed keys above, and remove(key)
     * can delete any of these entries.
     */
    public void saveProductDetails(String sku, String jsonDetails) {
        preferences.edit().putString(sku, jsonDetails).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    public String getJsonProductDetails(String sku) {
        return preferences.getString(sku, null);
    }

    public void trackInstall() {
        preferences.edit().putBoolean(APP_INSTALLED, true).apply();
    }

    public boolean isAppInstallTracked() {
        return preferences.getBoolean(APP_INSTALLED, false);
    }

    public boolean getAppLaunchedFirstTimeForPermission() {
        // Defaults to true, so this reports a first launch until
        // setApplicationLaunchedFirstTimeForPermission stores false.
        return preferences.getBoolean(PERMISSIONS_FIRST_TIME_KEY, true);
    }

    public void setApplicationLaunchedFirstTimeForPermission() {
        preferences.edit().putBoolean(PERMISSIONS_FIRST_TIME_KEY, false).apply();
    }

    public void saveFirstPurchaseTime() {
        // Only the first call stores a time; later purchases keep the original timestamp, so the
        // 24-hour window counts from the earliest one.
        if (!preferences.contains(FIRST_PURCHASE_TIME)) {
            preferences.edit().putLong(FIRST_PURCHASE_TIME, System.currentTimeMillis()).apply();
        }
    }

    public boolean is24hAfterPurchase() {
        long firstPurchaseTime = preferences.getLong(FIRST_PURCHASE_TIME, 0);
        // A stored 0 or an absent key means no purchase. For a purchase at time T this becomes
        // true once now exceeds T + 86,400,000.
        return firstPurchaseTime != 0 && (System.currentTimeMillis() - firstPurchaseTime) > TIME_AFTER_PURCHASE;
    }

    /**
     * Every new session clears the reviewed flag and counts one more run of the app.
     */
    public void startSession() {
        preferences.edit().putLong(CURRENT_SESSION_TIME, System.currentTimeMillis()).apply();
        preferences.edit().putBoolean(IS_APP_REVIEWED, false).apply();
        // Read-then-write increment, for example a stored 4 becomes 5; a missing count starts from
        // 0, so the first session stores 1.
        preferences.edit().putInt(RUNS_COUNT, preferences.getInt(RUNS_COUNT, 0) + 1).apply();
    }

    public boolean isTimeToReviewApp() {
        long sessionStartTime = preferences.getLong(CURRENT_SESSION_TIME, 0);
        // Needs both a purchase more than a day old and a current session older than three
        // minutes; the reviewed flag is not consulted here.
        return is24hAfterPurchase() && sessionStartTime != 0 && (System.currentTimeMillis() - sessionStartTime) > SESSION_TIME_TO_REVIEW;
    }

    public void setAppReviewed() {
        preferences.edit().putBoolean(IS_APP_REVIEWED, true).apply();
    }

    public boolean isAppReviewed() {
        return preferences.getBoolean(IS_APP_REVIEWED, false);
    }

    // true once the app has been run at least ten times
    public boolean isAppRunsTenTimes() {
        return preferences.getInt(RUNS_COUNT, 0) >= 10;
    }
}
