/*
 * Shows one find-word question: a picture of the correct card and up to five answer buttons
 * carrying card names. Each question is pulled from the hosting FindWordActivity, and its picture
 * is decoded from the expansion file at the image view's size. The answers are cut to the count
 * set in the app settings. A correct tap marks the button, plays a sound and schedules the next
 * question after 2 seconds on a Timer; a wrong tap marks that button and leaves the rest tappable.
 * The settings dialog re-applies the answer count to the current question, and each bitmap goes
 * back to a pool when replaced or when the view is destroyed.
 */
package com.vallavio.android.flashcards.find_word;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.widget.TextViewCompat;

import com.glidebitmappool.GlideBitmapPool;
import com.vallavio.android.flashcards.CardsBaseFragment;
import com.vallavio.android.flashcards.FlashCardsApplication;
import com.vallavio.android.flashcards.R;
import com.vallavio.android.flashcards.listeners.OnChildFragmentReady;
import com.vallavio.android.flashcards.model.Card;
import com.vallavio.android.flashcards.model.WordQuestion;
import com.vallavio.android.flashcards.util.AnalyticsUtil;
import com.vallavio.android.flashcards.util.TextViewUtils;
import com.vallavio.android.flashcards.util.Utils;
import com.vallavio.android.flashcards.view.QuestionButton;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FindWordPageFragment extends CardsBaseFragment {

	private ViewGroup rootView;
	private View dummy;
	private AppCompatImageView btnHome;
	private AppCompatImageView btnSettings;
	private AppCompatImageView btnPlaySound;
    private QuestionButton mAnswer1;
    private QuestionButton mAnswer2;
    private QuestionButton mAnswer3;
    private QuestionButton mAnswer4;
	private QuestionButton mAnswer5;
    /**
     * Button i shows card i of questionData; onCardClicked relies on this matching order.
     */
    private List<QuestionButton> mAnswers;
    private WordQuestion question;
	/**
	 * Cards shown on the buttons, in button order; it can hold fewer than five, and the extra
	 * buttons are hidden.
	 */
	private List<Card> questionData;
	private ImageView mImage;
	/**
	 * One Timer thread for the fragment's whole life; fpAutoSwitchTimerTask is the pending
	 * next-question task.
	 */
	private final Timer fpAutoSwitchTimer = new Timer();
	private TimerTask fpAutoSwitchTimerTask;
	private Bitmap mBitmap;
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// The host must implement OnChildFragmentReady, otherwise this cast throws.
		OnChildFragmentReady parentActivity = (OnChildFragmentReady)getActivity();
		if (parentActivity != null) {
			parentActivity.onChildFragmentReady();
		}
	}

	/**
	 * Every button is reset to its default look first, then only the tapped one is marked; after a
	 * wrong tap the buttons stay clickable so the player can try again.
	 */
	private void onCardClicked(int pos) {
		Card card = questionData.get(pos);
		clearButtonsState(true);

		if (question.isCorrect(card)) {
			mAnswers.get(pos).setState(QuestionButton.QuestionBtnState.CORRECT);
			TextViewUtils.setFormattedText(mAnswers.get(pos), 
					                 questionData.get(pos).getName(), null, true, true);
            FlashCardsApplication.getInstance().getMediaManager().getFindCardsMediaManager().playCorrectAnswer();
			goToNextQuestion();
		}
		else{
			mAnswers.get(pos).setState(QuestionButton.QuestionBtnState.WRONG);
			TextViewUtils.setFormattedText(mAnswers.get(pos), 
		                 questionData.get(pos).getName(), null, true, true);
            FlashCardsApplication.getInstance().getMediaManager().getFindCardsMediaManager().playWrongAnswer();
		}
	}



	/**
	 * Re-enables the buttons, takes the next question from the activity, swaps the picture,
	 * refills the buttons and plays the correct card's sound. It does nothing while the fragment
	 * is detached.
	 */
	private void loadNextQuestion() {
        for (QuestionButton answer : mAnswers) {
            answer.setClickable(true);
        }
		FindWordActivity callerActivity = (FindWordActivity) getActivity();
		if (callerActivity != null) {
			question = callerActivity.getQuestion();
			
			AnalyticsUtil.getInstance().logLevelStart(4, question.getCorrect());
			
			String imgName = getBitmapName();

			// The previous bitmap goes back to the pool before the new one is decoded.
			disposeBitmaps();

			if (mImage.getWidth()==0
		    	|| mImage.getHeight()==0) {
				// Wait for layout so the bitmap can be decoded at the view's size
				mImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		            @Override
		            public void onGlobalLayout() {
		            	mImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		            	// Reads the question that is current when layout runs.
		            	mBitmap = Utils.getBitmapFromExpansionFile(getBitmapName(), mImage.getWidth(), mImage.getHeight());
		            	mImage.setImageDrawable(null);
		            	mImage.setImageBitmap(mBitmap);
		            }
		        });
			} else {
				mBitmap = Utils.getBitmapFromExpansionFile(imgName, mImage.getWidth(), mImage.getHeight());
		    	mImage.setImageDrawable(null);
		    	mImage.setImageBitmap(mBitmap);
			}
			
			// Runs at once, even when the picture is still waiting for layout.
			updateQuestions();
			playCardSound();
		}
	}

	private String getBitmapName() {
		// For example, a card whose image is "cat" gives "cards/cat.jpg".
		return "cards/" + question.getCorrect().getImage() + ".jpg";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle saved) {
		rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_find_words_slide_page, container, false);

		dummy = rootView.findViewById(R.id.dummy);
		
		btnHome = rootView.findViewById(R.id.btnHome);
		btnSettings = rootView.findViewById(R.id.btnSettings);
		btnPlaySound = rootView.findViewById(R.id.btnPlaySound);

		mImage = rootView.findViewById(R.id.image);
		
		mAnswer1 = rootView.findViewById(R.id.answer1);
		mAnswer2 = rootView.findViewById(R.id.answer2);
		mAnswer3 = rootView.findViewById(R.id.answer3);
		mAnswer4 = rootView.findViewById(R.id.answer4);
		mAnswer5 = rootView.findViewById(R.id.answer5);
        mAnswers = Arrays.asList(mAnswer1, mAnswer2, mAnswer3, mAnswer4, mAnswer5);
        for (QuestionButton answer : mAnswers) {
			TextViewUtils.setTextStyle(answer);
		}
        mAnswer1.setOnClickListener(v -> onCardClicked(0));
        mAnswer2.setOnClickListener(v -> onCardClicked(1));
        mAnswer3.setOnClickListener(v -> onCardClicked(2));
        mAnswer4.setOnClickListener(v -> onCardClicked(3));
		mAnswer5.setOnClickListener(v -> onCardClicked(4));
		

		// Goes through the activity's back handling, which ends in showLastScreen.
		View.OnClickListener backListener = v -> {
			if (getActivity() != null) {
				getActivity().onBackPressed();
			}
		};
		btnHome.setOnClickListener(backListener);

        View.OnClickListener showSettingsDialog = view -> {
			FindWordSettingDialog dialog = new FindWordSettingDialog(getActivity());
			// Redraws the current question with the new answer count; no new question is loaded.
			dialog.setDoneListener(() -> updateQuestions());
			try {
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			} catch (Exception ignored) {}
			dialog.show();
		};

		btnSettings.setOnClickListener(showSettingsDialog);
		btnPlaySound.setOnClickListener(v -> playCardSound());

		// The first question loads while the view is built; mImage usually has no size yet, so its
		// picture is decoded from the layout listener.
		loadNextQuestion();
		
		return rootView;
	}

	/**
	 * With noSizeChanging true, the buttons stay visible and keep their text sizes. With false,
	 * they are hidden while the text is set, then they are sized alike and shown again.
	 */
	private void clearButtonsState(boolean noSizeChanging) {
		
		for (int i=0;i<questionData.size();i++) {
            mAnswers.get(i).setState(QuestionButton.QuestionBtnState.DEFAULT);
			mAnswers.get(i).setVisibility(noSizeChanging ? View.VISIBLE : View.INVISIBLE);
			TextViewUtils.setFormattedText(mAnswers.get(i), 
					                 questionData.get(i).getName(), null, false, noSizeChanging);
		}
		
		if(noSizeChanging){
			return;
		}
		// After layout, give all answers the same maximum auto-size (the smallest current text size)
        new Handler().postDelayed(() -> {
			// The fragment may have been detached during the 50 ms delay.
			if (getContext()==null){
				return;
			}
			// Worked example: a caption size of 20 at scaledDensity 2 gives 40 px, and current
			// sizes of 36, 30 and 40 px give a 30 px maximum for every button, with a 12 px
			// minimum.
			float minSize = FlashCardsApplication.getInstance().getCaptionSize()*getResources().getDisplayMetrics().scaledDensity; 
			for (int i=0;i<questionData.size();i++) {
				minSize = Math.min(minSize, mAnswers.get(i).getTextSize());
			}
			for (int i=0;i<questionData.size();i++) {
				TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(mAnswers.get(i),
                        12, (int) minSize, 1, TypedValue.COMPLEX_UNIT_PX);
			}
			for (int i=0;i<questionData.size();i++) {
				mAnswers.get(i).setVisibility(View.VISIBLE);
			}
		}, 50);
	}
	
	private void updateQuestions() {
		questionData = question.getData(FlashCardsApplication.getInstance().getWordGameAnswersCount());
		clearButtonsState(false);
		// Buttons beyond questionData's size are removed from layout; with three answers, the
		// buttons at positions 3 and 4 are hidden.
		for (int i=questionData.size();i<mAnswers.size();i++) {
            mAnswers.get(i).setVisibility(View.GONE);
		}
	}
	
	private void disposeBitmaps(){
		if (mBitmap!=null) {
			// The field is nulled after the bitmap is handed back, so a second call does nothing.
			GlideBitmapPool.putBitmap(mBitmap);
			mBitmap = null;
		}
	}

	@Override
	public void onDestroyView () {
		super.onDestroyView();
		
		disposeBitmaps();
		
		// Cancels a pending switch so no question loads after the views are gone.
		if (fpAutoSwitchTimerTask!=null) {
			fpAutoSwitchTimerTask.cancel();
			fpAutoSwitchTimer.purge();
		}
		disposeBitmaps();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Ends the Timer thread; no task can be scheduled after this.
		fpAutoSwitchTimer.cancel();
	}
	
	private void goToNextQuestion() {
        // Blocks further taps during the 2 s wait. loadNextQuestion makes the buttons clickable
        // again.
        for (QuestionButton answer : mAnswers) {
            answer.setClickable(false);
        }

		// Drops any earlier pending switch, so only one next-question load follows.
		if (fpAutoSwitchTimerTask!=null) {
			fpAutoSwitchTimerTask.cancel();
			fpAutoSwitchTimer.purge();
		}
        fpAutoSwitchTimerTask = new TimerTask() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity!=null) {
                    // TimerTask runs on the Timer's thread, so the view work is moved to the UI
                    // thread; a detached fragment skips it.
                    activity.runOnUiThread(() -> loadNextQuestion());
                }
            }
        };

        fpAutoSwitchTimer.schedule(fpAutoSwitchTimerTask, 2000);		
	}

	private void playCardSound() {
		if (question==null) {
			return;
		}
		// Stays silent while an interstitial holds the sound lock.
		if (FlashCardsApplication.getInstance().shouldLockSound()) {
			return;
		}
		String correctSound = question.getCorrect().getSound();
		FlashCardsApplication.getInstance().getMediaManager().getFindCardsMediaManager().playMainSound(Utils.getMainSoundDescriptor(correctSound, false), null);
	}

}
