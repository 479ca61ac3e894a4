/*
 * Application subclass that holds app-wide state: a static instance set in onCreate, an Otto event
 * bus built in the constructor, game settings cached from the default SharedPreferences, parsed
 * card set lists, a bitmap LRU cache and Firebase Remote Config lookups. onCreate sets up logging,
 * asset loading, analytics and remote config, then loads the settings through updateGameSettings.
 * The heavy data (expansion file manager, card sets, memory cache, navigation presenter and media
 * manager) is built by initData, which getMediaManager and getExpansionFileInfoManager call when
 * their field is null. The cache, music and selected-card methods read fields that initData
 * creates. Each store method writes through one shared editor, commits, and then updates the
 * matching cached field so its getter agrees without a reload.
 */
package com.vallavio.android.flashcards;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.collection.LruCache;
import androidx.multidex.MultiDexApplication;

import com.glidebitmappool.GlideBitmapPool;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.vallavio.android.flashcards.datasource.CardSetModel;
import com.vallavio.android.flashcards.datasource.PlistParser;
import com.vallavio.android.flashcards.model.AbstractExpansionFileInfoManager;
import com.vallavio.android.flashcards.model.CardSet;
import com.vallavio.android.flashcards.model.ExpansionFileInfoManager;
import com.vallavio.android.flashcards.model.WordQuestion;
import com.vallavio.android.flashcards.puzzle.PuzzleGrid;
import com.vallavio.android.flashcards.services.NetworkManager;
import com.vallavio.android.flashcards.util.AnalyticsUtil;
import com.vallavio.android.flashcards.util.CrashlyticsReportingTree;
import com.vallavio.android.flashcards.util.ListUtilsKt;
import com.vallavio.android.flashcards.util.TextViewUtils;
import com.vallavio.android.flashcards.util.TutorialUtils;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Getter;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Application class
 */
public abstract class AbstractFlashCardsApplication extends MultiDexApplication {

    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    public static int GENERAL_TRACKER;

    private static CardSetsAbstractActivity mCardSetsActivity;
    /**
     * Package-visible static reference assigned in onCreate, so it stays null until the platform
     * has created the application.
     */
    static AbstractFlashCardsApplication sSingleton;
    private PuzzleGrid mPuzzleGrid;
    private boolean mShowPuzzleHelp;
    public FirebaseRemoteConfig mFirebaseRemoteConfig;
    @Getter private NavigationPresenter navigationPresenter;

    /**
     * Rx subject typed on Irrelevant, a one-constant enum, so the items it emits carry no data
     * beyond the event itself.
     */
    PublishSubject<Irrelevant> subject = PublishSubject.create();
    private MediaManager mediaManager;
    private boolean mIsBound;
    private boolean lockSound;
    @Getter private Bus bus;
    @Getter private AssetsLoadingManager assetsLoadingManager;
    public boolean mFirebaseRemoteConfigFetched = false;

    private ExpansionFileInfoManager expansionFileInfoManager;
    /**
     * The boxed settings fields are filled by updateGameSettings, which onCreate calls; the
     * primitive getters unbox them, so they must not be read before that call.
     */
    private Integer mCaptionColorId;
    private String mCaptionFont;
    private Integer mCaptionSize;
    private ArrayList<CardSetModel> mCardSets;
    private ArrayList<CardSetModel> mCardSetsAds;
    private ArrayList<CardSetModel> mCardSetsSecond;
    private ArrayList<CardSet> mFindCardGameSets;
    private ArrayList<CardSetModel> mFindCardSets;
    private ArrayList<CardSetModel> mFindWordSets;
    private ArrayList<CardSet> mFirstCardSets;
    private Handler mHandler;
    private Boolean mIsAddSounds;
    private Boolean mIsAllCaps;
    private Boolean mIsFPAutoTransition;
    private Boolean mIsShuffleCards;
    private Boolean mIsSigning;
    private Boolean mIsSyllable;
    private Boolean mIsVowelsLighted;
    /**
     * Keyed bitmap cache whose capacity and entry sizes are both counted in kilobytes; it is
     * created in initExpansionFileData.
     */
    private LruCache<String, Bitmap> mMemoryCache;
    SharedPreferences mPreferences;
    SharedPreferences.Editor mPreferencesEditor;
    private ArrayList<CardSetModel> mPuzzleSets;
    private ArrayList<CardSet> mSecondCardSets;
    private int mSlideShowChangeTime;

    /**
     * The bus is built in the constructor so it exists before onCreate; ThreadEnforcer.ANY lets
     * registration and posting happen on any thread.
     */
    public AbstractFlashCardsApplication() {
        bus = new Bus(ThreadEnforcer.ANY);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sSingleton = this;
        Timber.plant(new CrashlyticsReportingTree());
        initAssetsLoadingManager();
        // Initialize analytics for this singleton
        AnalyticsUtil.init(getApplicationContext());
        initFireBaseRemoteConfigSettings();

        mPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        mPreferencesEditor = mPreferences.edit();
        // An empty preference map means nothing has been stored yet, as on a first launch or after
        // app data is cleared, so the tutorial is switched on.
        if (mPreferences.getAll().size() == 0) {
            TutorialUtils.setTutorialVisible(getApplicationContext(), true);
        }

        // Must follow the assignment of mPreferences, because updateGameSettings reads from it.
        updateGameSettings();
        NetworkManager.INSTANCE.registerNetworkListener(this);
    }

    private void initAssetsLoadingManager() {
        assetsLoadingManager = new AssetsLoadingManager(this, bus);
        // Queues the one named pack that the assets loading manager fetches.
        assetsLoadingManager.addPackToFetch("en_mini_animal_FreeContentOnDemand");
    }

    /**
     * When the field is null this runs the whole of initData, which also rebuilds the expansion
     * data, memory cache, card sets and navigation presenter.
     */
    public MediaManager getMediaManager() {
        if (mediaManager == null) {
            initData();
        }
        return mediaManager;
    }

    public void clearCache() {
        // mMemoryCache is created by initExpansionFileData, so this needs initData to have run.
        mMemoryCache.evictAll();
    }

    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // Skips empty keys, null bitmaps and keys already cached, so an existing entry is never
        // replaced; any exception from put is logged and swallowed.
        if (!TextUtils.isEmpty(key) && bitmap != null && getBitmapFromMemCache(key) == null) {
            try {
                mMemoryCache.put(key, bitmap);
            } catch (Exception e) {
                Log.e(AbstractFlashCardsApplication.class.getSimpleName(), "Add to cache issue.", e);
            }
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    /**
     * Same lazy pattern as getMediaManager: a null field triggers the full initData.
     */
    public ExpansionFileInfoManager getExpansionFileInfoManager() {
        if (expansionFileInfoManager == null) {
            initData();
        }
        return expansionFileInfoManager;
    }

    public void updateGameSettings() {
        mIsFPAutoTransition = mPreferences.getBoolean("FP_AUTO_TRANSITION", true);
        // This value is stored as a string (storeSlideShowChangeTime writes String.valueOf), so it
        // is parsed here; the default "5000" gives 5000, and a non-numeric stored value would
        // throw NumberFormatException.
        mSlideShowChangeTime = Integer.parseInt(mPreferences.getString("SLIDE_SHOW_CHANGE_TIME", "5000"));
        mIsSigning = mPreferences.getBoolean("SIGNING", true);
        mIsShuffleCards = mPreferences.getBoolean("SHUFFLE_CARDS", false);
        // VOWEL_LIGHTS and SYLLABLE are forced to false and saved on every call, so values saved
        // by storeVowelsLighting or storeSyllable last only until updateGameSettings runs again.
        mPreferences.edit().putBoolean("VOWEL_LIGHTS", false).apply();
        mIsVowelsLighted = false;
        mIsAllCaps = mPreferences.getBoolean("ALL_CAPS", false);
        mPreferences.edit().putBoolean("SYLLABLE", false).apply();
        mIsSyllable = false;
        mIsAddSounds = mPreferences.getBoolean("ADD_SOUNDS", true);
        // The stored int is a PuzzleGrid ordinal written by setPuzzleGrid; the default 0 picks the
        // first constant, and an out-of-range value throws ArrayIndexOutOfBoundsException.
        mPuzzleGrid = PuzzleGrid.values()[mPreferences.getInt("PUZZLE_GRID", 0)];
        mShowPuzzleHelp = mPreferences.getBoolean("PUZZLE_HELP", true);
        // The default size comes from TextViewUtils at load time, and the default font from a
        // string resource.
        mCaptionSize = mPreferences.getInt("CAPTION_SIZE", TextViewUtils.getDefaultTextSize(getApplicationContext()));
        mCaptionFont = mPreferences.getString("CAPTION_FONT", getString(R.string.font_sans_serif));
        mCaptionColorId = mPreferences.getInt("CAPTION_COLOR_ID", 0);
    }

    /**
     * Read fresh from the default preferences on each call instead of from a cached field, so any
     * write shows up at once.
     */
    public boolean isBackgroundMusicEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("ADD_BACKGROUND_MUSIC", true);
    }

    /**
     * Not cached; the default is WordQuestion.TOTAL_ITEMS when nothing was stored.
     */
    public int getWordGameAnswersCount() {
        return mPreferences.getInt("WORD_GAME_ANSWERS_COUNT", WordQuestion.TOTAL_ITEMS);
    }

    public boolean isSigningEnabled() {
        return mIsSigning;
    }

    public boolean isShuffleCardsEnabled() {
        return mIsShuffleCards;
    }

    public boolean isVowelsLightedEnabled() {
        return mIsVowelsLighted;
    }

    public boolean isAllCapsEnabled() {
        return mIsAllCaps;
    }

    public boolean isSyllableEnabled() {
        return mIsSyllable;
    }

    public Integer getCaptionSize() {
        return mCaptionSize;
    }

    public String getCaptionFont() {
        return mCaptionFont;
    }

    public Integer getCaptionColorId() {
        return mCaptionColorId;
    }

    public boolean isAddSoundsEnabled() {
        return mIsAddSounds;
    }

    public boolean isFPAutoTransitionEnabled() {
        return mIsFPAutoTransition;
    }

    public int getSlideShowChangeTime() {
        return mSlideShowChangeTime;
    }

    public PuzzleGrid getPuzzleGrid() {
        return mPuzzleGrid;
    }

    public boolean showPuzzleHelp() {
        return mShowPuzzleHelp;
    }

    /**
     * Each store method follows the same order: put through the shared editor, commit
     * synchronously, then set the cached field that the getter returns.
     */
    public void storeSigning(boolean pIsSigning) {
        mPreferencesEditor.putBoolean("SIGNING", pIsSigning);
        mPreferencesEditor.commit();
        mIsSigning = pIsSigning;
    }

    public void storeShuffleCards(boolean pIsShuffleCards) {
        mPreferencesEditor.putBoolean("SHUFFLE_CARDS", pIsShuffleCards);
        mPreferencesEditor.commit();
        mIsShuffleCards = pIsShuffleCards;
    }

    public void storeVowelsLighting(boolean pIsVowelLight) {
        mPreferencesEditor.putBoolean("VOWEL_LIGHTS", pIsVowelLight);
        mPreferencesEditor.commit();
        mIsVowelsLighted = pIsVowelLight;
    }

    public void storeAllCaps(boolean pIsAllCaps) {
        mPreferencesEditor.putBoolean("ALL_CAPS", pIsAllCaps);
        mPreferencesEditor.commit();
        mIsAllCaps = pIsAllCaps;
    }

    public void storeSyllable(boolean pIsSyllable) {
        mPreferencesEditor.putBoolean("SYLLABLE", pIsSyllable);
        mPreferencesEditor.commit();
        mIsSyllable = pIsSyllable;
    }

    public void storeAddSounds(boolean pIsAddSounds) {
        mPreferencesEditor.putBoolean("ADD_SOUNDS", pIsAddSounds);
        mPreferencesEditor.commit();
        mIsAddSounds = pIsAddSounds;
    }

    public void storeFPAutoTransition(boolean pIsFPAutoTransition) {
        mPreferencesEditor.putBoolean("FP_AUTO_TRANSITION", pIsFPAutoTransition);
        mPreferencesEditor.commit();
        mIsFPAutoTransition = pIsFPAutoTransition;
    }

    public void storeSlideShowChangeTime(int pSlideShowChangeTime) {
        mPreferencesEditor.putString("SLIDE_SHOW_CHANGE_TIME", String.valueOf(pSlideShowChangeTime));
        mPreferencesEditor.commit();
        mSlideShowChangeTime = pSlideShowChangeTime;
    }

    /**
     * There is no cached field for this value; getWordGameAnswersCount reads the preference
     * directly.
     */
    public void storeWordGameAnswersCount(int pAnswersCount) {
        mPreferencesEditor.putInt("WORD_GAME_ANSWERS_COUNT", pAnswersCount);
        mPreferencesEditor.commit();
    }

    /**
     * Writes one boolean key per card, built from its image, so a card whose image is "cat" is
     * saved under "FP_CARD_STATE_cat". It uses the expansionFileInfoManager field directly rather
     * than the lazy getter, so initData must have run.
     */
    public void storeSelectedCards() {
        for (CardSet set : expansionFileInfoManager.getFindCardGameSets()) {
            mPreferencesEditor.putBoolean("FP_CARD_STATE_" + set.getImage(), set.isCardSelected());
        }
        mPreferencesEditor.commit();
    }

    /**
     * The four slideshow, find-card, find-word and puzzle pairs share storeSelectedSets and
     * getSelectedSets and differ only in the preference key.
     */
    public void storeSlideshowSelectedSets(List<Integer> pSetIds) {
        storeSelectedSets("SLIDE_SHOW_SELECTED_SETS", pSetIds);
    }

    public List<Integer> getSlideshowSelectedSets() {
        return getSelectedSets("SLIDE_SHOW_SELECTED_SETS");
    }

    public void storeFindCardSelectedSets(List<Integer> pSetIds) {
        storeSelectedSets("FIND_CARD_SELECTED_SETS", pSetIds);
    }

    public List<Integer> getFindCardSelectedSets() {
        return getSelectedSets("FIND_CARD_SELECTED_SETS");
    }

    public void storeFindWordSelectedSets(List<Integer> pSetIds) {
        storeSelectedSets("FIND_WORD_SELECTED_SETS", pSetIds);
    }

    public List<Integer> getFindWordSelectedSets() {
        return getSelectedSets("FIND_WORD_SELECTED_SETS");
    }

    public void storePuzzlesSelectedSets(List<Integer> pSetIds) {
        storeSelectedSets("PUZZLES_SELECTED_SETS", pSetIds);
    }

    public List<Integer> getPuzzlesSelectedSets() {
        return getSelectedSets("PUZZLES_SELECTED_SETS");
    }

    private void storeSelectedSets(String pKey, List<Integer> pIds) {
        // A null or empty list removes the key, so the matching getter then returns null rather
        // than an empty list.
        if (pIds == null || pIds.isEmpty()) {
            mPreferencesEditor.remove(pKey);
        } else {
            // The ids are joined into one string by ListUtilsKt.joinToString and parsed back by
            // stringToListOfInt in getSelectedSets.
            mPreferencesEditor.putString(pKey, ListUtilsKt.joinToString(pIds));
        }
        mPreferencesEditor.commit();
    }

    /**
     * Returns null when the key is absent, so callers must handle null as "nothing selected".
     */
    public List<Integer> getSelectedSets(String pKey) {
        List<Integer> result = null;
        String value = PreferenceManager.getDefaultSharedPreferences(this).getString(pKey, null);
        if (value != null) {
            result = ListUtilsKt.stringToListOfInt(value);
        }
        return result;
    }

    /**
     * The Boolean is unboxed by putBoolean, so passing null throws NullPointerException.
     */
    public void storeFromSubGameStatus(Boolean pFromSubGame) {
        mPreferencesEditor.putBoolean("SUB_GAME_STATUS", pFromSubGame);
        mPreferencesEditor.commit();
    }

    public Boolean getFromSubGameStatus() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("SUB_GAME_STATUS", false);
    }

    public void setPuzzleGrid(PuzzleGrid puzzleGrid) {
        // Only the ordinal is saved, so reordering the PuzzleGrid constants changes what saved
        // values mean.
        mPreferencesEditor.putInt("PUZZLE_GRID", puzzleGrid.ordinal());
        mPreferencesEditor.commit();
        mPuzzleGrid = puzzleGrid;
    }

    public void setShowPuzzleHelp(boolean pShowPuzzleHelp) {
        mPreferencesEditor.putBoolean("PUZZLE_HELP", pShowPuzzleHelp);
        mPreferencesEditor.commit();
        mShowPuzzleHelp = pShowPuzzleHelp;
    }

    /**
     * Synchronized so two threads cannot run the rebuild at the same time. Expansion data comes
     * first because it creates the manager and the memory cache; the presenter and media manager
     * are created last and take this application. Every call replaces all of these objects.
     */
    synchronized public void initData() {
        initExpansionFileData();
        initCardSets();
        initFindCardCardSets();
        initFindWordCardSets();
        initPuzzleSets();
        navigationPresenter = new NavigationPresenter(this);
        mediaManager = new MediaManager(this);
    }

    public void initExpansionFileData() {
        // The pool size is 7 * 1024 * 1024 = 7340032 bytes.
        GlideBitmapPool.initialize(7 * 1024 * 1024);
        expansionFileInfoManager = new ExpansionFileInfoManager(getApplicationContext());
        // Capacity is a quarter of the maximum heap in kilobytes: a 256 MB heap is 268435456
        // bytes, which is 262144 KB, divided by 4 gives 65536 KB.
        final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024) / 4;
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Entry size in kilobytes to match the capacity unit: a 1000 by 1000 ARGB_8888
                // bitmap has 4000 row bytes, so 4000 * 1000 / 1024 = 3906. Integer division counts
                // bitmaps under 1 KB as 0.
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };
    }

    public void initCardSets() {
        // The old models are disposed and their lists cleared before new ones are parsed, and a
        // collection is requested so their memory can be reclaimed first.
        disposeCards(mCardSets);
        disposeCards(mCardSetsSecond);
        disposeCards(mCardSetsAds);
        System.gc();
        PlistParser plistParser = new PlistParser();
        // parsePlist returns an array; it is copied into an ArrayList because disposeCards later
        // calls clear, which a fixed-size Arrays.asList view does not support.
        mCardSets = new ArrayList<>(Arrays.asList(plistParser.parsePlist(getApplicationContext(), AbstractExpansionFileInfoManager.FIRST_CARD_SETS)));

        mCardSetsSecond = new ArrayList<>(Arrays.asList(plistParser.parsePlist(getApplicationContext(), AbstractExpansionFileInfoManager.SECOND_CARD_SETS)));

        mCardSetsAds = new ArrayList<>(Arrays.asList(plistParser.parsePlist(getApplicationContext(), AbstractExpansionFileInfoManager.AD_CARD_SETS)));
    }

    public void initFindCardCardSets() {
        disposeCards(mFindCardSets);
        System.gc();
        PlistParser plistParser = new PlistParser();
        mFindCardSets = new ArrayList<>(Arrays.asList(plistParser.parsePlist(getApplicationContext(), AbstractExpansionFileInfoManager.GAME_FIRST_CARD_SETS)));
    }

    public void initFindWordCardSets() {
        disposeCards(mFindWordSets);
        System.gc();
        PlistParser plistParser = new PlistParser();
        mFindWordSets = new ArrayList<>(Arrays.asList(plistParser.parsePlist(getApplicationContext(), AbstractExpansionFileInfoManager.GAME_FIND_WORDS_SETS)));
    }

    public void initPuzzleSets() {
        disposeCards(mPuzzleSets);
        System.gc();
        PlistParser plistParser = new PlistParser();
        mPuzzleSets = new ArrayList<>(Arrays.asList(plistParser.parsePlist(getApplicationContext(), AbstractExpansionFileInfoManager.PUZZLE_SETS)));
    }

    /**
     * A null field triggers initCardSets, which reparses all three lists; getCardSetsSecond and
     * getCardSetsAds do the same.
     */
    public ArrayList<CardSetModel> getCardSets() {
        if (mCardSets == null) {
            initCardSets();
        }
        return mCardSets;
    }

    public ArrayList<CardSetModel> getCardSetsSecond() {
        if (mCardSetsSecond == null) {
            initCardSets();
        }
        return mCardSetsSecond;
    }

    public ArrayList<CardSetModel> getCardSetsAds() {
        if (mCardSetsAds == null) {
            initCardSets();
        }
        return mCardSetsAds;
    }

    public ArrayList<CardSetModel> getFindCardSets() {
        if (mFindCardSets == null) {
            initFindCardCardSets();
        }
        return mFindCardSets;
    }

    /**
     * Index 2 selects the second sets and 3 the ad sets; any other value, including 0 and 1,
     * returns the first sets.
     */
    public ArrayList<CardSetModel> getCardSetsByIndex(int pInd) {
        switch (pInd) {
            case 2:
                return getCardSetsSecond();
            case 3:
                return getCardSetsAds();
            default:
                return getCardSets();
        }
    }

    /**
     * Disposes each model and then empties the list in place, so any other holder of the same list
     * object sees it empty; null is ignored.
     */
    public void disposeCards(ArrayList<CardSetModel> pCardSets) {
        if (pCardSets != null) {
            for (CardSetModel model : pCardSets) {
                model.dispose();
            }
            pCardSets.clear();
        }
    }

    /**
     * Read fresh on every call and true when never stored; isAlternativeSoundCorrectEnabled works
     * the same way.
     */
    public boolean isMusicInMenuOnly() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ONLY_MENU_MUSIC", true);
    }

    public boolean isAlternativeSoundCorrectEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ALTERNATIVE_SOUND_CORRECT", true);
    }

    /**
     * These volume and music methods use the mediaManager field directly, not getMediaManager, so
     * they depend on initData having run.
     */
    public void increaseBackgroundVolume() {
        mediaManager.getBackgroundMediaManager().increaseVolume();
    }

    public void reduceBackgroundVolume() {
        mediaManager.getBackgroundMediaManager().reduceVolume();
    }

    public void playBackgroundMusic() {
        Log.i("L", "playBackgroundMusic: " + isBackgroundMusicEnabled());
        // When music is enabled, the first call creates and starts the player and later calls
        // resume it; when disabled nothing happens.
        if (isBackgroundMusicEnabled()) {
            if (!mediaManager.getBackgroundMediaManager().isInitialized()) {
                mediaManager.getBackgroundMediaManager().initAndStartBackgroundPlayer();
            } else {
                mediaManager.getBackgroundMediaManager().playBackground();
            }
        }
    }

    public void stopBackgroundMusic() {
        mediaManager.getBackgroundMediaManager().stopBackground();
    }

    private boolean isMusicPlayNow = false;

    /**
     * The lock flag lives only in memory, is never saved, and is false again in a new process.
     */
    public boolean shouldLockSound() {
        return lockSound;
    }

    public void setLockSound(boolean lockSound) {
        this.lockSound = lockSound;
    }

    // Firebase Remote Config
    public void initFireBaseRemoteConfigSettings() {
        try {

            // FirebaseApp is initialized only when none exists for this context, so a second
            // default app is never created.
            if (FirebaseApp.getApps(this).isEmpty()) {
                FirebaseApp.initializeApp(this);
            }

            mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(43200) //12 hours
                    .build();
            // The settings are applied asynchronously and the returned task is not awaited here.
            mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        } catch (NullPointerException e) {
            e.printStackTrace();
            Log.e("Flash Cards", "RemoteConfig NullPointerException");
            AnalyticsUtil.getInstance().logRemoteConfig("Initial NullPointerException");
        }

    }

    /**
     * Each of these flags wraps remoteConfigGetParam with one key and the local default returned
     * when the remote value is not exactly "true" or "false".
     */
    public boolean isRemoteSettingsShowAdsAlert() {
        return remoteConfigGetParam("show_google_play_alert_when_open_ads_topics", false);
    }

    public boolean isRemoteSettingsShowParentalGateInAdsAlert() {
        return remoteConfigGetParam("show_parental_gate_in_ads_alert_when_open_url", true);
    }

    public boolean isRemoteSettingsShowParentalGateInSpecialOfferAlert() {
        return remoteConfigGetParam("show_parental_gate_in_special_offer_alert", true);
    }

    public boolean isRemoteSettingsShowSpecialOfferInMainMenu() {
        return remoteConfigGetParam("show_special_offer_in_main_menu", false);
    }

    public boolean isRemoteConfigBlueColorThemeSpecialOffer() {
        return remoteConfigGetParam("blue_color_special_offer_theme_style", false);
    }

    @SuppressWarnings("unused")
    public String remoteConfigGetString(int local_str_const) {

        // Resolved outside the try, so an invalid resource id throws Resources.NotFoundException
        // to the caller instead of falling back.
        String local_string = this.getResources().getString(local_str_const);
        try {
            String remote_parameter = this.getResources().getResourceEntryName(local_str_const);
            String remote_string = mFirebaseRemoteConfig.getString(remote_parameter);
            if (remote_string.isEmpty() || remote_string.equals("default_value")) {
                Log.w("Flash Cards", "RemoteConfig parameter is empty or default_value: " + remote_parameter + " default: " + local_string);
                AnalyticsUtil.getInstance().logRemoteConfig(remote_parameter);
                return local_string;
            } else {
                Log.d("Flash Cards", "RemoteConfig parameter: " + remote_parameter + " = " + remote_string);
                // Literal backslash-n pairs in the remote text become newlines, so "a\nb" typed in
                // the console yields two lines.
                return remote_string.replace("\\n", "\n");
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            Log.e("Flash Cards", "RemoteConfig NullPointerException");
            AnalyticsUtil.getInstance().logRemoteConfig("RemoteConfig GetString NullPointerException");
        }
        Log.w("Flash Cards", "RemoteConfig parameter with error. Default: " + local_string);
        return local_string;
    }

    @SuppressWarnings("unused")
    public Boolean remoteConfigGetJson(String remote_parameter, String jsonParameter, Boolean local_const) {

        try {
            String remote_json = mFirebaseRemoteConfig.getString(remote_parameter);
            if (remote_json.isEmpty() || remote_json.equals("default_value")) {
                Log.w("Flash Cards", "RemoteConfig Json key: " + remote_parameter + " is empty or default_value Default: " + jsonParameter + ": " + local_const);
            } else {

                try {
                    JSONObject j = new JSONObject(remote_json);
                    Boolean remote_jsonParameterValue = j.getBoolean(jsonParameter);
                    Log.d("Flash Cards", "RemoteConfig Json " + remote_parameter + " " + jsonParameter + ": " + remote_jsonParameterValue);
                    return remote_jsonParameterValue;
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("Flash Cards", "RemoteConfig JSONException " + remote_parameter + " " + jsonParameter);
                    AnalyticsUtil.getInstance().logRemoteConfig("RemoteConfig JSONException " + remote_parameter);
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            Log.e("Flash Cards", "RemoteConfig  NullPointerException" + remote_parameter + " " + jsonParameter);
            AnalyticsUtil.getInstance().logRemoteConfig("RemoteConfig Json NullPointerException " + remote_parameter);
        }
        return local_const;
    }

    /**
     * Only the exact lowercase strings "true" and "false" are accepted; anything else, such as "",
     * "1" or "TRUE", returns local_const and is reported. The return type is primitive, so a null
     * local_const throws NullPointerException whenever the fallback is used.
     */
    public boolean remoteConfigGetParam(String remote_parameter, Boolean local_const) {

        try {
            String remote_string = mFirebaseRemoteConfig.getString(remote_parameter);
            if (remote_string.equals("true") || remote_string.equals("false")) {
                Log.d("Flash Cards", "RemoteConfig parameter: " + remote_parameter + ": " + remote_string);
                return mFirebaseRemoteConfig.getBoolean(remote_parameter);
            } else {
                Log.w("Flash Cards", "RemoteConfig parameter is empty or not boolean: " + remote_parameter + " default: " + local_const);
                AnalyticsUtil.getInstance().logRemoteConfig(remote_parameter);
                return local_const;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            Log.e("Flash Cards", "RemoteConfig NullPointerException");
            AnalyticsUtil.getInstance().logRemoteConfig("RemoteConfig GetParam NullPointerException " + remote_parameter);
        }
        Log.w("Flash Cards", "RemoteConfig parameter with error: " + remote_parameter + " default: " + local_const);
        return local_const;
    }

    /**
     * One-constant enum used only as the item type of the subject field.
     */
    enum Irrelevant {INSTANCE}
}
