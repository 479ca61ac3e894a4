/*
 * Shows a card set full-screen in a ViewPager that spans a large range of virtual pages, plays
 * each card's sounds, can run a timed slideshow, and remembers the last card per set. onCreate
 * picks the set from intent extras: the starred set, one regular set, or a slideshow built from
 * several selected sets. onStart builds the pager, restores the saved card, and either plays that
 * card's sound or shows an alert first; onStop saves the card again. The slideshow is an Rx timer
 * that setNextSlide re-arms after each advance, with a wake lock and keep-screen-on flag from
 * enableSlideShow to disableSlideShow. Page changes post CardOpenedEvent on the application bus,
 * and the activity is registered with that bus from onResume to onPause.
 */
package com.vallavio.android.flashcards.cards;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.vallavio.android.flashcards.DepthPageTransformer;
import com.vallavio.android.flashcards.FlashCardsApplication;
import com.vallavio.android.flashcards.MediaManager;
import com.vallavio.android.flashcards.MusicAbstractActivity;
import com.vallavio.android.flashcards.R;
import com.vallavio.android.flashcards.StarsRepository;
import com.vallavio.android.flashcards.events.CardOpenedEvent;
import com.vallavio.android.flashcards.events.PageScrollStartedEvent;
import com.vallavio.android.flashcards.model.Card;
import com.vallavio.android.flashcards.model.CardSet;
import com.vallavio.android.flashcards.parent_gate.ParentGateDialog;
import com.vallavio.android.flashcards.util.AnalyticsUtil;
import com.vallavio.android.flashcards.util.ListUtilsKt;
import com.vallavio.android.flashcards.util.Utils;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

/**
 * Lifecycle callbacks, pager listener callbacks, the Rx timer (observed on the main thread) and
 * mHandler all run on the main thread and share the fields below without locking. Subclasses
 * supply shouldRepeatCard and showLastScreen.
 */
public abstract class AbstractCardsActivity extends MusicAbstractActivity {

    /**
     * The pager pretends to have this many pages so the user can swipe in either direction for a
     * long time; getRealPosition folds every virtual page back onto a card index.
     */
    private static final int VIRTUAL_PAGE_COUNT = 10000;

    /**
     * Comes from the ACTIVE_CARD_POSITION extra but is used as an index into allCardSetModels to
     * choose the set, not as a card index; -100 selects the starred set.
     * CardsSlidePagerAdapter.getCount also reads it.
     */
    public int position;
    public int allCardSetModelsSize;
    public int cardsSetIndex;
    /**
     * Set type from the "cardsets" extra; 6 marks slideshow mode, which changes set building,
     * position saving and auto-start.
     */
    public int mSetType;

    private List<CardSet> allCardSetModels;
    public CardSet currentCardSet;

    protected CardsSlidePagerAdapter mPagerAdapter;
    private boolean isSlideShowEnabled = false;
    Handler mHandler = new Handler();
    /**
     * Slideshow interval in milliseconds, replaced in onCreate by the application setting; zero or
     * less means no timer is ever scheduled.
     */
    private int slideShowChangeTime = 3000;
    private boolean isAddSoundEnabled;

    protected NonSwipeableViewPager mPager;
    private int currentSoundPosition = -1;

    /**
     * Created in onCreate, acquired in enableSlideShow and released in disableSlideShow.
     */
    PowerManager.WakeLock wakeLock;
    private TimerTask nextCardTask;
    /**
     * The single pending slideshow timer; every path that schedules a new one disposes the old one
     * first so two timers never advance the pager at once.
     */
    private Disposable timerSubscription;
    private boolean isBack = false;
    private boolean isAdditionalSoundPlayingNow = false;
    /**
     * Held only while a card video plays (set by the fragment's video listener); it is called on
     * each page selection and in onDestroy.
     */
    private CardsPageFragment.OnPageChangedListener onPageChangedListener;
    /**
     * Starts from the remote setting and is cleared the first time the alert is shown, so a later
     * onStart of the same instance plays sound instead of alerting again.
     */
    private boolean showAdAlert;

    /**
     * Card index of the page on screen, null until the pager reports one; readers such as getCard
     * and onConfigurationChanged treat null as card 0.
     */
    private Integer currentCardPosition = null;
    private boolean isShuffled = false;
    private MediaManager.CardsMediaManager mediaManager;

    /**
     * True when the current set's name matches an ads card set; it is passed to
     * Utils.getMainSoundDescriptor to choose the main sound.
     */
    private boolean isLanguageSet;

    static {
        // Runs once when the class loads, before any instance inflates its layout, so vector
        // drawables referenced from resources load through AppCompat.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        slideShowChangeTime = FlashCardsApplication.getInstance().getSlideShowChangeTime();
        showAdAlert = FlashCardsApplication.getInstance().isRemoteSettingsShowAdsAlert();
        mSetType = getIntent().getIntExtra("cardsets", 0);
        // Window features must be requested before setContentView, so this and the fullscreen flag
        // come ahead of the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mediaManager = FlashCardsApplication.getInstance().getMediaManager().getCardsMediaManager();


        setContentView(R.layout.activity_cards);
        Intent i = getIntent();
        position = i.getIntExtra("com.vallavio.android.flashcards.ACTIVE_CARD_POSITION", 0);
        ArrayList<Integer> selectedSetIndexes = i.getIntegerArrayListExtra("com.vallavio.android.flashcards.INTENT_SELECTED_CARD_SETS_INDEXES");

        cardsSetIndex = i.getIntExtra("com.vallavio.android.flashcards.ACTIVE_SET_POSITION", 1);
        isShuffled = i.getBooleanExtra("com.vallavio.android.flashcards.INTENT_SHUFFLE_CARDS", false);

        // -100 marks the starred cards set
        if (position == -100) {
            currentCardSet = StarsRepository.getInstance().getStarsCardSet();
        } else {
            allCardSetModels = FlashCardsApplication.getInstance().getExpansionFileInfoManager().getGameCardSet(mSetType);
            allCardSetModelsSize = allCardSetModels.size();
            // set type 6 is the slideshow
            if (mSetType != 6) {
                // position must be a valid index into the list for this set type.
                currentCardSet = allCardSetModels.get(position);
                List<CardSet> adsCardSets = FlashCardsApplication.getInstance().getExpansionFileInfoManager().getAdsCardSets();
                // The match is by name alone; the first equal name sets isLanguageSet and stops
                // the loop.
                for (CardSet adsCardSet : adsCardSets) {
                    if (currentCardSet.getName().equals(adsCardSet.getName())) {
                        isLanguageSet = true;
                        break;
                    }
                }
            } else if (selectedSetIndexes != null) {
                // The selected indexes must be non-empty, since image, alert texts and store link
                // are all taken from the first selected set. With indexes [2, 5], the cards of
                // sets 2 and 5 are merged (shuffled when isShuffled is true) and set 2 supplies
                // the rest.
                final List<CardSet> models = new ArrayList<>();

                for (int setIndex : selectedSetIndexes) {
                    models.add(allCardSetModels.get(setIndex));
                }
                currentCardSet = new CardSet(models.get(0).getImage(),
                        "Slideshow",
                        ListUtilsKt.getAllCardsFromSets(models, isShuffled),
                        models.get(0).getmTitleAlert(),
                        models.get(0).getmAlert(),
                        models.get(0).getmLink());
            }
        }

        isAddSoundEnabled = FlashCardsApplication.getInstance().isAddSoundsEnabled();
        final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK keeps the screen and CPU on while a slideshow runs; it is only acquired
        // in enableSlideShow.
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "flashcards:KidsCardsLock");


        isBack = true;
        // Volume keys then adjust the music stream, the same stream the sound players are set to.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Reads the saved card index from the "Flash Cards" preferences, keyed by set name. Slideshows
     * start at card 0 unless returning from a sub-game; the condition matches the one onStop uses
     * to save, so a position is read back only where it was written.
     */
    private int getCardPosition() {
        int cardPosition = 0;
        final Boolean fromSubGameStatus = FlashCardsApplication.getInstance().getFromSubGameStatus();

        if (fromSubGameStatus || mSetType != 6) {
            cardPosition = getSharedPreferences("Flash Cards", Context.MODE_PRIVATE).getInt(currentCardSet.getName(), 0);
        }
        return cardPosition;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mPager != null) {
            // Posted to the pager's queue so the event goes out after the configuration change is
            // handled, re-announcing the card on screen (0 if none has been recorded).
            mPager.post(() -> FlashCardsApplication.getInstance().getBus().post(new CardOpenedEvent(currentCardPosition == null ? 0 : currentCardPosition)));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        FlashCardsApplication.getInstance().getBus().register(this);

        final Boolean fromSubGameStatus = FlashCardsApplication.getInstance().getFromSubGameStatus();

        // A slideshow starts by itself on every resume, except when coming back from a sub-game.
        if (mSetType == 6 && !fromSubGameStatus) {
            enableSlideShow();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Waits half a second after focus returns before hiding the system bars again.
            new Handler().postDelayed(this::hideSystemUI, 500);
        }
    }

    //---------------------------------------
    //  Activity Life-Cycle Methods
    //---------------------------------------

    @Override
    public void onPause() {
        super.onPause();
        FlashCardsApplication.getInstance().getBus().unregister(this);

        // Stops the timer and releases the wake lock so nothing advances or keeps the screen on
        // while paused; onResume restarts it for slideshows.
        disableSlideShow();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Gives a playing video's listener one last onPageChanged call before the activity goes
        // away.
        if (onPageChangedListener != null) {
            onPageChangedListener.onPageChanged();
        }

        // Clears the sub-game flag so the next launch of a card screen restores positions and
        // starts slideshows normally.
        FlashCardsApplication.getInstance().storeFromSubGameStatus(false);
    }

    /**
     * Plays the card's sounds 500 ms later on mHandler; each call schedules its own run and
     * nothing here cancels an earlier one.
     */
    private void playSoundHandler(final int cardPosition, final boolean playAddSound) {
        if (mHandler != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    playSounds(cardPosition, playAddSound);
                }
            }, 500);
        }
    }

    /**
     * The dialog can't be cancelled, so OK is the only way out and leads to onBackPressed, which
     * goes to showLastScreen.
     */
    protected void showEmptyStarsDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.starred);
        builder.setMessage(R.string.starred_list_empty);
        builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onBackPressed();
            }
        });
        builder.setCancelable(false);
        // Showing a dialog on a finishing activity fails on Android, so it is skipped then.
        if (!isFinishing()) {
            builder.create().show();
        }
    }

    /**
     * Shown before the first card's sound when the set has a store link. Resume plays the given
     * card's sound; the store button opens the set's store page, first as a market URI and, if no
     * app handles that, as a web URL. When the remote setting asks for it, the store launch waits
     * for ParentGateDialog to be passed.
     */
    private void showAdAlert(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(currentCardSet.getmTitleAlert())
                .setMessage(currentCardSet.getmAlert())
                .setNegativeButton(R.string.alert_resume, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        playSoundHandler(position, isAddSoundEnabled);
                    }
                })
                .setCancelable(false)
                .setPositiveButton(getString(R.string.alert_google_market), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (!FlashCardsApplication.getInstance().isRemoteSettingsShowParentalGateInAdsAlert()) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + currentCardSet.getmLink()));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + currentCardSet.getmLink())));
                                } catch (Exception ignored) {
                                }
                            }
                        } else {
                            new ParentGateDialog(() -> {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + currentCardSet.getmLink()));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + currentCardSet.getmLink())));
                                    } catch (Exception ignored) {
                                    }
                                }
                                // The gate takes a Kotlin function that returns Unit, so the Java
                                // lambda returns Unit.INSTANCE.
                                return Unit.INSTANCE;
                            }).show(getSupportFragmentManager(), "Parental gate");
                        }
                    }
                });


        if (!isFinishing()) {
            builder.create().show();
        }
    }

    @Override
    public void onBackPressed() {
        showLastScreen();
    }

    /**
     * Advances one virtual page without animation and re-arms the timer. When it fires, it
     * advances again if additional sounds are off, or if the card's sounds plus one second fit in
     * the interval. Otherwise only onAdditionalSoundCompletedCallback moves on. Example: interval
     * 3000, main 1500 ms and additional 800 ms give 3300, so the timer waits for the sounds.
     */
    private void setNextSlide() {
        // Without a pager there is nothing to advance, so the slideshow is switched off instead of
        // re-arming.
        if (mPager == null) {
            disableSlideShow();
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mPager != null) {
                    mPager.setCurrentItem(mPager.getCurrentItem() + 1, false);
                }
            }
        });

        // check that we have any subscription before dispose it (in some cases it can be null)
        if (timerSubscription != null) {
            timerSubscription.dispose();
        }

        if (slideShowChangeTime > 0) {
            timerSubscription = Flowable.timer(slideShowChangeTime, TimeUnit.MILLISECONDS)
                    .onBackpressureDrop()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            if (isSlideShowEnabled && !isAddSoundEnabled) {
                                setNextSlide();
                            } else if (!isSoundTimeLongerThenSlideshowTime()) {
                                setNextSlide();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            FirebaseCrashlytics.getInstance().recordException(throwable);
                        }
                    });
        }
    }

    /**
     * Schedules the same timer as setNextSlide but does not advance first, so the card on screen
     * stays for a full interval. The screen-on flag and wake lock keep the display lit while
     * slides change with no touches.
     */
    public void enableSlideShow() {
        isSlideShowEnabled = true;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (timerSubscription != null) {
            timerSubscription.dispose();
        }

        if (slideShowChangeTime > 0) {
            timerSubscription = Flowable.timer(slideShowChangeTime, TimeUnit.MILLISECONDS)
                    .onBackpressureDrop()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            if (isSlideShowEnabled && !isAddSoundEnabled) {
                                setNextSlide();
                            } else if (!isSoundTimeLongerThenSlideshowTime()) {
                                setNextSlide();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            FirebaseCrashlytics.getInstance().recordException(throwable);
                        }
                    });
        }

        wakeLock.acquire();
    }

    /**
     * Measures the current card's sounds by preparing throwaway MediaPlayers only to read their
     * durations, then releasing them; this runs synchronously on the main thread. The additional
     * sound counts only when enabled, and a sound that fails to prepare adds nothing. One second
     * of margin is added before comparing with the interval.
     */
    private boolean isSoundTimeLongerThenSlideshowTime(){
        int time = 0;
        int realCurrentPosition = getRealPosition(mPager.getCurrentItem());
        final Card card = currentCardSet.getCards().get(realCurrentPosition);

        AssetFileDescriptor mainSound = Utils.getMainSoundDescriptor(card.getSound(), isLanguageSet);
        AssetFileDescriptor additionalSound = Utils.getAdditionalSoundDescriptor(card.getImage());

        if (mainSound != null) {
            final MediaPlayer mainPlayer = new MediaPlayer();
            mainPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try {
                // On IOException the duration of the unprepared player is not counted, and the
                // descriptor is closed all the same.
                mainPlayer.setDataSource(mainSound.getFileDescriptor(), mainSound.getStartOffset(), mainSound.getLength());
                mainPlayer.prepare();
                time += mainPlayer.getDuration();
            } catch (IOException exception) {
                FirebaseCrashlytics.getInstance().recordException(exception);
                Log.e(AbstractCardsActivity.class.getSimpleName(), "prepare sound error.", exception);
            } finally {
                try {
                    mainSound.close();
                } catch (IOException ignored) {
                }
            }

            mainPlayer.release();
        }

        if (additionalSound != null && isAddSoundEnabled) {
            final MediaPlayer additionalPlayer = new MediaPlayer();
            additionalPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try {
                additionalPlayer.setDataSource(additionalSound.getFileDescriptor(), additionalSound.getStartOffset(), additionalSound.getLength());
                additionalPlayer.prepare();
                time += additionalPlayer.getDuration();
            } catch (IOException exception) {
                FirebaseCrashlytics.getInstance().recordException(exception);
                Log.e(AbstractCardsActivity.class.getSimpleName(), "prepare sound error.", exception);
            } finally {
                try {
                    additionalSound.close();
                } catch (IOException ignored) {
                }
            }
            additionalPlayer.release();
        }

        // Example: interval 3000 and main sound 1800 ms give 1800 + 1000 = 2800, which is not
        // longer, so the timer may advance.
        time += 1_000;
        Log.i("L", "isSoundTimeLongerThenSlideshowTime: " + slideShowChangeTime + "|" + time);
        return time > slideShowChangeTime;
    }

    /**
     * Can run without a prior enableSlideShow (onPause calls it for every set type), when the wake
     * lock is not held; releasing an unheld wake lock throws, and that exception is swallowed
     * here.
     */
    public void disableSlideShow() {
        isSlideShowEnabled = false;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        if (timerSubscription != null) {
            timerSubscription.dispose();
        }

        try {
            wakeLock.release();
        } catch (Exception e) {
        }
    }

    public boolean getSlideShowState() {
        return isSlideShowEnabled;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // handle slideshow mode
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            disableSlideShow();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Given to the media manager with each main sound. It advances only when a slideshow runs with
     * additional sounds on and the sounds were longer than the interval, the case the timer
     * skipped. Returning false leaves the message for the Handler's own handling.
     */
    private Handler.Callback onAdditionalSoundCompletedCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(final Message msg) {
            if (isSlideShowEnabled && isSoundTimeLongerThenSlideshowTime() && isAddSoundEnabled) {
                setNextSlide();
            }

            return false;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();

        // Read before the pager exists, so it comes from preferences rather than from the pager.
        final int cardPosition = getCardPosition();
        final Boolean fromSubGameStatus = FlashCardsApplication.getInstance().getFromSubGameStatus();

        // The pager and a new adapter are set up on each start, since onStop drops the adapter.
        if (mSetType != 6 || !fromSubGameStatus) {
            mPager = findViewById(R.id.cards_pager);
            mPagerAdapter = new CardsSlidePagerAdapter(getSupportFragmentManager());
            mPager.setAdapter(mPagerAdapter);
            // Keeps one fragment on each side of the visible page alive.
            mPager.setOffscreenPageLimit(1);
            mPager.setPageTransformer(true, new DepthPageTransformer());

            // start in the middle of the virtual pages so the pager can scroll both ways
            mPager.setCurrentItem(cardPosition + VIRTUAL_PAGE_COUNT / 2);
            // The pager outlives a stop, so the listener of the previous start is dropped first.
            mPager.clearOnPageChangeListeners();
            mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    currentCardPosition = getRealPosition(position);
                    FlashCardsApplication.getInstance().getBus().post(new CardOpenedEvent(currentCardPosition));
                    if (onPageChangedListener != null) {
                        onPageChangedListener.onPageChanged();
                    }

                    // media manager
                    mediaManager.releaseSoundPlayers();
                    if (shouldRepeatCard()){
                        playSoundHandler(currentCardPosition, isAddSoundEnabled);
                    }

                    // Each newly selected card is logged as a level start.
                    logNextLevel();
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                        FlashCardsApplication.getInstance().getBus().post(new PageScrollStartedEvent(getRealPosition(mPager.getCurrentItem())));
                    }
                }
            });

            // setCurrentItem ran before the listener was attached, so the first page gets no
            // onPageSelected; this posted run sends its CardOpenedEvent and analytics instead.
            mPager.post(new Runnable() {
                @Override
                public void run() {
                    currentCardPosition = getRealPosition(cardPosition + VIRTUAL_PAGE_COUNT / 2);
                    FlashCardsApplication.getInstance().getBus().post(new CardOpenedEvent(currentCardPosition));
                    logNextLevel();
                }
            });
        }

        // Plays the first card when the set has no store link or the alert is off; otherwise the
        // alert comes first and its Resume button starts the sound.
        if (currentCardSet.getmLink() == null || !showAdAlert) {
            if (shouldRepeatCard()){
                playSoundHandler(cardPosition, isAddSoundEnabled);
            }
        } else {
            showAdAlert = false;
            showAdAlert(cardPosition);
        }
    }

    /**
     * When true, a card's sound plays by itself on open and on every page change.
     */
    abstract boolean shouldRepeatCard();

    @Override
    public void onStop() {
        final Boolean fromSubGameStatus = FlashCardsApplication.getInstance().getFromSubGameStatus();

        // The condition reduces to fromSubGameStatus or mSetType != 6, the same one
        // getCardPosition uses to read, so slideshows save their place only around a sub-game.
        if (mPager != null && (fromSubGameStatus || (mSetType != 6 && !fromSubGameStatus))) {
            int realPosition = getRealPosition(mPager.getCurrentItem());
            SharedPreferences.Editor editor = getSharedPreferences("Flash Cards", Context.MODE_PRIVATE).edit();
            editor.putInt(currentCardSet.getName(), realPosition);
            editor.apply();
            // The adapter is dropped here and rebuilt in onStart.
            mPagerAdapter = null;
        }

        // Sounds stop before super.onStop for every set type, whether or not a position was saved.
        mediaManager.stopSounds();

        super.onStop();
    }

    /**
     * Logs a level start for the current card, falling back to card 0 while no page has been
     * recorded.
     */
    private void logNextLevel() {
        Card item = getCard(currentCardPosition);
        if (item != null) {
            AnalyticsUtil.getInstance().logLevelStart(mSetType, item);
        }
    }

    /**
     * A null index means card 0; an index past the end or a set with no card list gives null,
     * which callers treat as nothing to play or log.
     */
    private Card getCard(Integer cardPosition) {
        if (cardPosition == null) {
            cardPosition = 0;
        }
        final ArrayList<Card> cards = currentCardSet.getCards();
        if (cards != null && cardPosition < cards.size()) {
            return cards.get(cardPosition);
        }
        return null;
    }

    /**
     * Stops any playing sounds, then plays the card's main sound with its additional sound
     * chained. Nothing plays when the card or its main sound is missing.
     */
    public void playSounds(final int cardPosition, final boolean playAddSound) {
        final Card item = getCard(cardPosition);
        if (item != null) {
            final AssetFileDescriptor mainSound = Utils.getMainSoundDescriptor(item.getSound(), isLanguageSet);
            AssetFileDescriptor addSound = Utils.getAdditionalSoundDescriptor(item.getImage());

            // In a slideshow with additional sounds off, the additional descriptor is closed and
            // dropped so only the main sound plays and the slide timing stays short.
            if (!isAddSoundEnabled && isSlideShowEnabled) {
                try {
                    if (addSound != null) addSound.close();
                } catch (IOException ignored) {
                }
                addSound = null;
            }
            mediaManager.releaseSoundPlayers();
            if (mainSound != null) {
                mediaManager.playMainSound(mainSound, addSound, onAdditionalSoundCompletedCallback);
            }
        }
    }


    /**
     * Maps a virtual pager index to a card index. Page VIRTUAL_PAGE_COUNT / 2 (5000) is card 0, and
     * the pages wrap around the set in both directions. With 3 cards, page 5004 gives delta 4 and
     * card 1, and page 4999 gives delta -1 and card 3 - 1 = 2. The result is clamped to 0..size-1.
     */
    public int getRealPosition(int position) {
        int delta = position - VIRTUAL_PAGE_COUNT / 2;
        int cardsCount = currentCardSet.getCards().size();

        int realPosition;

        if (delta >= 0) {
            // For non-negative delta this is delta modulo cardsCount: 3 cards and delta 7 give 7 -
            // 3 * 2 = 1.
            realPosition = delta - (cardsCount * (int) Math.floor((float) delta / cardsCount));
        } else {
            realPosition = Math.abs(delta) - (cardsCount * (int) Math.floor((float) Math.abs(delta) / cardsCount));
            // An exact multiple going backwards stays at 0 instead of becoming cardsCount: 3 cards
            // and delta -3 give remainder 0, so card 0.
            if (realPosition != 0) {
                realPosition = cardsCount - realPosition;
            }
        }

        return realPosition < 0 ? 0 : realPosition > cardsCount - 1 ? cardsCount - 1 : realPosition;
    }

    /**
     * One fragment per virtual page, each given its real card index as the "card_index" argument;
     * many virtual pages map to the same card. FragmentStatePagerAdapter may destroy pages that
     * are far off-screen and recreate them through getItem.
     */
    private class CardsSlidePagerAdapter extends FragmentStatePagerAdapter {

        private Fragment mCurrentFragment;

        public CardsSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // The parameter is overwritten with the card index, so everything below works on
            // cards, not pages.
            position = getRealPosition(position);

            Bundle b = new Bundle();
            b.putInt("card_index", position);
            CardsPageFragment cardsPageFragment = new CardsPageFragment();
            cardsPageFragment.setArguments(b);
            // When a card video starts, sounds are stopped and its listener is kept so page
            // changes and onDestroy can reach it; the listener is dropped when the video stops.
            cardsPageFragment.setOnPlayVideoListener(new OnPlayVideoListener() {
                @Override
                public void onVideoPlay(CardsPageFragment.OnPageChangedListener pageChangedListener) {
                    mediaManager.releaseSoundPlayers();
                    onPageChangedListener = pageChangedListener;
                }

                @Override
                public void onVideoStopped() {
                    onPageChangedListener = null;
                }
            });

            return cardsPageFragment;
        }

        public CardsPageFragment getCurrentFragment() {
            return (CardsPageFragment) mCurrentFragment;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Tracks the fragment the pager shows as primary; the cast in getCurrentFragment holds
            // because getItem only creates CardsPageFragment instances.
            if (getCurrentFragment() != object)
                mCurrentFragment = ((Fragment) object);
            super.setPrimaryItem(container, position, object);
        }


        /**
         * This reads the activity's position field, not a page index. Only the starred set (-100)
         * with zero or one card gets a real count, which stops a single card from repeating across
         * pages. Every other set gets VIRTUAL_PAGE_COUNT virtual pages.
         */
        @Override
        public int getCount() {
            if (position == -100) {
                if (currentCardSet.getCards().size() == 0) {
                    return 0;
                } else if (currentCardSet.getCards().size() == 1) {
                    return 1;
                }
            }
            return VIRTUAL_PAGE_COUNT;
        }
    }

    /**
     * Called from onBackPressed and from the OK button of the empty-stars dialog, so the subclass
     * decides where the user lands.
     */
    abstract void showLastScreen();
}
