/*
 * Shows a sample caption styled from the stored size, colour index, font and caps settings, using
 * app defaults for keys that are not set. The text view is picked up on each bind. updateUI defers
 * the redraw, so other preferences' change listeners can call it before their new value is
 * written.
 */
package com.vallavio.android.flashcards.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.vallavio.android.flashcards.FlashCardsApplication;
import com.vallavio.android.flashcards.R;
import com.vallavio.android.flashcards.util.TextViewUtils;

/**
 * A sample caption styled as the caption settings stand now.
 */
public class TextPreviewPreference extends Preference {
    private TextView previewText;

    public TextPreviewPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_text_preview);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        previewText = (TextView) holder.findViewById(R.id.previewText);
        showPreview();
    }

    /**
     * Called from the change listeners, before the new value is stored, so the preview is
     * redrawn just after.
     */
    public void updateUI() {
        new Handler(Looper.getMainLooper()).post(this::showPreview);
    }

    private void showPreview() {
        // Before the first bind there is no view to style, so an early updateUI does nothing.
        if (previewText == null) {
            return;
        }
        FlashCardsApplication app = FlashCardsApplication.getInstance();
        SharedPreferences preferences = getSharedPreferences();
        TextViewUtils.setTextSize(previewText, preferences.getInt("CAPTION_SIZE", app.getCaptionSize()));
        // The colour is stored as an index, 0 when unset, and is passed on unchanged.
        TextViewUtils.setColor(previewText, preferences.getInt("CAPTION_COLOR_ID", 0));
        TextViewUtils.setFont(previewText, preferences.getString("CAPTION_FONT", app.getString(R.string.font_sans_serif)));
        TextViewUtils.setCaps(previewText, preferences.getBoolean("ALL_CAPS", false));
        previewText.setText(R.string.caption_preview_text);
    }
}
