/*
 * Shows the caption settings screen from XML, with a preview preference that is refreshed whenever
 * any of six caption options changes. Two of those options, vowel lights and syllable, get the
 * listener and are then removed from the screen. The size seek bar takes its bounds from
 * TextViewUtils and its starting value from the application's current caption size.
 */
package com.vallavio.android.flashcards.about;

import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.vallavio.android.flashcards.FlashCardsApplication;
import com.vallavio.android.flashcards.R;
import com.vallavio.android.flashcards.util.TextViewUtils;
import com.vallavio.android.flashcards.view.TextColorPreference;
import com.vallavio.android.flashcards.view.TextPreviewPreference;

public class CaptionSettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.caption_preference, rootKey);


        // findPreference returns null when a key is absent from the XML, and the calls below would
        // then throw, so these keys must match caption_preference.
        final TextPreviewPreference textPreview = findPreference("CAPTION_PREVIEW");
        SeekBarPreference captionSizePreference = findPreference("CAPTION_SIZE");
        TextColorPreference captionColorPreference = findPreference("CAPTION_COLOR_ID");
        ListPreference captionFontPreference = findPreference("CAPTION_FONT");
        SwitchPreferenceCompat vowelLightsPreference = findPreference("VOWEL_LIGHTS");
        SwitchPreferenceCompat allCapsPreference = findPreference("ALL_CAPS");
        SwitchPreferenceCompat syllablePreference = findPreference("SYLLABLE");

        final Preference.OnPreferenceChangeListener listener = (preference, newValue) -> {
            textPreview.updateUI();
            // Returning true accepts the change so the preference stores it; false would reject
            // the new value.
            return true;
        };
        captionSizePreference.setOnPreferenceChangeListener(listener);
        captionColorPreference.setOnPreferenceChangeListener(listener);
        captionFontPreference.setOnPreferenceChangeListener(listener);
        vowelLightsPreference.setOnPreferenceChangeListener(listener);
        allCapsPreference.setOnPreferenceChangeListener(listener);
        syllablePreference.setOnPreferenceChangeListener(listener);

        // Removed after wiring, so these two switches are not shown on this screen.
        getPreferenceScreen().removePreference(vowelLightsPreference);
        getPreferenceScreen().removePreference(syllablePreference);

        // init seekBar
        if (getContext() != null) {
            int minCaptionSize = TextViewUtils.getMinTextSize(getContext());
            int maxCaptionSize = TextViewUtils.getMaxTextSize(getContext());
            int captionSize = FlashCardsApplication.getInstance().getCaptionSize();
            // A fifth of the range, rounded down by integer division, but at least 10. Examples:
            // min 20 and max 120 give 20; min 20 and max 60 give 8, raised to 10.
            int seekBarIncrement = Math.max(10, (maxCaptionSize - minCaptionSize) / 5);

            captionSizePreference.setMin(minCaptionSize);
            captionSizePreference.setMax(maxCaptionSize);
            // The range is set first because SeekBarPreference clamps setValue to its current min
            // and max.
            captionSizePreference.setValue(captionSize);
            captionSizePreference.setSeekBarIncrement(seekBarIncrement);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            // Set on every resume, so the title is restored when the user returns to this screen.
            getActivity().setTitle(R.string.signature_settings);
        }
    }
}
