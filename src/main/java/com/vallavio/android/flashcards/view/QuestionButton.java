/*
 * Turns each answer state into a colour resource and paints it as the button's background.
 */
package com.vallavio.android.flashcards.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.vallavio.android.flashcards.R;

/**
 * A word answer of the find-the-word game, coloured by whether it was picked right or wrong.
 */
public class QuestionButton extends AppCompatButton {

    public enum QuestionBtnState {
        DEFAULT,
        CORRECT,
        WRONG
    }

    public QuestionButton(Context context) {
        super(context);
    }

    public QuestionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setState(QuestionBtnState state) {
        int color;
        switch (state) {
            case CORRECT:
                color = R.color.question_correct;
                break;
            case WRONG:
                color = R.color.question_wrong;
                break;
            default:
                // DEFAULT ends up here and gets the neutral colour.
                color = R.color.question_default;
        }
        // The resource id is resolved to a colour value through the context first;
        // setBackgroundColor takes a colour value, not an id.
        setBackgroundColor(ContextCompat.getColor(getContext(), color));
    }
}
