package com.vallavio.android.flashcards.about;

import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.vallavio.android.flashcards.FlashCardsApplication;
import com.vallavio.android.flashcards.R;
import com.vallavio.android.flashcards.parent_gate.ParentGateDialog;
import com.vallavio.android.flashcards.tutorial.TutorialFragment;

import kotlin.Unit;

public class MainSettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);

        // init tutorial preference
        Preference tutorialPreference = findPreference("tutorial_key");
        if (tutorialPreference != null) {
            int tutorialResId = R.array.tutorial_array;
            TypedArray tutorialArray = getResources().obtainTypedArray(R.array.tutorial_array);
            TypedArray tutorialUpdateArray = getResources().obtainTypedArray(R.array.tutorial_update_array);
            // Hidden only when both arrays are missing or empty. Otherwise the update array wins
            // whenever it has entries: an update array of 3 and a base of 5 picks the update
            // array, while an empty update array and a base of 5 picks the base.
            if ((tutorialArray == null || tutorialArray.length() == 0) && (tutorialUpdateArray == null || tutorialUpdateArray.length() == 0)) {
                tutorialResId = -1;
                tutorialPreference.setVisible(false);
            } else {
                if (tutorialUpdateArray != null && tutorialUpdateArray.length() > 0) {
                    tutorialResId = R.array.tutorial_update_array;
                } else if (tutorialArray != null && tutorialArray.length() > 0){
                    tutorialResId = R.array.tutorial_array;
                } else {
                    tutorialResId = -1;
                }
            }
            // The arrays are read only for their length, and the click handler receives just the
            // resource id, so recycling them here is fine.
            if (tutorialArray != null) {
                tutorialArray.recycle();
            }
            if (tutorialUpdateArray != null) {
                tutorialUpdateArray.recycle();
            }

            // Copied into an effectively final local so the click lambda can capture it.
            int finalTutorialResId = tutorialResId;
            tutorialPreference.setOnPreferenceClickListener(preference -> {
                // With -1 the click does nothing, but it still reports the event as handled.
                if (finalTutorialResId != -1) {
                    TutorialFragment.newInstance(finalTutorialResId)
                            .show(getChildFragmentManager(), "signature");
                }
                return true;
            });
        }

        Preference aboutUrl = findPreference("ABOUT_APP_BUTTONS_URL");
        // The underline comes from HTML markup in the summary text.
        aboutUrl.setSummary(Html.fromHtml("<u>" + getString(R.string.about_contact_url_text) + "</u>"));
        aboutUrl.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opening the link is deferred to this callback; it returns Unit.INSTANCE because
                // ParentGateDialog takes a Kotlin function returning Unit.
                new ParentGateDialog(() -> {
                    String url = getResources().getString(R.string.about_contact_url_text);
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        url = "http://" + url;
                    }
                    try {
                        // Any failure to start the viewer, such as no app for the link, is
                        // swallowed silently.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        // no app available to open the link
                    }
                    return Unit.INSTANCE;
                }).show(getActivity().getSupportFragmentManager(), "Parental gate");
                return true;
            }
        });

        Preference aboutEmailSupport = findPreference("ABOUT_APP_BUTTONS_EMAIL");
        aboutEmailSupport.setSummary(Html.fromHtml(getString(R.string.about_contact_email_1) + " <u>" + getString(R.string.about_contact_email_2) + "</u>"));
        aboutEmailSupport.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new ParentGateDialog(() -> {
                    // Sending email goes through AboutUtils, which logs any failure.
                    AboutUtils.startReportEmailIntent(getActivity());
                    return Unit.INSTANCE;
                }).show(getActivity().getSupportFragmentManager(), "Parental gate");
                return true;
            }
        });

        Preference copyrightButton = findPreference("ABOUT_APP_BUTTONS_COPYRIGHT");
        copyrightButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // The three strings are joined with no separator. Since the dialog is not
                // cancelable, only the OK button, whose listener is null, dismisses it.
                builder.setMessage(getString(R.string.about_main_text1) + getString(R.string.about_main_text2) + getString(R.string.about_copyright_text))
                        .setCancelable(false)
                        .setPositiveButton("OK", null);
                builder.create().show();
                return true;
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Called after the view is torn down, so settings changed on this screen are applied when
        // the user leaves it.
        FlashCardsApplication.getInstance().updateGameSettings();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            // Set on every resume, so the title is restored after returning from a child screen.
            getActivity().setTitle(R.string.settings);
        }
    }
}
