/*
 * Reads and writes two tutorial values in the app's default SharedPreferences; the setters use
 * apply, so the disk write happens asynchronously while later reads already see the new value.
 */
package com.vallavio.android.flashcards.util;

import android.content.Context;

import androidx.preference.PreferenceManager;

public class TutorialUtils
{
  public static boolean isTutorialVisible(Context context)
  {
    // Defaults to false when the key has never been written.
    return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_app_tutorial", false);
  }

  public static void setTutorialVisible(Context context, boolean visible)
  {
    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("show_app_tutorial", visible).apply();
  }

  /**
   * True only for a stored tutorial_version other than 0; setTutorialVersion writes 0, so after it
   * runs this returns false.
   */
  public static boolean isTutorialUpdateVisible(Context context)
  {
    return PreferenceManager.getDefaultSharedPreferences(context).getInt("tutorial_version", 0) != 0;
  }

  public static void setTutorialVersion(Context context)
  {
    PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("tutorial_version", 0).apply();
  }
}
