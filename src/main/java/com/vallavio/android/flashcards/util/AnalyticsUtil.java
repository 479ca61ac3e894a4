/*
 * Sends app events to Firebase Analytics through one shared instance that init creates from a
 * Context and getInstance returns. init must run before any getInstance call, which otherwise
 * throws a NullPointerException with the message "instance not initialized"; calling init again
 * replaces the instance. Each public log method packs its arguments into a Bundle under fixed keys
 * and hands it, with an event name, to the private logEvent, which sends nothing while no
 * analytics client is set.
 */
package com.vallavio.android.flashcards.util;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.vallavio.android.flashcards.model.Card;

import java.util.Map;
import java.util.Objects;

public class AnalyticsUtil
{
  private FirebaseAnalytics analytics;
  private static AnalyticsUtil sInstance = null;

  public static void init(Context context)
  {
    sInstance = new AnalyticsUtil(context);
  }

  public static AnalyticsUtil getInstance()
  {
    return Objects.requireNonNull(sInstance, "instance not initialized");
  }

  private AnalyticsUtil(Context context)
  {
    analytics = FirebaseAnalytics.getInstance(context);
  }

  private void logEvent(String eventName, Bundle bundle)
  {
    if (analytics != null)
    {
      analytics.logEvent(eventName, bundle);
    }
  }

  /**
   * Copies every map entry into the bundle as a string parameter, so the event's parameter names
   * come from the caller's keys; an empty map sends the event with no parameters.
   */
  public void logNewInstall(Map<String, String> data)
  {
    final Bundle bundle = new Bundle();
    for (Map.Entry<String, String> entry : data.entrySet())
    {
      bundle.putString(entry.getKey(), entry.getValue());
    }
    logEvent(EventName.NEW_INSTALL, bundle);
  }

  public void logPurchaseClick(String itemId)
  {
    final Bundle bundle = new Bundle();
    bundle.putString("item_id", itemId);
    logEvent(EventName.PURCHASE_ITEM_CLICK, bundle);
  }

  public void logGameStart(int type)
  {
    final Bundle bundle = new Bundle();
    bundle.putInt("game_type", type);
    logEvent(EventName.GAME_START, bundle);
  }

  public void logLevelStart(int type, Card card)
  {
    final Bundle bundle = new Bundle();
    bundle.putInt("game_type", type);
    // A null card still sends the event, with a null game_card value.
    bundle.putString("game_card", card != null ? card.getImage() : null);
    logEvent(EventName.LEVEL_START, bundle);
  }

  /**
   * Logs one level_start event for several cards, listing their image names comma-separated under
   * game_cards; for example, images a and b give "a,b". A null array is treated as empty and
   * yields an empty string.
   */
  public void logLevelStart(int type, Card[] cards)
  {
    int length = cards != null ? cards.length : 0;
    final String[] images = new String[length];
    for (int i = 0; i < length; i++)
    {
      images[i] = cards[i].getImage();
    }

    String imagesInline = TextUtils.join(",", images);
    final Bundle bundle = new Bundle();
    bundle.putInt("game_type", type);
    bundle.putString("game_cards", imagesInline);
    logEvent(EventName.LEVEL_START, bundle);
  }

  public void logSubGameStart(int type, String subType, String title)
  {
    final Bundle bundle = new Bundle();
    bundle.putInt("game_type", type);
    bundle.putString("game_sub_type", subType);
    bundle.putString("game_card", title);
    logEvent(EventName.SUB_GAME_START, bundle);
  }

  /**
   * Uses the literal event name "downloader" rather than an EventName constant.
   */
  public void logOobErrorState(int state)
  {
    Bundle bundle = new Bundle();
    bundle.putInt("state", state);
    logEvent("downloader", bundle);
  }

  public void logInAppReview()
  {
    logEvent(EventName.USER_INAPP_REVIEW, new Bundle());
  }

  public void logRemoteConfig(String errorKey)
  {
    Bundle bundle = new Bundle();
    bundle.putString("error_key", errorKey);
    logEvent(EventName.REMOTE_CONFIG_ERROR, bundle);
  }

  /**
   * Event name strings shared by the log methods; the private constructor prevents instantiation.
   */
  private static class EventName
  {
    private static final String NEW_INSTALL = "new_install";
    private static final String PURCHASE_ITEM_CLICK = "purchase_click";
    private static final String GAME_START = "game_start";
    private static final String SUB_GAME_START = "sub_game_start";
    private static final String LEVEL_START = "level_start";
    private static final String REMOTE_CONFIG_ERROR = "remote_config_error";
    private static final String USER_INAPP_REVIEW = "user_inapp_review";

    private EventName()
    {
    }
  }
}
