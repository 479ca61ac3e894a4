/*
 * Builds and serves a shuffled run of picture-and-word questions for the find-word game, and keeps
 * the screen awake while the game runs. onCreate gathers the cards of the chosen game sets into
 * one pool. On a fresh start it builds the questions with shuffleCards and adds a
 * FindWordPageFragment; on recreation it restores the question list and position from the saved
 * bundle instead. The fragment pulls questions one at a time through getQuestion, which rebuilds
 * the list when it runs out. The wake lock is acquired in onCreate and onResume and released in
 * onPause, and back presses are handed to the subclass's showLastScreen.
 */
package com.vallavio.android.flashcards.find_word;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.vallavio.android.flashcards.FlashCardsApplication;
import com.vallavio.android.flashcards.MusicAbstractActivity;
import com.vallavio.android.flashcards.R;
import com.vallavio.android.flashcards.model.Card;
import com.vallavio.android.flashcards.model.CardSet;
import com.vallavio.android.flashcards.model.WordQuestion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public abstract class AbstractFindWordActivity extends MusicAbstractActivity {

    private final Handler mHandler = new Handler();
    /**
     * Package-visible so FindWordActivity can release it before leaving the game.
     */
    PowerManager.WakeLock wakeLock;

    /**
     * Pool of cards from every selected set; each card becomes the correct answer of one question
     * and also supplies wrong answers for others.
     */
    private ArrayList<Card> allSelectedCards = new ArrayList<>();
    private ArrayList<WordQuestion> questions = new ArrayList<>();
    /**
     * Position of the next question getQuestion hands out; it is already one past the question on
     * screen.
     */
    private int wordIndex = 0;

    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_find_cards);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "flashcards:KidsCardsLock");
        // Not counted, so the one release in onPause frees the acquires of onCreate and onResume.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
        Intent intent = getIntent();

        // Each entry is an index into the find-word game sets list; a missing extra leaves the
        // pool empty.
        ArrayList<Integer> selectedGameSets = intent.getIntegerArrayListExtra("selected_game_sets");
        ArrayList<CardSet> gameSets = new ArrayList<>(FlashCardsApplication.getInstance().getExpansionFileInfoManager().getFindWordGameSets());
        allSelectedCards = new ArrayList<>();
        if (selectedGameSets!=null) {
            for(int i : selectedGameSets){
                allSelectedCards.addAll(gameSets.get(i).getCards());
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Only a fresh start adds the fragment, because after recreation the fragment manager
        // restores it and adding it again would create a second copy.
        if (savedInstanceState == null) {
            shuffleCards();

            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment fragment = Fragment.instantiate(this, FindWordPageFragment.class.getName());
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content, fragment, "fp_game");
            transaction.commit();
        } else {
            // The saved index points at the question that was on screen, so getQuestion serves
            // that question again.
            questions = savedInstanceState.getParcelableArrayList("questions");
            wordIndex = savedInstanceState.getInt("wordIndex");
        }
    }
    
    /**
     * Builds one question per pooled card, giving it TOTAL_ITEMS - 1 distinct wrong answers drawn
     * at random from the same pool, then shuffles the question order. It also resets wordIndex to
     * the start.
     */
    public void shuffleCards(){
        Random rnd = new Random(System.nanoTime());
        questions.clear();
        wordIndex = 0;
        int i = 0;

        for (Card card : allSelectedCards) {
            WordQuestion question = new WordQuestion(card);
            WordQuestion lastQuestion = null;
            // lastQuestion is the one built for the previous card, before the final shuffle.
            if (i > 0) {
                lastQuestion = questions.get(i - 1);
            }
            for (int j = 0; j < WordQuestion.TOTAL_ITEMS - 1; j++) {
                boolean success = false;
                while (!success) {
                    Card wordWrong = allSelectedCards.get(rnd.nextInt(allSelectedCards.size()));
                    if (!question.contains(wordWrong)) {
                        // Avoid repeating wrong answers of the previous question while enough cards remain
                        if (lastQuestion != null && lastQuestion.contains(wordWrong)) {
                            // The repeat is rejected only while the two sizes sum to less than the
                            // pool. For example, sizes 3 and 5 with a pool of 20 give 8 < 20, so
                            // another card is drawn; with a pool of 7 the repeat is accepted.
                            if (question.size() + lastQuestion.size() < allSelectedCards.size()) {
                                continue;
                            }
                        }
                        success = true;
                        question.addWrong(wordWrong);
                    }
                }
            }
            i++;
            questions.add(question);
        }
        // Shuffled with the same time-seeded Random, so play order differs from card order.
        Collections.shuffle(questions, rnd);
    }


    /**
     * Returns the next question and advances. Past the end it rebuilds and reshuffles everything:
     * with 3 questions, the fourth call returns the first question of a new list.
     */
    public WordQuestion getQuestion() {
        if (wordIndex >= questions.size()) {
            shuffleCards();
        }
        return questions.get(wordIndex++);
    }

    @Override
    public void onBackPressed(){
        showLastScreen();
    }

    abstract void showLastScreen();



    public static void clearStaticFields() {
    }

    @Override
    public void onResume() {
        super.onResume();
        wakeLock.acquire();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            wakeLock.release();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("questions", questions);
        // Stores one less than wordIndex because getQuestion has already moved past the question
        // on screen. Clamped so an index of 0 stays 0.
        outState.putInt("wordIndex", Math.max(0, wordIndex - 1));

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Calls hideSystemUI half a second after the window regains focus, for example after a
            // dialog or ad closes.
            new Handler().postDelayed(this::hideSystemUI, 500);
        }
    }
}
