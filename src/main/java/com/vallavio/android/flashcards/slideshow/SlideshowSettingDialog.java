/*
 * Shows a dialog where the user picks a slide change time and three on/off options for a
 * slideshow, prefilled from the values the application object holds. onCreate loads the stored
 * time and flags. The three speed buttons act as a single choice: each one sets its own time and
 * unchecks the other two. The start button writes every setting back, notifies the done listener
 * if one was set with setDoneListener, and closes; with no listener the settings are still saved.
 */
package com.vallavio.android.flashcards.slideshow;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;

import com.vallavio.android.flashcards.FlashCardsApplication;
import com.vallavio.android.flashcards.R;
import com.vallavio.android.flashcards.view.AnswerButton;

public class SlideshowSettingDialog extends Dialog
{
  private AnswerButton btnSlow;
  private AnswerButton btnMedium;
  private AnswerButton btnFast;
  private CheckBox cbShuffleCards;
  private CheckBox cbShowSign;
  private CheckBox cbOptionSounds;
  private View btnStart;

  /**
   * Slide change time in milliseconds, read from the application in onCreate and changed only by
   * the three speed buttons; the start button stores this value.
   */
  private int slideshowSpeed;
  private IListener doneListener;

  public SlideshowSettingDialog(Context context)
  {
    super(context);
  }

  public SlideshowSettingDialog(Context context, int themeResId)
  {
    super(context, themeResId);
  }

  protected SlideshowSettingDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
  {
    super(context, cancelable, cancelListener);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Must come before setContentView, since Android accepts window features only before content
    // is added.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.slideshow_dialog);

    slideshowSpeed = FlashCardsApplication.getInstance().getSlideShowChangeTime();

    btnSlow = findViewById(R.id.btnSlow);
    btnMedium = findViewById(R.id.btnMedium);
    btnFast = findViewById(R.id.btnFast);
    cbShuffleCards = findViewById(R.id.cbShuffleCards);
    cbShowSign = findViewById(R.id.cbShowSign);
    cbOptionSounds = findViewById(R.id.cbOptionSounds);
    btnStart = findViewById(R.id.btnStart);

    // Slide change time in milliseconds
    switch (slideshowSpeed)
    {
      // A stored time other than 3000, 5000 or 7000 leaves every speed button unchecked.
      // slideshowSpeed still keeps that value, and Start saves it unchanged unless a speed button
      // is pressed first.
      case 3000:
        btnFast.setChecked(true);
        break;
      case 5000:
        btnMedium.setChecked(true);
        break;
      case 7000:
        btnSlow.setChecked(true);
        break;
    }

    btnSlow.setOnClickListener(v -> {
      slideshowSpeed = 7000;
      btnSlow.setChecked(true);
      btnMedium.setChecked(false);
      btnFast.setChecked(false);
    });

    btnMedium.setOnClickListener(v -> {
      slideshowSpeed = 5000;
      btnSlow.setChecked(false);
      btnMedium.setChecked(true);
      btnFast.setChecked(false);
    });

    btnFast.setOnClickListener(v -> {
      slideshowSpeed = 3000;
      btnSlow.setChecked(false);
      btnMedium.setChecked(false);
      btnFast.setChecked(true);
    });

    cbShuffleCards.setChecked(FlashCardsApplication.getInstance().isShuffleCardsEnabled());
    cbShowSign.setChecked(FlashCardsApplication.getInstance().isSigningEnabled());
    cbOptionSounds.setChecked(FlashCardsApplication.getInstance().isAddSoundsEnabled());

    // Saves all four settings before calling the listener, so the listener and anything it starts
    // read the new values; the listener also gets the shuffle flag directly, and only then does
    // the dialog close.
    btnStart.setOnClickListener(v -> {
      FlashCardsApplication.getInstance().storeShuffleCards(cbShuffleCards.isChecked());
      FlashCardsApplication.getInstance().storeSlideShowChangeTime(slideshowSpeed);
      FlashCardsApplication.getInstance().storeSigning(cbShowSign.isChecked());
      FlashCardsApplication.getInstance().storeAddSounds(cbOptionSounds.isChecked());
      if (doneListener != null)
      {
        doneListener.onDone(cbShuffleCards.isChecked());
      }
      dismiss();
    });
  }

  public void setDoneListener(IListener listener)
  {
    doneListener = listener;
  }

  /**
   * Callback run on each press of Start, after the settings have been stored.
   */
  public interface IListener
  {
    void onDone(boolean isShuffleCards);
  }
}
