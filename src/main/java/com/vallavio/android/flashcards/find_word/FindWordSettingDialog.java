/*
 * Shows three count buttons, checks the one that matches the stored answer count, keeps the user's
 * pick in answersCount, and on Start stores that pick, tells the listener and closes.
 */
package com.vallavio.android.flashcards.find_word;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

import com.vallavio.android.flashcards.FlashCardsApplication;
import com.vallavio.android.flashcards.R;
import com.vallavio.android.flashcards.view.AnswerButton;

/**
 * Lets the user pick how many words a question offers; stored when OK is pressed.
 */
public class FindWordSettingDialog extends Dialog {
    /**
     * Button i stands for MIN_COUNT + i answers, giving 3, 4 and 5 here.
     */
    private static final int[] COUNT_BUTTONS = {R.id.btnAnswers3, R.id.btnAnswers4, R.id.btnAnswers5};
    private static final int MIN_COUNT = 3;

    private IListener doneListener;
    private int answersCount;

    public FindWordSettingDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.find_word_setting_dialog);

        // If the stored count is outside 3 to 5, no button is checked, and Start stores that same
        // count unchanged unless a button is tapped.
        answersCount = FlashCardsApplication.getInstance().getWordGameAnswersCount();
        for (int i = 0; i < COUNT_BUTTONS.length; i++) {
            int count = MIN_COUNT + i;
            if (count == answersCount) {
                AnswerButton.checkOne(this, COUNT_BUTTONS, COUNT_BUTTONS[i]);
            }
            // Each listener captures its own count, e.g. the second button always sets 4.
            findViewById(COUNT_BUTTONS[i]).setOnClickListener(v -> {
                answersCount = count;
                AnswerButton.checkOne(this, COUNT_BUTTONS, v.getId());
            });
        }

        findViewById(R.id.btnStart).setOnClickListener(v -> {
            // Stored before the listener runs, so the listener reads the new count.
            FlashCardsApplication.getInstance().storeWordGameAnswersCount(answersCount);
            if (doneListener != null) {
                doneListener.onDone();
            }
            dismiss();
        });
    }

    public void setDoneListener(IListener listener) {
        doneListener = listener;
    }

    public interface IListener {
        void onDone();
    }
}
