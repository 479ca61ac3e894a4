/*
 * Shows one card of a card set as a pager page: its picture, optional caption, page counter and
 * buttons for sound, slideshow, video, scratch, coloring and starring. onCreateView reads the card
 * index from the arguments and the set from CardsActivity, then init inflates the page into
 * mRootView, which sits inside a FrameLayout so onConfigurationChanged can swap in a freshly built
 * tree. The bus is registered in onStart and unregistered in onStop; while registered, slideshow
 * and page-scroll events adjust the buttons or stop this page's video. Video playback goes through
 * switchToVideo, which flips the ViewFlipper to the video child and lets surfaceCreated start the
 * shared media manager once the surface exists.
 */
package com.vallavio.android.flashcards.cards;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Layout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.cooltechworks.views.ScratchImageView;
import com.glidebitmappool.GlideBitmapPool;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.vallavio.android.flashcards.CardsBaseFragment;
import com.vallavio.android.flashcards.FlashCardsApplication;
import com.vallavio.android.flashcards.MediaManager;
import com.vallavio.android.flashcards.R;
import com.vallavio.android.flashcards.StarsRepository;
import com.vallavio.android.flashcards.coloring.ColoringActivity;
import com.vallavio.android.flashcards.events.CardDeletedFromStarsEvent;
import com.vallavio.android.flashcards.events.CardOpenedEvent;
import com.vallavio.android.flashcards.events.PageScrollStartedEvent;
import com.vallavio.android.flashcards.events.ScratchModeEnabledEvent;
import com.vallavio.android.flashcards.events.SlideshowEnabledEvent;
import com.vallavio.android.flashcards.main_menu.MainMenuActivity;
import com.vallavio.android.flashcards.model.Card;
import com.vallavio.android.flashcards.model.CardSet;
import com.vallavio.android.flashcards.util.AnalyticsUtil;
import com.vallavio.android.flashcards.util.ConstantsKt;
import com.vallavio.android.flashcards.util.TextViewUtils;
import com.vallavio.android.flashcards.util.Utils;
import com.squareup.otto.Subscribe;
import com.vansuita.gaussianblur.GaussianBlur;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.IOException;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("WeakerAccess")
public class CardsPageFragment
        extends CardsBaseFragment
        implements SurfaceHolder.Callback {

    private static final String TAG = "Cards page";

    /**
     * The card shown on this page, taken from the set by mCardIndex in onCreateView.
     */
    Card mCardModel;
    /**
     * Index into the set's card list read from the "card_index" argument; it is also the starting
     * value of position.
     */
    private int mCardIndex;
    private CardSet mCardSetModel;
    private int mSetType;
    private AppCompatTextView mTVName;
    private TextView mTvPageNumber;
    /**
     * Holds the card picture and, while scratch mode is on, a blurred foreground layer.
     */
    ScratchImageView mImage;
    private AppCompatImageView mBtnPlayPause;
    private AppCompatImageView mBtnSound;
    private MediaManager.CardsMediaManager mediaManager;
    private AppCompatImageView mBtnVideo;
    private AppCompatImageView mBtnStar;
    private AppCompatImageView mBtnScratch;
    /**
     * Set at the end of init and cleared in onDestroyView, so setUserVisibleHint only touches
     * views that exist.
     */
    private boolean isViewsInited = false;
    /**
     * Scratch mode flag; survives a rebuild in init, where the pre-draw listener turns the blur
     * back on.
     */
    boolean skratchEnabled;
    private TimerTask timerTask;
    /**
     * Child 0 holds the card image and child 1 the video surface, as switchToVideo and the resets
     * to child 0 show.
     */
    private ViewFlipper mFlipper;
    private SurfaceHolder mSurfaceHolder;
    private SurfaceView surfaceView;
    /**
     * Page position used for sounds, the page counter and matching PageScrollStartedEvent; it
     * equals mCardIndex unless setPosition changes it.
     */
    private int position;
    private Handler handler = new Handler();
    private LayoutInflater inflater;
    private ViewGroup container;
    private Disposable timerSubscription;
    private boolean isSigningEnabled;
    private boolean isSyllableEnabled;
    private boolean isVowelsLightEnabled;
    private boolean isAllCapsEnabled;
    private boolean isSoundsEnabled;
    private Rect txtBounds;
    private Paint textPaint;
    private ViewTreeObserver.OnPreDrawListener preDrawListener;
    private View btnBack;
    private View btnHome;
    private boolean hasVideo;
    /**
     * Opened per init for the card's video; null means the card has no video, which also drives
     * hasVideo and the video button.
     */
    private AssetFileDescriptor fileVideoDescriptor;
    private View.OnClickListener soundListener;

    /**
     * Runs after each layout of the caption so the page counter is hidden when the two overlap.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            hideOrShowPaginator();
        }
    };

    private OnPlayVideoListener onPlayVideoListener;

    /**
     * Coloring availability is checked on demand by showColoringBtn through the asset descriptor.
     */
    private int cardModelIndex;

    private AppCompatImageView mBtnColoring;
    private boolean hasColoring;


    @Override
    public void onCreate(
            Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        // The card is resolved here, before init, because init reads mCardModel for buttons, stars
        // and assets.
        mCardIndex = getArguments().getInt("card_index");
        CardsActivity cardsActivity = ((CardsActivity) getActivity());
        position = mCardIndex;
        mCardSetModel = cardsActivity.currentCardSet;
        mSetType = cardsActivity.mSetType;
        try {
            mCardModel = mCardSetModel.getCards().get(mCardIndex);
        } catch (NullPointerException e) {
            // A missing set is logged with the activity position and the set value, then the
            // original exception is rethrown so the failure still surfaces.
            FirebaseCrashlytics.getInstance().recordException(new Exception("Custom exception on " + cardsActivity.position + " where card set model is " + mCardSetModel));
            throw e;
        }
        mediaManager = FlashCardsApplication.getInstance().getMediaManager()
                .getCardsMediaManager();

        // Kept so init can inflate again later when the configuration changes.
        this.inflater = inflater;
        this.container = container;

        // Display settings are read once per view creation and used by init and the sound button.
        isSigningEnabled = FlashCardsApplication.getInstance().isSigningEnabled();
        isVowelsLightEnabled = FlashCardsApplication.getInstance().isVowelsLightedEnabled();
        isAllCapsEnabled = FlashCardsApplication.getInstance().isAllCapsEnabled();
        isSyllableEnabled = FlashCardsApplication.getInstance().isSyllableEnabled();
        isSoundsEnabled = FlashCardsApplication.getInstance().isAddSoundsEnabled();
        // Passing null makes init use the activity's current configuration.
        init(null);
        // The wrapper stays as the fragment view while its single child is replaced on
        // configuration changes.
        FrameLayout frameLayout = new FrameLayout(getActivity());
        frameLayout.addView(mRootView);
        return frameLayout;
    }


    ViewGroup mRootView;

    public void init(Configuration configuration) {
        // The orientation from this configuration decides whether a long caption may wrap to two
        // lines.
        Configuration conf = configuration == null ? getActivity().getResources().getConfiguration() : configuration;
        int currentOrientaion = conf.orientation;

        // Each call creates a new view tree, so every view field below is rebound to the new
        // instances.
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_cards_slide_page, container, false);
        mTVName = mRootView.findViewById(R.id.tv_card_name);
        mTvPageNumber = mRootView.findViewById(R.id.tv_page_number);
        mImage = mRootView.findViewById(R.id.image);
        mBtnPlayPause = mRootView.findViewById(R.id.play_pause_button);
        mBtnSound = mRootView.findViewById(R.id.sound_button);
        mFlipper = mRootView.findViewById(R.id.switcher);
        mBtnVideo = mRootView.findViewById(R.id.btn_video);
        mBtnStar = mRootView.findViewById(R.id.star_button);
        mBtnScratch = mRootView.findViewById(R.id.btn_scratch);

        mBtnColoring = mRootView.findViewById(R.id.coloring_button);
        // Scratch is turned off before leaving, then ColoringActivity receives the card's image
        // name and the app records that a sub-game was entered.
        mBtnColoring.setOnClickListener(v -> {
            if (skratchEnabled)
                disableScratch();
            AnalyticsUtil.getInstance().logSubGameStart(mSetType, "coloring", mCardModel.getImage());
            Intent intent = new Intent(getActivity(), ColoringActivity.class);
            intent.putExtra(ConstantsKt.getEXTRA_COLORING_IMAGE_NAME(), mCardModel.getImage());
            startActivity(intent);
            FlashCardsApplication.getInstance().storeFromSubGameStatus(true);
        });
        showColoringBtn();
        // Toggles scratch mode; only turning it on is logged as a sub-game start.
        mBtnScratch.setOnClickListener(v -> {
            if (skratchEnabled)
                disableScratch();
            else {
                AnalyticsUtil.getInstance().logSubGameStart(mSetType, "scratch", mCardModel.getImage());
                enableScratch();
            }
        });

        // The icon reflects the current star state, though the button itself is hidden right
        // after.
        mBtnStar.setImageResource(StarsRepository.getInstance().isCardStarred(mCardModel) ?
                R.drawable.selector_star : R.drawable.selector_star_btn_empty);
        mBtnStar.setVisibility(View.GONE);
        // Inside the starred set, removal needs confirmation in a dialog and then posts
        // CardDeletedFromStarsEvent; in any other set the star is toggled at once.
        mBtnStar.setOnClickListener(v -> {
            if (StarsRepository.getInstance().isCardStarred(mCardModel)) {
                if (mCardSetModel.getName().equals("STARRED")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.starred);
                    builder.setMessage(R.string.remove_from_starred_list);
                    builder.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int id) {
                            if (skratchEnabled)
                                disableScratch();
                            StarsRepository.getInstance().removeStar(mCardModel);
                            FlashCardsApplication.getInstance()
                                    .getBus()
                                    .post(new CardDeletedFromStarsEvent());
                        }
                    });
                    builder.setNegativeButton(R.string.text_button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                } else {
                    StarsRepository.getInstance().removeStar(mCardModel);
                }
            } else {
                StarsRepository.getInstance().addStar(
                        mCardModel);
            }

            // This runs right after the dialog is shown, before the user answers, so in the
            // confirmation case the icon shows the state from before removal.
            boolean isStarred = StarsRepository.getInstance().isCardStarred(mCardModel);
            mBtnStar.setImageResource(isStarred ? R.drawable.selector_star : R.drawable.selector_star_btn_empty);
        });

        // Loads the card bitmap just before the first draw of this tree, then removes itself so it
        // runs once per init.
        preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                try {
                    if (mImage == null)
                        return true;

                    // The picture is read from the expansion file as cards/<image>.jpg; the bitmap
                    // is kept so onDestroyView can return it to the pool.
                    imageDrawable = Utils.getBitmapFromExpansionFile("cards/" + mCardModel.getImage() + ".jpg");

                    // Drawing cache is enabled so enableScratch can blur a snapshot of what the
                    // image view shows.
                    mImage.setDrawingCacheEnabled(true);
                    mImage.setBackgroundColor(Color.WHITE);
                    mImage.setImageBitmap(imageDrawable);

                    // When scratch was on before a rebuild, it is re-enabled 150 ms later on the
                    // main thread; the handler is created here on the UI thread, so the worker
                    // thread only posts to it.
                    if (skratchEnabled) {
                        final Handler handler = new Handler();
                        new Thread(() -> {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (mImage == null)
                                        return;
                                    mImage.destroyDrawingCache();
                                    enableScratch();
                                }
                            }, 150);
                        }).start();

                    }

                } catch (Exception e) {
                    // A load failure is only printed; the listener is still removed below.
                    e.printStackTrace();
                }

                mRootView.getViewTreeObserver().removeOnPreDrawListener(this);

                return true;
            }
        };
        mRootView.getViewTreeObserver().addOnPreDrawListener(preDrawListener);

        btnBack = mRootView.findViewById(R.id.back_button);

        btnHome = mRootView.findViewById(R.id.home_button);
        // Leaves the cards screen and also stops the slideshow in the activity.
        btnHome.setOnClickListener(v -> {
            getActivity().onBackPressed();
            ((CardsActivity) getActivity()).disableSlideShow();
        });

        // Sounds are played for position, not mCardIndex, with the "add sounds" setting read in
        // onCreateView.
        soundListener = v -> ((CardsActivity) getActivity()).playSounds(position, isSoundsEnabled);

        mBtnSound.setOnClickListener(soundListener);

        mBtnPlayPause.setVisibility(View.VISIBLE);
        // Toggles the activity slideshow. Starting it plays this card's sound and hides the video,
        // coloring and sound buttons; stopping restores them. The new state is then posted so
        // other pages update their buttons.
        mBtnPlayPause.setOnClickListener(v -> {

            if (skratchEnabled)
                disableScratch();
            if (((CardsActivity) getActivity()).getSlideShowState()) {
                ((CardsActivity) getActivity()).disableSlideShow();
                mBtnPlayPause.setImageResource(R.drawable.selector_play);
                if (hasVideo) {
                    mBtnVideo.setVisibility(View.VISIBLE);
                }
                showColoringBtn();
                mBtnSound.setVisibility(View.VISIBLE);
            } else {
                ((CardsActivity) getActivity()).enableSlideShow();
                ((CardsActivity) getActivity()).playSounds(position, isSoundsEnabled);
                mBtnPlayPause.setImageResource(R.drawable.selector_pause);
                if (hasVideo) {
                    mBtnVideo.setVisibility(View.INVISIBLE);
                }
                mBtnColoring.setVisibility(View.INVISIBLE);
                mBtnSound.setVisibility(View.INVISIBLE);
            }

            FlashCardsApplication.getInstance().getBus().post(new SlideshowEnabledEvent(((CardsActivity) getActivity()).getSlideShowState()));
        });
        // One-shot listener: once the button has had a layout pass, updatePlayButton sets icons
        // and visibility for the current slideshow state.
        mBtnPlayPause.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updatePlayButton();
                if (mBtnPlayPause != null) {
                    mBtnPlayPause.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        // Video is ignored during a slideshow. Before starting, the listener receives a callback
        // that stops the video and reports onVideoStopped; a second tap while playing stops it
        // directly.
        mBtnVideo.setOnClickListener(v -> {
            if (((CardsActivity) getActivity()).getSlideShowState())
                return;

            if (!mediaManager.isVideoPlaying()) {
                if (onPlayVideoListener != null) {
                    onPlayVideoListener.onVideoPlay(() -> {
                        switchToVideo(false);
                        if (onPlayVideoListener != null) {
                            onPlayVideoListener.onVideoStopped();
                        }
                    });
                }

                switchToVideo(true);
            } else {
                switchToVideo(false);
            }
        });

        try {
            if (mCardModel != null) {
                // A descriptor from an earlier init is closed before it is replaced.
                if (fileVideoDescriptor != null) {
                    fileVideoDescriptor.close();
                }
                fileVideoDescriptor = Utils.getFileVideoDescriptor(mCardModel.getImage());
            }
        } catch (NullPointerException | IOException e) {
            e.printStackTrace();
        }

        // A card has video exactly when a descriptor was found.
        hasVideo = fileVideoDescriptor != null;

        if (fileVideoDescriptor != null) {
            surfaceView = mRootView.findViewById(R.id.video_view);
            // Tapping the playing video stops it and notifies the listener, like the stop callback
            // above.
            surfaceView.setOnClickListener(v -> {
                switchToVideo(false);
                if (onPlayVideoListener != null) {
                    onPlayVideoListener.onVideoStopped();
                }
            });
        }

        // A running slideshow hides the interactive buttons; otherwise video and coloring buttons
        // follow asset availability.
        if (((CardsActivity) getActivity()).getSlideShowState()) {
            mBtnScratch.setVisibility(View.INVISIBLE);
            mBtnColoring.setVisibility(View.INVISIBLE);
            mBtnVideo.setVisibility(View.INVISIBLE);
        } else {
            showVideoButton();
            showColoringBtn();
        }

        isViewsInited = true;

        // Counter is 1-based: position 2 in a 20-card set shows "3 / 20".
        mTvPageNumber.setText((position + 1) + " / " + mCardSetModel.getCards().size());
        TextViewUtils.setFont(mTvPageNumber, "calibri");
        String formattedName = mCardModel.getName().trim();
        // Only in portrait, for names over 10 characters with a space, such as "Polar bear cub"
        // (14), the caption may use two lines; a hair space is prefixed and hyphens become
        // non-breaking so lines break at spaces only.
        if (currentOrientaion == Configuration.ORIENTATION_PORTRAIT && formattedName.contains(" ") && formattedName.length() > 10) {
            formattedName = "\u200a" + (formattedName.replaceAll("-", "\u2011"));
            mTVName.setMaxLines(2);

            // Break strategy and hyphenation settings exist only from API 23, so older devices
            // keep the default wrapping.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mTVName.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
                mTVName.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
            }
        }
        // Removing first keeps at most one registration of layoutListener on this observer.
        mTVName.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        // The caption is shown only when signing is enabled; hideOrShowPaginator also checks this
        // visibility.
        mTVName.setVisibility(isSigningEnabled ? View.VISIBLE : View.GONE);
        TextViewUtils.setFormattedText(mTVName, formattedName, mCardSetModel.getmLink(), false);
        mTVName.getViewTreeObserver()
                .addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Opens the coloring asset only to test that it exists, closes it at once and shows the button
     * when found, else hides it with GONE.
     */
    private void showColoringBtn() {
        if (mCardModel != null) {
            AssetFileDescriptor coloringImageDescriptor = Utils.getColoringImageDescriptor(mCardModel.getImage());
            if (coloringImageDescriptor != null) {
                mBtnColoring.setVisibility(View.VISIBLE);
                try {
                    coloringImageDescriptor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                mBtnColoring.setVisibility(View.GONE);
            }

        } else {
            mBtnColoring.setVisibility(View.GONE);
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the button's space in the layout when there is no video.
     */
    private void showVideoButton() {
        if (fileVideoDescriptor == null) {
            mBtnVideo.setVisibility(View.INVISIBLE);
        } else {
            mBtnVideo.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Destroying the cache first makes getDrawingCache take a fresh snapshot of the current
     * picture, which is blurred and laid over the image as the scratch layer.
     */
    final void enableScratch() {
        skratchEnabled = true;

        mImage.destroyDrawingCache();


        mBtnScratch.setImageResource(R.drawable.selector_blur);
        Bitmap bitmap = mImage.getDrawingCache();
        try {
            Bitmap blurredBitmap = GaussianBlur.with(getActivity())
                    .size(200f)
                    .radius(10)
                    .render(bitmap);
            mImage.setForegroundBitmap(blurredBitmap);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        mImage.requestLayout();
        mImage.invalidate();
        mImage.setStrokeWidth(84);
        // Other listeners learn that scratch mode is on.
        FlashCardsApplication.getInstance().getBus().post(new ScratchModeEnabledEvent(true));
    }

    /**
     * Resets the scratch view, drops the cached snapshot and announces that scratch mode is off.
     */
    final void disableScratch() {
        skratchEnabled = false;
        mBtnScratch.setImageResource(R.drawable.selector_blur_empty);
        mImage.clear();
        mImage.destroyDrawingCache();
        FlashCardsApplication.getInstance().getBus().post(new ScratchModeEnabledEvent(false));
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("CardsPageFragment", "onStop");
        // Pairs with the register call in onStart, so events reach this page only while it is
        // started.
        FlashCardsApplication.getInstance().getBus().unregister(this);
        if (mediaManager.isVideoPlaying()) {
            mediaManager.releaseVideoPlayer();
        }
        // Icons are reset to their idle look when the page stops.
        mBtnPlayPause.setImageResource(R.drawable.selector_play);

        if (hasVideo) {
            mBtnVideo.setImageAlpha(255);
        }
        mBtnSound.setImageAlpha(255);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        FrameLayout view = (FrameLayout) getView();

        // Playback is stopped before the rebuild because the surface belongs to the old tree; the
        // image child is shown and keep-screen-on is cleared.
        if (mediaManager.isVideoPlaying()) {
            mediaManager.releaseVideoPlayer();
            mFlipper.setDisplayedChild(0);

            mBtnPlayPause.setVisibility(View.VISIBLE);
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // The old tree is dropped and init rebuilds it with the new orientation before it is put
        // back into the same wrapper.
        view.removeAllViews();
        init(newConfig);

        view.addView(mRootView);
        if (fileVideoDescriptor != null) {
            setVideoSize();
        }

        // Posted so the flipper is reset to the image after the new tree is attached.
        new Handler().post(() -> mFlipper.setDisplayedChild(0));
    }


    @Override
    public void onActivityCreated(
            Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without a card set the user is sent to the main menu with the back stack above it
        // cleared, and this activity is finished.
        if (mCardSetModel == null) {
            Intent intent = new Intent(getActivity(), MainMenuActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            getActivity().finish();
        }
    }

    private void updatePlayButton() {

        if (mBtnPlayPause == null)
            return;

        try {
            // A left edge of 0 is treated as not laid out yet; the check repeats every 100 ms,
            // disposing any pending timer so at most one retry is waiting.
            if (mBtnPlayPause.getLeft() == 0) {
                // not laid out yet, retry shortly
                if (timerSubscription != null) {
                    timerSubscription.dispose();
                }
                timerSubscription = Flowable.timer(100, TimeUnit.MILLISECONDS)
                        .onBackpressureDrop()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                new Consumer<Long>() {
                                    @Override
                                    public void accept(Long aLong) throws Exception {
                                        updatePlayButton();
                                    }
                                },
                                new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) throws Exception {
                                        // Timer errors are reported to Crashlytics instead of
                                        // crashing.
                                        FirebaseCrashlytics.getInstance().recordException(throwable);
                                    }
                                }
                        );
            } else {
                // Measures the card name with the caption's paint into txtBounds.
                txtBounds = new Rect();
                textPaint = mTVName.getPaint();
                textPaint.getTextBounds(mCardModel.getName(), 0, mCardModel
                        .getName()
                        .length(), txtBounds);

                //noinspection ConstantConditions
                if (((CardsActivity) getActivity()).getSlideShowState()) {
                    mBtnSound.setVisibility(View.INVISIBLE);
                    mBtnPlayPause.setImageResource(R.drawable.selector_pause);
                } else {

                    if (hasVideo) {
                        mBtnVideo.setImageAlpha(255);
                    } else {
                        mBtnVideo.setImageAlpha(125);
                    }
                    mBtnSound.setVisibility(View.VISIBLE);
                    mBtnPlayPause.setImageResource(R.drawable.selector_play);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    Bitmap imageDrawable;

    @Override
    public void setUserVisibleHint(
            boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);


        // Visibility changes can arrive before init or after onDestroyView; only then are views
        // left alone.
        if (isViewsInited) {
            //update views
            updatePlayButton();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration here is undone in onStop.
        FlashCardsApplication.getInstance().getBus().register(this);
    }

    @Override
    public void onViewCreated(
            View view,
            Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Sound button visibility follows the slideshow state at the time the view is created.
        if (((CardsActivity) getActivity()).getSlideShowState()) {
            mBtnSound.setVisibility(View.INVISIBLE);
        } else {
            mBtnSound.setVisibility(View.VISIBLE);
        }

        // Posted so the image child is shown after the view is attached.
        new Handler().post(() -> mFlipper.setDisplayedChild(0));
    }

    /**
     * Hide or show paginator depending on text
     */
    private void hideOrShowPaginator() {
        if (mTVName == null)
            return;
        Rect textRect = new Rect();
        mTVName.getGlobalVisibleRect(textRect);
        // The page counter is hidden when its right edge passes the caption's left edge and the
        // caption is visible; for example counter right 120 and caption left 100 hides it.
        int textLeft = mTVName.getLeft();

        int paginatorRight = mTvPageNumber.getRight();
        if (paginatorRight > textLeft && mTVName.getVisibility() == View.VISIBLE) {
            mTvPageNumber.setVisibility(View.INVISIBLE);
        } else {
            mTvPageNumber.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fits a 248:140 box into the image view's current bounds. For a 600x600 view the ratio 1.0 is
     * below 1.77, so the width is 600-4=596 and the height 600/1.77=338; for a 1000x500 view the
     * ratio 2.0 is above it, so the width is (int)(1.77*500)-4=881 and the height 500.
     */
    private void setVideoSize() {
        float bitmapHeight = 140f;
        float bitmapWidth = 248f;

        float aspectRatio = bitmapWidth / bitmapHeight;

        int origWidth = mImage.getRight() - mImage.getLeft();
        int origHeight = mImage.getBottom() - mImage.getTop();

        float aspectRatioImageView = (float) origWidth / origHeight;

        ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
        if (aspectRatio > aspectRatioImageView) {
            //narrow
            params.width = origWidth - 4;

            params.height = (int) (origWidth / aspectRatio);
        } else {
            //wide
            params.width = (int) (aspectRatio * origHeight) - 4;

            params.height = origHeight;
        }

        surfaceView.setLayoutParams(params);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the pre-draw listener in case the tree was never drawn.
        mRootView.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        isViewsInited = false;
        mTVName = null;
        mTvPageNumber = null;
        mImage.setImageBitmap(null);
        mImage = null;
        mBtnPlayPause = null;
        // The card bitmap is handed back to the Glide pool for reuse and dropped here.
        if (imageDrawable != null) {
            GlideBitmapPool.putBitmap(imageDrawable);
            imageDrawable = null;
        }

        txtBounds = null;
        textPaint = null;

        mBtnSound = null;

        try {
            // Closes the video descriptor opened in init; a close failure is only printed.
            if (fileVideoDescriptor != null) {
                fileVideoDescriptor.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public interface OnPageOpenedListener {
        void onPageOpened();
    }

    public interface OnPageChangedListener {
        void onPageChanged();
    }

    /**
     * onCreateView reads the set from CardsActivity, so a value set here before the view is
     * created is replaced then.
     */
    public void setCardSetModel(CardSet cardSetModel) {
        this.mCardSetModel = cardSetModel;
    }

    /**
     * Playback starts on mSurfaceHolder, which switchToVideo assigns before registering this
     * callback.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mediaManager.playVideo(fileVideoDescriptor, mSurfaceHolder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * Every started page mirrors the slideshow state: scratch, coloring and video buttons hide
     * while it runs and return afterwards by asset availability.
     */
    @Subscribe
    public void onSlideShowEnabledEvent(SlideshowEnabledEvent event) {
        if (event.isEnabled()) {
            mBtnScratch.setVisibility(View.INVISIBLE);
            mBtnColoring.setVisibility(View.INVISIBLE);
            mBtnVideo.setVisibility(View.INVISIBLE);
        } else {
            mBtnScratch.setVisibility(View.VISIBLE);
            showColoringBtn();
            showVideoButton();
        }
    }

    @Subscribe
    public void onCardOpenedEvent(CardOpenedEvent event) {
    }

    /**
     * Only the page whose position matches the scrolled page stops its playing video.
     */
    @Subscribe
    public void onPageScrollStartedEvent(PageScrollStartedEvent event) {
        if (event.getPosition() == position) {
            if (mediaManager.isVideoPlaying()) {
                switchToVideo(false);
            }
        }
    }

    /**
     * The listener is told when a video starts, with a stop callback, and when it stops.
     */
    public void setOnPlayVideoListener(OnPlayVideoListener onPlayVideoListener) {
        this.onPlayVideoListener = onPlayVideoListener;
    }

    /**
     * Switching on only acts when nothing plays: it ends scratch, sizes the surface, shows the
     * video child on top with a transparent format, registers this as surface callback so
     * surfaceCreated starts playback, hides the controls and keeps the screen on. Switching off
     * only acts while playing and reverses those steps.
     */
    private void switchToVideo(boolean switchTo) {
        if (switchTo) {
            if (!mediaManager.isVideoPlaying()) {

                if (skratchEnabled)
                    disableScratch();

                setVideoSize();
                mFlipper.setDisplayedChild(1);

                surfaceView.setZOrderOnTop(true);
                mSurfaceHolder = surfaceView.getHolder();

                mSurfaceHolder.setFormat(PixelFormat.TRANSPARENT);

                mSurfaceHolder.addCallback(getSurfaceCallback());

                mBtnPlayPause.setVisibility(View.INVISIBLE);
                mBtnScratch.setVisibility(View.INVISIBLE);
                mBtnSound.setVisibility(View.INVISIBLE);
                mBtnColoring.setVisibility(View.INVISIBLE);
                //noinspection all
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } else {
            if (mediaManager.isVideoPlaying()) {
                mediaManager.releaseVideoPlayer();

                mBtnPlayPause.setVisibility(View.VISIBLE);
                mBtnScratch.setVisibility(View.VISIBLE);
                mBtnSound.setVisibility(View.VISIBLE);
                showColoringBtn();
                mFlipper.setDisplayedChild(0);
                //noinspection all
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    /**
     * Changes the position used for sounds and scroll matching; the counter text changes only on
     * the next init.
     */
    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Returns this fragment, which implements the surface callbacks.
     */
    public SurfaceHolder.Callback getSurfaceCallback() {
        return this;
    }
}
