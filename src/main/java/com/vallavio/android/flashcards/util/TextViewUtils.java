/*
 * Applies the app's caption settings (color, font, size, capitals) held by the application object
 * to TextViews, and builds colored SpannableStrings for card names. Each single-argument setter
 * reads the current setting and forwards to an overload that takes an explicit value; each such
 * overload does nothing for a null view. setFormattedText ties these together: it styles the view,
 * rewrites markers in the name, and then picks a bracket highlight, per-letter coloring or plain
 * text. Colors are looked up by index in two integer array resources.
 */
package com.vallavio.android.flashcards.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.TextViewCompat;

import com.vallavio.android.flashcards.Constant;
import com.vallavio.android.flashcards.FlashCardsApplication;
import com.vallavio.android.flashcards.R;

public class TextViewUtils
{
  /**
   * Custom fonts are resolved once, when the class loads, through the application instance, and
   * are reused by setFont for every view.
   */
  private static Typeface PACIFICO = ResourcesCompat.getFont(FlashCardsApplication.getInstance(), R.font.pacifico);
  private static Typeface CALIBRI = ResourcesCompat.getFont(FlashCardsApplication.getInstance(), R.font.calibri);
  public static float FONT_MULTIPLIER = 0.39F;
  public static float FONT_SIZE_MAX = 100;

  public static void setTextStyle(TextView textView)
  {
    setTextStyle(textView, false);
  }

  /**
   * Card views keep their own text size: isCard skips only the autosize step, while color and font
   * are still applied.
   */
  public static void setTextStyle(TextView textView, boolean isCard)
  {
    if (textView == null)
    {
      return;
    }
    setColor(textView);
    setFont(textView);
    if (!isCard)
    {
      setTextSize(textView);
    }
  }

  public static void setColor(TextView textView)
  {
    setColor(textView, FlashCardsApplication.getInstance().getCaptionColorId());
  }

  public static void setColor(TextView textView, int captionColorId)
  {
    if (textView == null)
    {
      return;
    }
    textView.setTextColor(getMainColor(captionColorId));
  }

  public static void setFont(TextView textView)
  {
    setFont(textView, FlashCardsApplication.getInstance().getCaptionFont());
  }

  public static void setFont(TextView textView, String captionFont)
  {
    if (textView == null)
    {
      return;
    }
    // Matching ignores case, and any unknown name falls back to serif, the same as "serif".
    switch (captionFont.toLowerCase())
    {
      case "pacifico":
        textView.setTypeface(PACIFICO);
        break;
      case "serif":
        textView.setTypeface(Typeface.SERIF);
        break;
      case "sans-serif":
        textView.setTypeface(Typeface.SANS_SERIF);
        break;
      case "calibri":
        textView.setTypeface(CALIBRI);
        break;
      default:
        textView.setTypeface(Typeface.SERIF);
    }
  }

  public static void setTextSize(TextView textView)
  {
    setTextSize(textView, FlashCardsApplication.getInstance().getCaptionSize());
  }

  public static void setTextSize(TextView textView, int captionSizeId)
  {
    if (textView == null)
    {
      return;
    }
    // Enables uniform autosizing from 12 sp up to captionSizeId sp in 1 sp steps, so the value
    // acts as the maximum size in sp.
    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(textView, 12, captionSizeId, 1, TypedValue.COMPLEX_UNIT_SP);
  }

  public static void setCaps(TextView textView)
  {
    setCaps(textView, FlashCardsApplication.getInstance().isAllCapsEnabled());
  }

  public static void setCaps(TextView textView, boolean allCaps)
  {
    if (textView == null)
    {
      return;
    }
    textView.setAllCaps(allCaps);
  }

  public static void setFormattedText(AppCompatTextView textView, String name)
  {
    setFormattedText(textView, name, null, false);
  }

  public static void setFormattedText(TextView textView, String name, boolean ignoreVowelsTransform)
  {
    setFormattedText(textView, name, null, ignoreVowelsTransform);
  }

  public static void setFormattedText(TextView textView, String name, String dialogTitle, boolean ignoreVowelsTransform)
  {
    setFormattedText(textView, name, dialogTitle, ignoreVowelsTransform, false);
  }

  public static void setFormattedText(TextView textView, String name, String dialogTitle, boolean ignoreVowelsTransform, boolean isCard)
  {
    if (textView == null)
    {
      return;
    }
    setTextStyle(textView, isCard);
    boolean isAllCaps = FlashCardsApplication.getInstance().isAllCapsEnabled();
    boolean isSyllables = FlashCardsApplication.getInstance().isSyllableEnabled();
    boolean isVowelsLighted = FlashCardsApplication.getInstance().isVowelsLightedEnabled();

    SpannableString ss;
    // Dialog titles keep their case and, further down, skip vowel coloring even when those
    // settings are on.
    String text = isAllCaps && dialogTitle == null ? name.toUpperCase() : name;
    // Each "=" marks a syllable break: with syllables on, it becomes a non-breaking hyphen,
    // otherwise it is removed, so "ba=na=na" shows as banana either split by hyphens or joined.
    String replacement = isSyllables ? "\u2011" : "";
    text = text.replaceAll("=", replacement);

    // Only the first [ and ] pair sets the highlight, while all bracket characters are removed.
    // For "[ap]ple", start is 0 and end is 3, the text becomes "apple", and the span runs from 0
    // to 2, covering "ap".
    if (text.contains("["))
    {
      final int start = text.indexOf("[");
      final int end = text.indexOf("]");
      text = text.replace("[", "").replace("]", "");
      ss = new SpannableString(text);
      // Removing "[" shifts the closing bracket position by one
      ss.setSpan(new ForegroundColorSpan(getSubColor(FlashCardsApplication.getInstance().getCaptionColorId())), start, end - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      ss = isVowelsLighted && dialogTitle == null ? transformVowels(text, ignoreVowelsTransform) : ss;
    }
    else if (isVowelsLighted && dialogTitle == null)
    {
      ss = transformVowels(text, ignoreVowelsTransform);
    }
    else
    {
      ss = new SpannableString(text);
      // When the caller asks for it, plain text is drawn white over its whole length, overriding
      // the caption color that setTextStyle applied.
      if (ignoreVowelsTransform)
      {
        ss.setSpan(new ForegroundColorSpan(Color.WHITE), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
    }
    textView.setText(ss);
  }

  /**
   * Picks the two colors for vowel lighting: the caption color as the main color, and palette
   * entry 1 as the vowel color when the caption color id is 0, else entry 0. lightVowelsManually
   * forces both to white; otherwise a caption color id of 3 switches to the four-color scheme.
   */
  public static SpannableString transformVowels(String engName, boolean lightVowelsManually)
  {
    int mainColor = getMainColor(FlashCardsApplication.getInstance().getCaptionColorId());
    int lightColor = getMainColor(0);

    switch (FlashCardsApplication.getInstance().getCaptionColorId())
    {
      case 0:
      {
        lightColor = getMainColor(1);
        break;
      }
      case 1:
      {
        lightColor = getMainColor(0);
        break;
      }
      case 2:
      {
        lightColor = getMainColor(0);
        break;
      }
      case 3:
      {
        lightColor = getMainColor(0);
        break;
      }
    }

    if (lightVowelsManually)
    {
      mainColor = Color.WHITE;
      lightColor = Color.WHITE;
    }
    else if (FlashCardsApplication.getInstance().getCaptionColorId() == 3)
    {
      return transformVowels(engName);
    }
    return transformVowels(engName, mainColor, lightColor);
  }

  /**
   * Paints the whole string in mainColor, then recolors each character whose lower-case form
   * equals the first character of a VOWELS_LIST entry. Non-breaking hyphens left by syllable
   * splitting get palette entry 1 instead, unless mainColor is white.
   */
  public static SpannableString transformVowels(String engName, int mainColor, int vowelsColor)
  {
    String[] langVowels = Constant.VOWELS_LIST;
    char[] wordChars = engName.toLowerCase().toCharArray();
    SpannableString ss = new SpannableString(engName);

    ss.setSpan(new ForegroundColorSpan(mainColor), 0, engName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    for (int i = 0; i < engName.length(); i++)
    {
      for (String langVowel : langVowels)
      {
        if (wordChars[i] == "\u2011".charAt(0) && mainColor != Color.WHITE)
        {
          ss.setSpan(new ForegroundColorSpan(getMainColor(1)), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          break;
        }
        else if (langVowel.charAt(0) == wordChars[i])
        {
          ss.setSpan(new ForegroundColorSpan(vowelsColor), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          break;
        }
      }
    }
    return ss;
  }

  /**
   * Four-color scheme: text defaults to palette entry 3, vowels get 0, soft consonants 2 and dark
   * consonants 1. The lists are tested in that order, so a letter in several lists takes the first
   * match. A character in none of them that is followed by one starting a
   * NEXT_FOR_SOFT_CONSONANTS_LIST entry is colored soft together with that next character.
   */
  public static SpannableString transformVowels(String engName)
  {
    int mainColor = getMainColor(3);

    int softConsonantsColor = getMainColor(2);
    int darkConsonantsColor = getMainColor(1);
    int vowelsColor = getMainColor(0);

    String[] langVowels = Constant.VOWELS_LIST;
    String[] langSoftConsonants = Constant.SOFT_CONSONANTS_LIST;
    String[] langDarkConsonants = Constant.DARK_CONSONANTS_LIST;
    String[] langNextForSoftConsonants = Constant.NEXT_FOR_SOFT_CONSONANTS_LIST;
    char[] wordChars = engName.toLowerCase().toCharArray();
    SpannableString ss = new SpannableString(engName);
    ss.setSpan(new ForegroundColorSpan(mainColor), 0, engName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    for (int i = 0; i < engName.length(); i++)
    {
      boolean charFound = false;
      for (String langVowel : langVowels)
      {
        if (langVowel.charAt(0) == wordChars[i])
        {
          ss.setSpan(new ForegroundColorSpan(vowelsColor), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          charFound = true;
          break;
        }
      }
      if (!charFound)
      {
        for (String langSoftConsonant : langSoftConsonants)
        {
          if (langSoftConsonant.charAt(0) == wordChars[i])
          {
            ss.setSpan(new ForegroundColorSpan(softConsonantsColor), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            charFound = true;
            break;
          }
        }
      }
      if (!charFound)
      {
        for (String langDarkConsonant : langDarkConsonants)
        {
          if (langDarkConsonant.charAt(0) == wordChars[i])
          {
            ss.setSpan(new ForegroundColorSpan(darkConsonantsColor), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            charFound = true;
            break;
          }
        }
      }

      if (!charFound)
      {
        // The bound check keeps the lookahead from reading past the last character.
        if (i + 1 < engName.length())
        {
          for (String langNextForSoftConsonant : langNextForSoftConsonants)
          {
            if (langNextForSoftConsonant.charAt(0) == wordChars[i + 1])
            {
              ss.setSpan(new ForegroundColorSpan(softConsonantsColor), i, i + 1 + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
              break;
            }
          }
        }
      }
    }
    return ss;
  }

  /**
   * Indexes card_name_color directly, so an id outside the array's length throws
   * ArrayIndexOutOfBoundsException.
   */
  private static int getMainColor(int id)
  {
    return FlashCardsApplication.getInstance().getResources().getIntArray(R.array.card_name_color)[id];
  }

  private static int getSubColor(int id)
  {
    return FlashCardsApplication.getInstance().getResources().getIntArray(R.array.card_selection_color)[id];
  }

  private static int getTextColor(boolean isInverseColor)
  {
    return ContextCompat.getColor(FlashCardsApplication.getInstance(), isInverseColor ? R.color.white : R.color.text_default);
  }

  /**
   * Scales by the shorter screen side in pixels divided by densityDpi. For 1080 by 1920 pixels at
   * 480, that ratio is 2.25, giving 100 * 0.39 * 2.25 = 87.75, truncated to 87; the minimum and
   * default sizes then come to 17 and 43.
   */
  public static int getMaxTextSize(Context ctx)
  {
    final DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
    return (int) (FONT_SIZE_MAX * FONT_MULTIPLIER * (((float) Math.min(dm.widthPixels, dm.heightPixels)) / dm.densityDpi));
  }

  public static int getMinTextSize(Context ctx)
  {
    return (int) (getMaxTextSize(ctx) * 0.2f);
  }

  public static int getDefaultTextSize(Context ctx)
  {
    return (int) (getMaxTextSize(ctx) * 0.5f);
  }
}
