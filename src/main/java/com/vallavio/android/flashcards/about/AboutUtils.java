/*
 * Static helpers that hand feedback off to other apps: one opens a mail chooser prefilled with the
 * support address and a subject tagged with the version, the other opens a web form URL in a
 * viewer. Both catch any exception from startActivity and only log it, so a device with no
 * matching app leaves the screen unchanged.
 */
package com.vallavio.android.flashcards.about;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.vallavio.android.flashcards.R;

public class AboutUtils {

    // Sends an email to the support address
    public static void startReportEmailIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("plain/text");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{context.getResources().getString(R.string.about_contact_email_2)});
        // The subject is the string resource followed by a fixed version suffix.
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.feedback_email_subject) + " (ver: 2.1, 21)");

        try {
            // Wrapping in a chooser lets the user pick which mail app handles the send.
            context.startActivity(Intent.createChooser(intent, "Send mail..."));
        } catch (Exception ex) {
            Log.e("ERROR", ex.toString());
        }
    }

    // Opens the contact form
    public static void goToWebsite(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://docs.google.com/forms/d/e/YOUR_FORM_ID/viewform?usp=pp_url&entry.509556218=Animals+Flashcards+2.1(21)"));

        try {
            context.startActivity(intent);
        } catch (Exception ex) {
            Log.e("ERROR", ex.toString());
        }
    }
}
