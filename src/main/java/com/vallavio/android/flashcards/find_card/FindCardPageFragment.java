/*
 * Runs one "find the card" round: the name of the target card selectedCards[0] can be shown, with
 * four images, and the player taps the matching image. randomCardIdxs maps each screen position to
 * an index in selectedCards, and the position holding 0 is the right answer. onLevelRestart clears
 * the marks and, for new cards, gets them from FindCardActivity. It then stages the layout through
 * a global layout listener and three chained 20 ms posts before loading bitmaps. A correct tap
 * schedules a Timer task that, 2 s later, either starts the next round itself or sets
 * isReadyForNext so the player's taps can. Bitmaps go back to GlideBitmapPool before new ones load
 * and again when the view is destroyed.
 */
package com.vallavio.android.flashcards.find_card;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.glidebitmappool.GlideBitmapPool;
import com.vallavio.android.flashcards.CardsBaseFragment;
import com.vallavio.android.flashcards.FlashCardsApplication;
import com.vallavio.android.flashcards.R;
import com.vallavio.android.flashcards.listeners.OnChildFragmentReady;
import com.vallavio.android.flashcards.model.Card;
import com.vallavio.android.flashcards.util.AnalyticsUtil;
import com.vallavio.android.flashcards.util.TextViewUtils;
import com.vallavio.android.flashcards.util.Utils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class FindCardPageFragment extends CardsBaseFragment {

    /**
     * Bitmaps now shown in the four image views, kept so disposeBitmaps can return them to the
     * pool; null when nothing is loaded.
     */
    private Bitmap imageDrawable1;
    private Bitmap imageDrawable2;
    private Bitmap imageDrawable3;
    private Bitmap imageDrawable4;

    private ImageView mImageView1;
    private ImageView mImageView2;
    private ImageView mImageView3;
    private ImageView mImageView4;
    private AppCompatTextView mNameTextView;
    /**
     * Cards of the current round; element 0 is the target whose name is shown and whose sound is
     * played.
     */
    private Card[] selectedCards = null;
    /**
     * For screen positions 0..3, the index into selectedCards shown there; for example [2, 0, 3,
     * 1] makes the second image the correct one.
     */
    private ArrayList<Integer> randomCardIdxs = null;

    /**
     * Set on a correct tap so that later taps stop marking answers until onLevelRestart clears it.
     */
    private boolean isLevelCompleted;
    private boolean isSigningEnabled;
    private boolean isVowelsLightEnabled;
    private boolean isAllCapsEnabled;
    private boolean isSyllableEnabled;
    private boolean isAutoSwitchEnabled;

    /**
     * Natural height of the name view, measured once on the first layout with a positive height;
     * later rounds use it as the upper bound. Null until then.
     */
    private Integer defTextHeight;

    /**
     * A single Timer thread serves every round of this fragment; once onDestroy cancels it,
     * nothing more can be scheduled on it.
     */
    private final Timer fpAutoSwitchTimer = new Timer();
    private TimerTask fpAutoSwitchTimerTask;
    /**
     * Set by the timer task 2 s after a correct answer when auto switch is off; only then do taps
     * on a card or the name start the next round.
     */
    private boolean isReadyForNext = false;

    private ViewGroup rootView;
    private AppCompatImageView home_btn;
    private AppCompatImageView restart_btn;
    private AppCompatImageView next_btn;
    private AppCompatImageView sound_btn;
    private AppCompatImageView sound_clone_btn;

    /**
     * RESTART keeps the same cards and only clears marks; NEXT asks the activity for new random
     * cards; ON_CREATE reuses the activity's last cards, so a recreated view shows the same round.
     */
    private enum ResetType {
        RESTART,
        NEXT,
        ON_CREATE
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        OnChildFragmentReady fragmentReady = (OnChildFragmentReady) getActivity();
        if (fragmentReady != null) {
            fragmentReady.onChildFragmentReady();
        }
    }

    private void onCardClicked(int cardPosition) {
        // After a correct answer, taps only advance, and only once the delayed task has set
        // isReadyForNext.
        if (isLevelCompleted) {
            if (isReadyForNext) {
                onLevelRestart(ResetType.NEXT);
            }
            return;
        }
        ImageView currentImageView;
        if (randomCardIdxs.get(cardPosition) == 0) {
            isLevelCompleted = true;

            // A correct tap shows the "yes" mark on that position. The next button is enabled at
            // full alpha only without auto switch, because auto switch hides it.
            FlashCardsApplication.getInstance().getMediaManager().getFindCardsMediaManager().playCorrectAnswer();
            currentImageView = rootView.findViewById(getSelectedCardAnswerId(true, cardPosition));
            if (!isAutoSwitchEnabled) {
                next_btn.setEnabled(true);
                next_btn.setImageAlpha(255);
            }
            onLevelRestartLater(ResetType.NEXT);
        } else {
            currentImageView = rootView.findViewById(getSelectedCardAnswerId(false, cardPosition));
            // The wrong-answer sound plays only when this card's "no" mark is not yet visible, so
            // repeated taps on the same wrong card stay silent.
            if (currentImageView.getVisibility() != View.VISIBLE) {
                FlashCardsApplication.getInstance().getMediaManager().getFindCardsMediaManager().playWrongAnswer();
            }
        }
        currentImageView.setVisibility(View.VISIBLE);
    }

    /**
     * All eight marks are hidden, next is dimmed to alpha 64 of 255 and disabled, and both flags
     * are cleared. A RESTART stops after this plus the logging and sound at the end; NEXT and
     * ON_CREATE also reload cards and views.
     */
    private void onLevelRestart(ResetType type) {
        rootView.findViewById(R.id.fp_question_card_1_yes).setVisibility(View.GONE);
        rootView.findViewById(R.id.fp_question_card_1_no).setVisibility(View.GONE);
        rootView.findViewById(R.id.fp_question_card_2_yes).setVisibility(View.GONE);
        rootView.findViewById(R.id.fp_question_card_2_no).setVisibility(View.GONE);
        rootView.findViewById(R.id.fp_question_card_3_yes).setVisibility(View.GONE);
        rootView.findViewById(R.id.fp_question_card_3_no).setVisibility(View.GONE);
        rootView.findViewById(R.id.fp_question_card_4_yes).setVisibility(View.GONE);
        rootView.findViewById(R.id.fp_question_card_4_no).setVisibility(View.GONE);

        next_btn.setEnabled(false);
        next_btn.setImageAlpha(64);

        isLevelCompleted = false;
        isReadyForNext = false;
        // A switch still pending from the previous round must not mark this one ready.
        if (fpAutoSwitchTimerTask != null) {
            fpAutoSwitchTimerTask.cancel();
        }
        if (type == ResetType.NEXT || type == ResetType.ON_CREATE) {

            FindCardActivity activity = (FindCardActivity) getActivity();
            // A detached fragment returns here, which also skips the level-start log and the
            // sound.
            if (activity == null) return;
            if (type == ResetType.ON_CREATE) {
                selectedCards = activity.getLastRandomCards();
                randomCardIdxs = activity.getLastRandomCardPositions();
            } else {
                selectedCards = activity.getRandomCards();
                randomCardIdxs = activity.getRandomCardPositions();
            }

            // Old bitmaps go back to the pool before new ones are decoded.
            disposeBitmaps();

            // Text and images stay invisible while the staged steps below resize and refill them,
            // so half-laid-out content is not seen.
            mNameTextView.setVisibility(View.INVISIBLE);

            mImageView1.setVisibility(View.INVISIBLE);
            mImageView2.setVisibility(View.INVISIBLE);
            mImageView3.setVisibility(View.INVISIBLE);
            mImageView4.setVisibility(View.INVISIBLE);

            // Waits for the next layout pass so view sizes are known; the listener removes itself
            // so it runs once per reset.
            mNameTextView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (mNameTextView == null) return;
                    mNameTextView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // In later rounds the height is reset to the recorded maximum first, so a
                    // previous shrink does not limit the next name. In the first round the
                    // measured height is recorded instead.
                    if (defTextHeight != null) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mNameTextView.getLayoutParams();
                        layoutParams.height = defTextHeight;
                        mNameTextView.setLayoutParams(layoutParams);
                    } else if (mNameTextView.getHeight() > 0) {
                        defTextHeight = mNameTextView.getHeight();
                    }

                    // Each 20 ms post lets layout apply the previous change: set the text, then
                    // shrink the view to the text, then reveal and load images. Each step checks
                    // for null because onDestroyView clears the views while posts may still be
                    // pending.
                    mNameTextView.postDelayed(() -> {
                        if (mNameTextView == null) return;

                        TextViewUtils.setFormattedText(mNameTextView, selectedCards[0].getName());

                        mNameTextView.postDelayed(() -> {
                            if (mNameTextView == null) return;

                            if (defTextHeight != null) {
                                // Example: defTextHeight 300 and text that lays out at 120 px
                                // gives a height of 120; text that needs 400 px stays at 300.
                                float textViewAllocationHeight = getTextHeight(mNameTextView.getText(), mNameTextView.getPaint(), mNameTextView.getWidth(), mNameTextView.getTextSize());
                                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mNameTextView.getLayoutParams();
                                layoutParams.height = (int) Math.min(defTextHeight, textViewAllocationHeight);
                                mNameTextView.setLayoutParams(layoutParams);
                            }

                            mNameTextView.postDelayed(() -> {
                                if (mNameTextView == null) return;
                                mNameTextView.setVisibility(isSigningEnabled ? View.VISIBLE : View.GONE);

                                mImageView1.setVisibility(View.VISIBLE);
                                mImageView2.setVisibility(View.VISIBLE);
                                mImageView3.setVisibility(View.VISIBLE);
                                mImageView4.setVisibility(View.VISIBLE);

                                // All four bitmaps are decoded at the first image view's measured
                                // width and height.
                                imageDrawable1 = Utils.getBitmapFromExpansionFile(getBitmapName(0), mImageView1.getWidth(), mImageView1.getHeight());
                                imageDrawable2 = Utils.getBitmapFromExpansionFile(getBitmapName(1), mImageView1.getWidth(), mImageView1.getHeight());
                                imageDrawable3 = Utils.getBitmapFromExpansionFile(getBitmapName(2), mImageView1.getWidth(), mImageView1.getHeight());
                                imageDrawable4 = Utils.getBitmapFromExpansionFile(getBitmapName(3), mImageView1.getWidth(), mImageView1.getHeight());
                                if (imageDrawable1 != null) {
                                    Log.i("L", "onGlobalLayout: " + imageDrawable1.getHeight() + "|" + imageDrawable1.getWidth());
                                }
                                // The old drawable is cleared before the new bitmap is set on each
                                // view.
                                mImageView1.setImageDrawable(null);
                                mImageView1.setImageBitmap(imageDrawable1);
                                mImageView2.setImageDrawable(null);
                                mImageView2.setImageBitmap(imageDrawable2);
                                mImageView3.setImageDrawable(null);
                                mImageView3.setImageBitmap(imageDrawable3);
                                mImageView4.setImageDrawable(null);
                                mImageView4.setImageBitmap(imageDrawable4);

                            }, 20);
                        }, 20);
                    }, 20);

                }
            });
        }
        // Runs for every reset type, so a restart also logs a level start with the same cards.
        AnalyticsUtil.getInstance().logLevelStart(3, selectedCards);

        // The target's sound starts automatically unless the application locks sound.
        if (!FlashCardsApplication.getInstance().shouldLockSound()) {
            String mImageName = selectedCards[0].getImage();
            FlashCardsApplication.getInstance().getMediaManager().getFindCardsMediaManager().playMainSound(Utils.getMainSoundDescriptor(mImageName, false),
                    Utils.getAdditionalSoundDescriptor(mImageName));
        }
    }

    /**
     * Example: imageIdx 1 with randomCardIdxs [2, 0, 3, 1] gives "cards/" plus the image of
     * selectedCards[0] plus ".jpg".
     */
    private String getBitmapName(int imageIdx) {
        return "cards/" + selectedCards[randomCardIdxs.get(imageIdx)].getImage() + ".jpg";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        isSigningEnabled = FlashCardsApplication.getInstance().isSigningEnabled();
        isVowelsLightEnabled = FlashCardsApplication.getInstance().isVowelsLightedEnabled();
        isAllCapsEnabled = FlashCardsApplication.getInstance().isAllCapsEnabled();
        isSyllableEnabled = FlashCardsApplication.getInstance().isSyllableEnabled();
        isAutoSwitchEnabled = FlashCardsApplication.getInstance().isFPAutoTransitionEnabled();
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_find_cards_slide_page, container, false);
        mNameTextView = rootView.findViewById(R.id.fp_active_card);
        mNameTextView.setVisibility(isSigningEnabled ? View.VISIBLE : View.GONE);
        mImageView1 = rootView.findViewById(R.id.fp_question_card_1);
        mImageView2 = rootView.findViewById(R.id.fp_question_card_2);
        mImageView3 = rootView.findViewById(R.id.fp_question_card_3);
        mImageView4 = rootView.findViewById(R.id.fp_question_card_4);
        home_btn = rootView.findViewById(R.id.fp_cards_home);
        restart_btn = rootView.findViewById(R.id.fp_cards_restart);
        sound_btn = rootView.findViewById(R.id.fp_cards_sound);
        sound_clone_btn = rootView.findViewById(R.id.fp_cards_sound_clone);
        next_btn = rootView.findViewById(R.id.fp_cards_next);
        onLevelRestart(ResetType.ON_CREATE);

        // Positions 0..3 passed here match the order used by getSelectedCardAnswerId and
        // getBitmapName.
        mImageView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCardClicked(0);
            }
        });
        mImageView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCardClicked(1);
            }
        });
        mImageView3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCardClicked(2);
            }
        });
        mImageView4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCardClicked(3);
            }
        });
        home_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        restart_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLevelRestart(ResetType.RESTART);
            }
        });
        next_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLevelRestart(ResetType.NEXT);
            }
        });
        mNameTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the name advances only after a correct answer and the 2 s delay.
                if (isLevelCompleted && isReadyForNext) {
                    onLevelRestart(ResetType.NEXT);
                }
            }
        });
        sound_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the automatic start of a round, this button replays the target sound
                // without checking shouldLockSound.
                String mImageName = selectedCards[0].getImage();
                FlashCardsApplication.getInstance().getMediaManager().getFindCardsMediaManager().playMainSound(Utils.getMainSoundDescriptor(mImageName, false),
                        Utils.getAdditionalSoundDescriptor(mImageName));
            }
        });
        // With auto switch the timer advances rounds, so restart and next are hidden. Layouts that
        // have the clone sound button hide next as GONE and the clone as INVISIBLE; other layouts
        // keep next's space with INVISIBLE.
        if (isAutoSwitchEnabled) {
            if (sound_clone_btn != null) {
                restart_btn.setVisibility(View.INVISIBLE);
                next_btn.setVisibility(View.GONE);
                sound_clone_btn.setVisibility(View.INVISIBLE);
            } else {
                restart_btn.setVisibility(View.INVISIBLE);
                next_btn.setVisibility(View.INVISIBLE);
            }
        }
        return rootView;
    }

    /**
     * Each bitmap field is nulled after it goes back to the pool, so a second call does nothing.
     */
    private void disposeBitmaps() {
        if (imageDrawable1 != null) {
            GlideBitmapPool.putBitmap(imageDrawable1);
            imageDrawable1 = null;
        }
        if (imageDrawable2 != null) {
            GlideBitmapPool.putBitmap(imageDrawable2);
            imageDrawable2 = null;
        }
        if (imageDrawable3 != null) {
            GlideBitmapPool.putBitmap(imageDrawable3);
            imageDrawable3 = null;
        }
        if (imageDrawable4 != null) {
            GlideBitmapPool.putBitmap(imageDrawable4);
            imageDrawable4 = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        disposeBitmaps();

        if (fpAutoSwitchTimerTask != null) {
            fpAutoSwitchTimerTask.cancel();
            fpAutoSwitchTimer.purge();
        }

        mNameTextView.removeCallbacks(null);
        mNameTextView = null;

        mImageView1 = null;
        mImageView2 = null;
        mImageView3 = null;
        mImageView4 = null;

        disposeBitmaps();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        fpAutoSwitchTimer.cancel();
    }

    /**
     * Any pending task is replaced, so only the latest correct answer counts. After 2000 ms the
     * task hops to the UI thread: with auto switch it resets with the given type, otherwise it
     * marks the round ready.
     */
    private void onLevelRestartLater(final ResetType type) {
        if (fpAutoSwitchTimerTask != null) {
            fpAutoSwitchTimerTask.cancel();
            fpAutoSwitchTimer.purge();
        }

        fpAutoSwitchTimerTask = new TimerTask() {
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if (isAutoSwitchEnabled) {
                            onLevelRestart(type);
                        } else {
                            isReadyForNext = true;
                        }
                    }
                });
            }
        };
        fpAutoSwitchTimer.schedule(fpAutoSwitchTimerTask, 2000);
    }

    private int getTextHeight(CharSequence source, TextPaint paint,
                              int width, float textSize) {
        // Clone the paint so the original is left untouched.
        TextPaint textPaintClone = new TextPaint(paint);
        // Sets layout paint text size.
        textPaintClone.setTextSize(textSize);
        final StaticLayout staticLayout = new StaticLayout(source, textPaintClone, width,
                Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
        // Returns the text height.
        return staticLayout.getHeight();
    }

    private int getSelectedCardAnswerId(boolean isCorrect, int cardPosition) {
        // Maps a position 0..3 and its correctness to the id of its yes or no mark; any other
        // position gives 0.
        if (isCorrect) {
            if (cardPosition == 0) return R.id.fp_question_card_1_yes;
            else if (cardPosition == 1) return R.id.fp_question_card_2_yes;
            else if (cardPosition == 2) return R.id.fp_question_card_3_yes;
            else if (cardPosition == 3) return R.id.fp_question_card_4_yes;
        } else {
            if (cardPosition == 0) return R.id.fp_question_card_1_no;
            else if (cardPosition == 1) return R.id.fp_question_card_2_no;
            else if (cardPosition == 2) return R.id.fp_question_card_3_no;
            else if (cardPosition == 3) return R.id.fp_question_card_4_no;
        }
        return 0;
    }

}
