/*
 * Runs one jigsaw round per card: the picture is cut into a grid of pieces and shuffled, and the
 * player drags pieces onto one another to swap their places. getNextPuzzle starts a timed chain
 * that sets the title. setBitmap then loads the picture, fixPuzzleViewSize scales the image view,
 * and once that layout settles generatePuzzleViews cuts and places the pieces and shuffle deals
 * them out. Each drop swaps two pieces and schedules onNext. onNext either finishes the round
 * through onSolved and the complete view or, when called from the Next button, moves on to another
 * card. Saved state keeps each piece's coordinate index so a recreated fragment can restore the
 * same order.
 */
package com.vallavio.android.flashcards.puzzle;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.vallavio.android.flashcards.CardsBaseFragment;
import com.vallavio.android.flashcards.FlashCardsApplication;
import com.vallavio.android.flashcards.R;
import com.vallavio.android.flashcards.events.ForceUpdatePuzzleViewEvent;
import com.vallavio.android.flashcards.listeners.OnChildFragmentReady;
import com.vallavio.android.flashcards.model.Card;
import com.vallavio.android.flashcards.util.AnalyticsUtil;
import com.vallavio.android.flashcards.util.TextViewUtils;
import com.vallavio.android.flashcards.util.Utils;
import com.vallavio.android.flashcards.view.DragContainer;
import com.squareup.otto.Subscribe;
import com.vansuita.gaussianblur.GaussianBlur;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves as touch and drag listener for every piece, so one instance both starts each drag and
 * performs the swap on drop.
 */
public class PuzzlePageFragment extends CardsBaseFragment implements View.OnTouchListener, View.OnDragListener {
    private final static String TAG = PuzzlePageFragment.class.getSimpleName();

//////////////////////////////////////////////////////////
////// Static Fields
//////////////////////////////////////////////////////////

    private static final String SAVED_BUNDLE_TAG = "saved_bundle";

//////////////////////////////////////////////////////////
////// Fields
//////////////////////////////////////////////////////////

    // Data

    private PuzzleGrid mPuzzleGrid;

    /**
     * Current card (image + puzzle)
     */
    private Card mCard;

    /**
     * Puzzle bitmap
     */
    private Bitmap mBitmap;

    /**
     * Bundle containing the saved state of this fragment
     */
    private Bundle savedState = null;

    // Puzzle

    private int actW;
    /**
     * actW and actH hold the size in pixels at which the picture is actually drawn inside mImage,
     * read from the image matrix after layout. They are kept so a grid change from the settings
     * dialog can rebuild the pieces at the same size.
     */
    private int actH;

    /**
     * List of puzzle items (views on the screen)
     */
    private ArrayList<PuzzleItem> puzzleItems;
    /**
     * Coordinates of the puzzle items
     */
    private ArrayList<PuzzleItem.Coord> puzzleItemsCoords;

    // Views

    /**
     * Root view, contains all views
     */
    private ViewGroup rootView;

    /**
     * When true, the full picture is flashed before the pieces appear, and showing the board waits
     * 500 ms.
     */
    private boolean mShowHelp;

    /**
     * Guards the card sound so it plays once per card; getNextPuzzle resets it, and a forced view
     * update sets it so no sound plays.
     */
    private boolean initSoundPlayed;

    /**
     * View shown when a puzzle is completed
     */
    private View llComplete;

    /**
     * Main Container, where puzzle items are draggable
     */
    private DragContainer dragContainer;

    // Images, Text Views

    private Integer defTextHeight;

    private AppCompatTextView title;

    private ImageView mImage;
    /**
     * Frame behind the picture; generatePuzzleViews sizes it 5% of the smaller drawn side larger
     * than the picture and centres it there.
     */
    private View mImageShadow;

    /**
     * Shows a blurred copy of the card bitmap at low alpha; its bitmap is recycled before each new
     * puzzle.
     */
    private AppCompatImageView blurredBg;


    private AppCompatImageView btnHome;
    private AppCompatImageView btnSettings;

    private AppCompatImageView btnNext;

    private RelativeLayout puzzleView;

    // Global Layout Listeners (save in order to cancel when needed)

    private ViewTreeObserver.OnGlobalLayoutListener puzzleViewGlobalListener;
    /** The check that a drop schedules, cancelled when the next puzzle is set up. */
    private Runnable dropCheck;
    /**
     * Layout listeners are stored so they can be removed once they fire or before a new puzzle
     * starts, which keeps a stale callback from building pieces for an old card.
     */
    private ViewTreeObserver.OnGlobalLayoutListener imageViewGlobalListener;

    // Animations

    private ConcurrentHashMap<View, AnimatorSet> mAnimationSet = new ConcurrentHashMap<>();

//////////////////////////////////////////////////////////
////// Overridden Methods
//////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the nested bundle written by onSaveInstanceState; the piece order is stored inside
        // it under the same key, and shuffle uses it only if its size matches the grid.
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            savedState = savedInstanceState.getBundle(SAVED_BUNDLE_TAG);
            if (savedState != null) {
                restoredCoords = savedState.getIntegerArrayList(SAVED_BUNDLE_TAG);
            }
        }
    }


    /**
     * Allows the help flash once per level. onNext sets it, the first image layout after a new
     * picture clears it, and a forced view update clears it so a resize does not repeat the flash.
     */
    private boolean ShowHelpWhenNextLevel = true;

    @Override
    public void onDestroyView() {
        // Bitmaps are recycled and pieces cleaned while the views still exist, before super tears
        // the view down.
        cleanBitmap();
        cleanBlurredBitmap();
        cleanPuzzle();
        super.onDestroyView();
        // With the restored order dropped, pieces built later are shuffled afresh.
        restoredCoords = null;
    }

    /**
     * Records, for each piece in list order, the index of the coordinate it currently occupies:
     * [5, 0, 3, ...] means piece 0 sits on slot 5. The list is also stored in restoredCoords. With
     * no pieces, an empty bundle is returned.
     */
    private Bundle saveState() {
        Bundle state = new Bundle();
        if (puzzleItems != null && !puzzleItems.isEmpty()) {
            restoredCoords = new ArrayList<>(puzzleItems.size());
            for (PuzzleItem pi : puzzleItems) {
                restoredCoords.add(pi.getCurPos().index);
            }
            state.putIntegerArrayList(SAVED_BUNDLE_TAG, restoredCoords);
        }
        return state;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBundle(SAVED_BUNDLE_TAG, saveState());
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_puzzle, container, false);
        dragContainer = rootView.findViewById(R.id.dragContainer);

        btnHome = rootView.findViewById(R.id.btnHome);
        btnSettings = rootView.findViewById(R.id.btnSettings);
        btnNext = rootView.findViewById(R.id.btnNext);
        title = rootView.findViewById(R.id.title);
        // The title is shown only when signing is enabled; getNextPuzzle applies the same check
        // again after filling it in.
        title.setVisibility(FlashCardsApplication.getInstance().isSigningEnabled() ? View.VISIBLE : View.GONE);
        blurredBg = rootView.findViewById(R.id.blurredBg);

        mImageShadow = rootView.findViewById(R.id.mImageRoot);
        mImage = rootView.findViewById(R.id.mImage);
        puzzleView = rootView.findViewById(R.id.puzzleView);
        llComplete = rootView.findViewById(R.id.llComplete);

        // Tapping the board shakes each piece that is out of place. Next and the board stay
        // unclickable for 500 ms when at least one piece is in place; otherwise they are
        // re-enabled on the next post.
        puzzleView.setOnClickListener(view -> {
            btnNext.setClickable(false);
            puzzleView.setClickable(false);
            boolean someIsSolved = false;
            if (puzzleItems != null && !puzzleItems.isEmpty()) {
                for (PuzzleItem puzzleItem : puzzleItems) {
                    boolean inCorrectPos = puzzleItem.inCorrectPos(puzzleItems);
                    if (!inCorrectPos) {
                        puzzleItem.shake();
                    }
                    someIsSolved |= inCorrectPos;
                }
            }
            puzzleView.postDelayed(() -> {
                btnNext.setClickable(true);
                puzzleView.setClickable(true);
            }, someIsSolved ? 500 : 0);
        });

        btnHome.setOnClickListener(view -> {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        });

        btnSettings.setOnClickListener(view -> {

            PuzzleSettingDialog dialog = new PuzzleSettingDialog(getActivity());
            // The dialog reports a grid and a help flag. Pieces are rebuilt only when the grid
            // differs, using the last measured actW and actH, so the current picture is re-cut
            // without reloading; this needs mBitmap to be loaded.
            dialog.setDoneListener((puzzleGrid, showHelp) -> {
                mShowHelp = showHelp;
                if (mPuzzleGrid != puzzleGrid) {
                    mPuzzleGrid = puzzleGrid;
                    generatePuzzleViews(actW, actH);
                }
            });

            // A failure to make the dialog window transparent is ignored, and the dialog is shown
            // anyway.
            try {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            } catch (Exception e) {
            }
            dialog.show();
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        });

        // Next stays disabled until generatePuzzleViews has placed the pieces, or until setBitmap
        // finds no picture.
        btnNext.setClickable(false);
        btnNext.setOnClickListener(view -> onNext(true));


        llComplete.setClickable(false);
        llComplete.setOnClickListener(view -> {
            llComplete.setClickable(false);
            hideCompleteView();
        });

        // Grid and help settings start from the app-wide values; the settings dialog changes them
        // for this fragment only.
        mPuzzleGrid = FlashCardsApplication.getInstance().getPuzzleGrid();
        mShowHelp = FlashCardsApplication.getInstance().showPuzzleHelp();

        mActivity = (PuzzleActivity) getActivity();
        // getNextCard(false) supplies the first card; onFailed and hideCompleteView pass true when
        // moving on.
        mCard = mActivity.getNextCard(false);

        // Starts the chain that fills the title, loads the picture and cuts the pieces. All of it
        // runs after later layouts and posts, so nothing is measured here yet.
        getNextPuzzle();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The hosting activity must implement OnChildFragmentReady, otherwise the cast throws
        // ClassCastException.
        OnChildFragmentReady parentActivity = (OnChildFragmentReady) getActivity();
        if (parentActivity != null) {
            parentActivity.onChildFragmentReady();
        }
    }

    /**
     * Pieces are locked first so nothing moves while the result is decided. After a drop (false),
     * an unsolved puzzle just unlocks everything again. From the Next button (true), an unsolved
     * puzzle moves straight to another card. isSolved is false when there are no pieces, so Next
     * on an empty board also moves on.
     */
    private void onNext(boolean fromNextButton) {
        btnNext.setClickable(false);
        ShowHelpWhenNextLevel = true;
        if (puzzleItems != null && !puzzleItems.isEmpty()) {
            for (PuzzleItem puzzleItem : puzzleItems) {
                puzzleItem.setClickable(false);
            }
        }
        if (isSolved()) {
            onSolved();
        } else {
            if (fromNextButton) {
                onFailed();
            } else {
                btnNext.setClickable(true);
                if (puzzleItems != null && !puzzleItems.isEmpty()) {
                    for (PuzzleItem puzzleItem : puzzleItems) {
                        puzzleItem.setClickable(true);
                    }
                }

            }
        }
    }

    /**
     * Fades the shadow and the full picture in over 1000 ms above the pieces. restoredCoords is
     * cleared so a saved order is not applied to the next card.
     */
    private void onSolved() {
        showFullImage(mImageShadow, 1000);
        showFullImage(mImage, 1000);

        FlashCardsApplication.getInstance().getMediaManager().getFindCardsMediaManager().playCorrectAnswer();
        showCompleteView();

        restoredCoords = null;
    }

    private void onFailed() {
        restoredCoords = null;
        mCard = mActivity.getNextCard(true);
        getNextPuzzle();
    }


    /**
     * Fades the complete view in over 500 ms after a 1500 ms wait, so it is fully shown about 2 s
     * after solving. It becomes clickable only when the fade has ended, so a tap cannot land
     * mid-fade.
     */
    private void showCompleteView() {
        ObjectAnimator animation1 = ObjectAnimator.ofFloat(llComplete, "alpha", 0f, 1f);
        animation1.setStartDelay(1500);
        animation1.setDuration(500);


        AnimatorSet set = new AnimatorSet();
        set.play(animation1);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                llComplete.setAlpha(0);
                llComplete.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                llComplete.setClickable(true);
            }
        });
        set.start();
    }

    /**
     * The view stays visible but unclickable during the 500 ms fade-out; the next card is fetched
     * only when the fade ends.
     */
    private void hideCompleteView() {
        ObjectAnimator animation1 = ObjectAnimator.ofFloat(llComplete, "alpha", 1f, 0f);
        animation1.setDuration(500);

        AnimatorSet set = new AnimatorSet();
        set.play(animation1);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                llComplete.setVisibility(View.VISIBLE);
                llComplete.setClickable(false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                llComplete.setVisibility(View.GONE);
                mCard = mActivity.getNextCard(true);
                getNextPuzzle();
            }
        });
        set.start();
    }

    /**
     * Removes the pending board layout listener, if there is one, and clears the field so a second
     * call does nothing.
     */
    private void removePuzzleListener() {
        if (puzzleViewGlobalListener != null) {
            puzzleView.getViewTreeObserver().removeOnGlobalLayoutListener(puzzleViewGlobalListener);
            puzzleViewGlobalListener = null;
        }
    }

    private void removeImageListener() {
        if (imageViewGlobalListener != null) {
            mImage.getViewTreeObserver().removeOnGlobalLayoutListener(imageViewGlobalListener);
            imageViewGlobalListener = null;
        }
    }

    private PuzzleActivity mActivity;

    /**
     * Setup the next puzzle (clean, title, image and puzzle pieces)
     */
    private void getNextPuzzle() {
        // Resets the round before the title step starts. It hides the image views and the board,
        // removes the pieces, cancels a pending drop check and layout listener, cancels the help
        // animations and recycles the bitmaps.
        initSoundPlayed = false;
        mImageShadow.setVisibility(View.INVISIBLE);
        mImageShadow.clearAnimation();

        mImage.setVisibility(View.INVISIBLE);
        mImage.clearAnimation();

        puzzleView.setVisibility(View.INVISIBLE);
        puzzleView.removeAllViews();
        puzzleView.removeCallbacks(dropCheck);
        removePuzzleListener();

        // Cancelling fires each set's onAnimationEnd, which removes that set from mAnimationSet;
        // the concurrent map's iterator tolerates this removal during the loop.
        for (AnimatorSet set : mAnimationSet.values()) {
            set.cancel();
        }
        mAnimationSet.clear();

        cleanBitmap();
        cleanBlurredBitmap();
        cleanPuzzle();

        // clean text view
        title.setVisibility(View.INVISIBLE);
        // Runs once, on the title's next layout. The first measured height becomes defTextHeight,
        // and later rounds reset the title to that height before the new text is set.
        title.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                title.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                if (defTextHeight != null) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) title.getLayoutParams();
                    params.height = defTextHeight;
                    title.setLayoutParams(params);
                } else if (title.getHeight() > 0) {
                    defTextHeight = title.getHeight();
                }

                // Three 50 ms posts let each step lay out before the next: set the text, then set
                // the height to the text's StaticLayout height capped at defTextHeight, then show
                // the title and load the picture. For example, a 120 px default and a one-line
                // name needing 60 px give a 60 px title.
                title.postDelayed(() -> {
                    TextViewUtils.setFormattedText(title, mCard.getName());

                    title.postDelayed(() -> {

                        if (defTextHeight != null) {
                            float size = getTextHeight(title.getText(), title.getPaint(), title.getWidth(), title.getTextSize());
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) title.getLayoutParams();
                            params.height = (int) Math.min(defTextHeight, size);
                            title.setLayoutParams(params);
                        }
                        title.postDelayed(() -> {
                            title.setVisibility(FlashCardsApplication.getInstance().isSigningEnabled() ? View.VISIBLE : View.GONE);
                            AnalyticsUtil.getInstance().logLevelStart(5, mCard);
                            // The picture loads at once if the board already has a size; otherwise
                            // it loads on the board's next layout.
                            if (puzzleView.getWidth() != 0 && puzzleView.getHeight() != 0) {
                                setBitmap();
                            } else {
                                puzzleViewGlobalListener = () -> {
                                    removePuzzleListener();
                                    setBitmap();
                                };
                                puzzleView.getViewTreeObserver().addOnGlobalLayoutListener(puzzleViewGlobalListener);
                            }
                        }, 50);
                    }, 50);
                }, 50);
            }
        });
    }

    /**
     * True only when every piece reports its correct place; an empty or missing list counts as
     * unsolved.
     */
    private boolean isSolved() {
        if (puzzleItems != null && !puzzleItems.isEmpty()) {
            for (PuzzleItem puzzleItem : puzzleItems) {
                if (!puzzleItem.inCorrectPos(puzzleItems)) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }


    /**
     * Loads the card picture from the expansion file, requested at 256 by 256, and shows it. The
     * blurred background is rendered from an ARGB_8888 copy. When the bitmap is null, the copy
     * throws NullPointerException, which is caught and leaves the background empty.
     */
    private void setBitmap() {

        // load the card bitmap and use a blurred copy of it as background
        mBitmap = Utils.getBitmapFromExpansionFile(getBitmapName(), 256, 256, false);
        mImage.setImageDrawable(null);
        mImage.setImageBitmap(mBitmap);
        try {
            blurredBg.setImageBitmap(GaussianBlur.with(getActivity())
                    .size(50)
                    .radius(3)
                    .render(mBitmap.copy(Bitmap.Config.ARGB_8888, false)));
            blurredBg.setImageAlpha(50);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // Without a picture there is nothing to cut, so Next is left to move on to another card.
        if (mBitmap == null) {
            btnNext.setClickable(true);
            return;
        }

        // Sizing goes on only when a picture exists, because fixPuzzleViewSize reads the
        // drawable's intrinsic size.
        fixPuzzleViewSize();
    }


    /**
     * Received from the bus only while the fragment is started. Re-measures the picture and
     * rebuilds the pieces without the help flash or the card sound; the pieces are reshuffled
     * unless restoredCoords matches the grid.
     */
    @Subscribe
    public void onForceUpdatePuzzleViewEvent(ForceUpdatePuzzleViewEvent event) {
        if (mImage != null && blurredBg != null) {
            ShowHelpWhenNextLevel = false;
            initSoundPlayed = true;
            fixPuzzleViewSize();
        }
    }

    /**
     * Recycles the card bitmap and cleans each piece but keeps the list object; cleanPuzzle also
     * drops both lists.
     */
    private void cleanBitmap() {
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }

        if (puzzleItems != null && !puzzleItems.isEmpty()) {
            for (PuzzleItem pi : puzzleItems) {
                pi.clean();
            }
            puzzleItems.clear();
        }
    }

    private void cleanBlurredBitmap() {
        // Recycles the bitmap held by the background view, then clears the view so it never draws
        // the recycled bitmap.
        BitmapDrawable bitmapDrawable = ((BitmapDrawable) blurredBg.getDrawable());
        if (bitmapDrawable != null && bitmapDrawable.getBitmap() != null) {
            bitmapDrawable.getBitmap().recycle();
        }
        blurredBg.setImageBitmap(null);
    }

    private void cleanPuzzle() {
        if (puzzleItems != null) {
            for (PuzzleItem pi : puzzleItems) {
                pi.clean();
            }
            puzzleItems.clear();
        }
        puzzleItems = null;
        puzzleItemsCoords = null;
    }

    /**
     * Scales mImage to the largest size that fits the root view while keeping the picture's aspect
     * ratio. A 256 by 256 picture in a 1080 by 1920 root gives ratios 4.22 and 7.5, so the view
     * becomes 1080 by 1080.
     */
    private void fixPuzzleViewSize() {
        int maxWidth = rootView.getWidth();
        int maxHeight = rootView.getHeight();

        float widthRatio = ((float) maxWidth) / ((float) mImage.getDrawable().getIntrinsicWidth());
        float heightRatio = ((float) maxHeight) / ((float) mImage.getDrawable().getIntrinsicHeight());
        float finalRatio = Math.min(widthRatio, heightRatio);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mImage.getLayoutParams();
        params.width = (int) (mImage.getDrawable().getIntrinsicWidth() * finalRatio);
        params.height = (int) (mImage.getDrawable().getIntrinsicHeight() * finalRatio);
        mImage.setLayoutParams(params);

        // After that layout, the image matrix scale gives the size at which the picture is
        // actually drawn, which can differ from the view size, and the pieces are cut to fit that
        // drawn area. The help flash runs here at most once per level.
        imageViewGlobalListener = () -> {
            removeImageListener();

            if (mShowHelp && ShowHelpWhenNextLevel) {
                ShowHelpWhenNextLevel = false;
                showFullImageAndHide(mImageShadow, 500, 700, 2500);
                showFullImageAndHide(mImage, 500, 700, 2500);
            }
            final float[] imageMatrixValues = new float[9];
            mImage.getImageMatrix().getValues(imageMatrixValues);

            final float scaleX = imageMatrixValues[Matrix.MSCALE_X];
            final float scaleY = imageMatrixValues[Matrix.MSCALE_Y];

            final Drawable d = mImage.getDrawable();
            final int origW = d.getIntrinsicWidth();
            final int origH = d.getIntrinsicHeight();
            actW = Math.round(origW * scaleX);
            actH = Math.round(origH * scaleY);
            generatePuzzleViews(actW, actH);
        };
        mImage.getViewTreeObserver().addOnGlobalLayoutListener(imageViewGlobalListener);
    }

    /**
     * Rebuilds every piece from mBitmap, which must already be loaded, for a drawn size of originW
     * by originH.
     */
    private void generatePuzzleViews(int originW, int originH) {

        puzzleView.setVisibility(View.INVISIBLE);
        puzzleView.removeAllViews();
        cleanPuzzle();

        // The defaults are three rows by four columns, which TYPE_4X3 keeps; any grid other than
        // the three named falls back to 2 by 2.
        int t_row = 3;
        int t_col = 4;

        switch (mPuzzleGrid) {
            case TYPE_3X3:
                t_row = 3;
                t_col = 3;
                break;
            case TYPE_4X3:
                break;
            case TYPE_4X4:
                t_row = 4;
                t_col = 4;
                break;
            default:
                t_row = 2;
                t_col = 2;
                break;
        }

        // gap between pieces in the source bitmap
        final int borderSize = Math.min((int) (mBitmap.getWidth() * 0f), (int) (mBitmap.getHeight() * 0f));

        // piece measures
        int pieceWidth = (mBitmap.getWidth() - borderSize * (t_col - 1)) / t_col;
        // Both border sizes are multiplied by 0f, so they are 0 and the pieces touch. Integer
        // division drops leftovers: a 256 by 256 bitmap in four columns and three rows gives 64 by
        // 85 pieces, and the bottom pixel row is never used.
        int pieceHeight = (mBitmap.getHeight() - borderSize * (t_row - 1)) / t_row;

        // gap between pieces on the screen
        final int targetBorderSize = Math.min((int) (originW * 0f), (int) (originH * 0f));

        // target measures
        int targetWidth = (originW - targetBorderSize * (t_col - 1)) / t_col;
        // The same division gives the screen slots: a drawn picture of 1080 by 1080 yields slots
        // of 270 by 360.
        int targetHeight = (originH - targetBorderSize * (t_row - 1)) / t_row;

        int index;

        // create puzzle lists
        puzzleItems = new ArrayList<>(t_row * t_col);
        puzzleItemsCoords = new ArrayList<>(t_row * t_col);

        final int[] mImageLocationOnScreen = new int[2];
        mImage.getLocationInWindow(mImageLocationOnScreen);

        // The picture's window rectangle is shifted by the visible frame's left edge and the
        // content view's top. This gives coordinates relative to the content area, which are then
        // used as margins on the board.
        Rect mImageRect = new Rect(mImageLocationOnScreen[0],
                mImageLocationOnScreen[1],
                mImageLocationOnScreen[0] + originW,
                mImageLocationOnScreen[1] + originH);

        // The location array is reused here to hold the content view's position.
        mImage.getRootView().findViewById(R.id.content).getLocationInWindow(mImageLocationOnScreen);
        Rect windowRect = new Rect();
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(windowRect);

        mImageRect.offset(-windowRect.left,
                -mImageLocationOnScreen[1]);

        // The shadow is larger than the picture by 5% of the smaller drawn side. For 1080 by 1080
        // that is 54, so the shadow is 1134 px square and its margins move back 27 px to keep it
        // centred.
        final float scaleCoefficient = Math.min(actW * 0.05f, actH * 0.05f);

        float scaledW = actW + scaleCoefficient;
        float scaledH = actH + scaleCoefficient;

        RelativeLayout.LayoutParams mImageShadowParams = (RelativeLayout.LayoutParams) mImageShadow.getLayoutParams();
        mImageShadowParams.leftMargin = mImageRect.left + (mImage.getWidth() - originW) / 2 - (int) ((scaledW - actW) / 2);
        mImageShadowParams.topMargin = mImageRect.top + (mImage.getHeight() - originH) / 2 - (int) ((scaledH - actH) / 2);
        mImageShadowParams.width = (int) scaledW;
        mImageShadowParams.height = (int) scaledH;
        mImageShadow.setLayoutParams(mImageShadowParams);

        for (int i = 0; i < t_row; i++) {
            for (int j = 0; j < t_col; j++) {


                int xPos = j * pieceWidth + j * borderSize;
                int yPos = i * pieceHeight + i * borderSize;
                Bitmap piece = Bitmap.createBitmap(mBitmap, xPos, yPos,
                        pieceWidth, pieceHeight);

                // The index counts row-major: row 1, column 2 in a four-column grid is 6. It marks
                // the slot where this piece belongs.
                index = i * t_col + j;

                // Each slot position adds the offset that centres the drawn picture inside mImage
                // to the image's content-relative corner.
                int curPosX = j * targetWidth + j * targetBorderSize + (mImageRect.left + (mImage.getWidth() - originW) / 2);
                int curPosY = i * targetHeight + i * targetBorderSize + (mImageRect.top + (mImage.getHeight() - originH) / 2);

                PuzzleItem.Coord coord = new PuzzleItem.Coord(curPosX, curPosY, index);


                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.leftMargin = curPosX;
                params.topMargin = curPosY;
                params.width = targetWidth;
                params.height = targetHeight;


                PuzzleItem view = new PuzzleItem(getActivity());
                view.setBitmap(piece);
                view.setLayoutParams(params);
                view.setMinimumHeight(pieceHeight);
                view.setMinimumWidth(pieceWidth);
                view.setOnDragListener(this);
                view.setOnTouchListener(this);
                view.setBitmap(piece);
                view.setDefPos(coord);
                // The tag holds the slot position as "x y".
                view.setTag(curPosX + " " + curPosY);


                // puzzleItemsCoords is filled in index order, and the restore branch of shuffle
                // relies on that order.
                puzzleItemsCoords.add(coord);
                puzzleView.addView(view);
                puzzleItems.add(view);

            }
        }

        // shuffle assigns every piece a coordinate, and it runs only after all pieces have been
        // added.
        shuffle();

        // With help on, the board appears 500 ms later, while the help flash is running. In both
        // paths Next is enabled and the card sound plays once.
        if (!mShowHelp) {
            puzzleView.setVisibility(View.VISIBLE);
            btnNext.setClickable(true);
            if (!initSoundPlayed) {
                initSoundPlayed = true;
                playCardSound();
            }
        } else {
            puzzleView.postDelayed(() -> {
                puzzleView.setVisibility(View.VISIBLE);
                btnNext.setClickable(true);
                if (!initSoundPlayed) {
                    initSoundPlayed = true;
                    playCardSound();
                }
            }, 500);
        }
    }

    /**
     * Saved coordinate index per piece, in list order; null or empty means the pieces get a fresh
     * shuffle.
     */
    private ArrayList<Integer> restoredCoords;

    /**
     * Without a saved order of matching size, the coordinates are shuffled and dealt to the pieces
     * in list order. This repeats until inCorrectPos(null) is false for every piece, so no piece
     * starts on its own slot.
     */
    private void shuffle() {
        if (restoredCoords == null || restoredCoords.isEmpty() || restoredCoords.size() != puzzleItemsCoords.size()) {

            // reshuffle until no piece sits in its correct place
            boolean shuffle = true;
            while (shuffle) {
                Collections.shuffle(puzzleItemsCoords);
                for (int i = 0; i < puzzleItemsCoords.size(); i++) {
                    PuzzleItem.Coord coord = puzzleItemsCoords.get(i);
                    PuzzleItem puzzleItem = puzzleItems.get(i);
                    puzzleItem.setPos(coord);
                }
                shuffle = false;
                for (PuzzleItem puzzleItem : puzzleItems) {
                    if (puzzleItem.inCorrectPos(null)) {
                        shuffle = true;
                        break;
                    }
                }
            }

        } else {

            // The coordinates are still in index order here, so get(index) picks slot index. A
            // saved [2, 0, 1, 3] puts piece 0 on slot 2 and piece 1 on slot 0.
            ArrayList<PuzzleItem.Coord> coords = new ArrayList<>(puzzleItemsCoords.size());
            for (Integer index : restoredCoords) {
                coords.add(puzzleItemsCoords.get(index));
            }
            puzzleItemsCoords = coords;

            for (int i = 0; i < puzzleItemsCoords.size(); i++) {
                PuzzleItem.Coord coord = puzzleItemsCoords.get(i);
                PuzzleItem puzzleItem = puzzleItems.get(i);
                puzzleItem.setPos(coord);
            }
        }

    }

    /**
     * Get the current bitmap's asset name
     *
     * @return the current asset name
     */
    private String getBitmapName() {
        return "cards/" + mCard.getImage() + ".jpg";
    }

    /**
     * Show the full image, in a soft way
     *
     * @param animatedView The animated view to soft show
     * @param duration      The total time used to show the image
     */
    private void showFullImage(final View animatedView, int duration) {
        //////////////////////////////////////
        /// Initial Image Animation State ///
        //////////////////////////////////////

        animatedView.setVisibility(View.INVISIBLE);
        // The view starts invisible at zero alpha and becomes visible when the animation starts,
        // after the 50 ms delay. Every call also plays the correct-answer sound.
        animatedView.setAlpha(0f);

        ///////////////////////////
        /// Alpha Animation Set ///
        ///////////////////////////

        ObjectAnimator animation1 = ObjectAnimator.ofFloat(animatedView, "alpha", 0f, 1f);
        animation1.setDuration(duration);
        animation1.setStartDelay(50);

        AnimatorSet set = new AnimatorSet();
        set.play(animation1);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(final Animator animation) {
                super.onAnimationStart(animation);
                animatedView.setVisibility(View.VISIBLE);
            }
        });
        set.start();

        FlashCardsApplication.getInstance().getMediaManager().getFindCardsMediaManager().playCorrectAnswer();
    }

    /**
     * Show the full image, in a soft way, then hide it again
     *
     * @param animatedView The animated view to soft show
     * @param duration1     The total time used to show the image
     */
    private void showFullImageAndHide(final View animatedView, int duration1, int duration2, int delay) {
        //////////////////////////////////////
        /// Initial Image Animation State ///
        //////////////////////////////////////

        animatedView.setVisibility(View.INVISIBLE);
        // Fades in over duration1, holds for delay, then fades out over duration2. For the help
        // flash that is 500, 2500 and 700 ms, 3700 ms in all. The view is clickable only while the
        // animation runs.
        animatedView.setAlpha(0f);

        ///////////////////////////
        /// Alpha Animation Set ///
        ///////////////////////////

        ObjectAnimator animation1 = ObjectAnimator.ofFloat(animatedView, "alpha", 0f, 1f);
        animation1.setDuration(duration1);

        ObjectAnimator animation2 = ObjectAnimator.ofFloat(animatedView, "alpha", 1f, 0f);
        animation2.setDuration(duration2);
        animation2.setStartDelay(delay);

        AnimatorSet set = new AnimatorSet();
        set.play(animation2).after(animation1);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(final Animator animation) {
                super.onAnimationStart(animation);
                animatedView.setVisibility(View.VISIBLE);
                animatedView.setClickable(true);
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                super.onAnimationEnd(animation);
                animatedView.setVisibility(View.INVISIBLE);
                animatedView.setAlpha(0f);
                animatedView.setClickable(false);
                // Removing the set when it ends keeps only running sets in mAnimationSet;
                // getNextPuzzle cancels whatever remains.
                mAnimationSet.remove(animatedView);
            }
        });
        set.start();
        mAnimationSet.put(animatedView, set);
    }

    /**
     * Play this card associated sound
     */
    private void playCardSound() {
        // Plays the card's main sound unless the app locks sounds or no card is set.
        boolean lockSound = FlashCardsApplication.getInstance().shouldLockSound();
        if (mCard != null && !lockSound) {
            FlashCardsApplication.getInstance().getMediaManager().getFindCardsMediaManager().playMainSound(Utils.getMainSoundDescriptor(mCard.getSound(), false), null);
        }
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        // Each piece is its own drop target. On a drop, the dragged piece from getLocalState and
        // the target swap coordinates and both clear their drop; a drop on itself swaps nothing.
        // The result check runs 500 ms after the swap through dropCheck, and getNextPuzzle cancels
        // it if a new puzzle starts first.
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                break;
            case DragEvent.ACTION_DRAG_ENTERED:
                break;
            case DragEvent.ACTION_DRAG_LOCATION:
                break;
            case DragEvent.ACTION_DRAG_EXITED:
                break;
            case DragEvent.ACTION_DROP:
                PuzzleItem from = (PuzzleItem) event.getLocalState();// from
                if (from != null && from != v) {
                    from.setDrop(null);
                    PuzzleItem puzzleItem = ((PuzzleItem) v);
                    puzzleItem.setDrop(null);
                    PuzzleItem.Coord coord = from.getCurPos();
                    from.move(puzzleItem.getCurPos());
                    puzzleItem.move(coord);
                    puzzleView.postDelayed(dropCheck = () -> {
                        onNext(false);
                    }, 500);
                }
                v.setVisibility(View.VISIBLE);
                break;
            // Every listening piece receives the drag-ended event. Any piece that still holds a
            // drop is moved back to its current coordinate, and then its drop is cleared.
            case DragEvent.ACTION_DRAG_ENDED:
                dragContainer.cleanTarget();
                PuzzleItem targetView = ((PuzzleItem) v);
                if (targetView.getDrop() != null) {
                    targetView.moveToCurrent();
                }
                targetView.setDrop(null);
                return true;
            default:
                return false;
        }

        return true;
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A press starts a drag with the piece as local state, which onDrag reads back as the
        // dragged piece; bringing the piece to the front draws it above its neighbours.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            dragContainer.startDragChild((PuzzleItem) v, null, v, 0);

            v.bringToFront();
            v.invalidate();
            return true;
        }
        return false;
    }

    /**
     * Computes the needed vertical space for the text.
     *
     * @param source    Text
     * @param paint     The text view paint object
     * @param width     The width of the text view
     * @param textSize  The text size
     * @return          Needed height for the text, based on the width, paint and textSize
     */
    private int getTextHeight(CharSequence source, TextPaint paint, int width, float textSize) {
        // The paint is copied so that setting the size leaves the title's own paint unchanged. The
        // layout uses line spacing 1.0, no extra spacing, and includes padding in the height.
        TextPaint textPaint = new TextPaint(paint);
        textPaint.setTextSize(textSize);

        StaticLayout staticLayout = new StaticLayout(source, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
        return staticLayout.getHeight();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering on start and unregistering on stop limit event delivery to the time the
        // fragment is started.
        FlashCardsApplication.getInstance().getBus().register(this);
    }

    @Override
    public void onStop() {
        FlashCardsApplication.getInstance().getBus().unregister(this);
        super.onStop();
    }

}
