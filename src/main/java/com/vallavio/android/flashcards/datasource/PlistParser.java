/*
 * Reads a property-list asset whose root is an array of dictionaries, each describing a card set,
 * and turns it into model objects. parsePlist builds CardSetModel objects and appends a text log
 * for each call to the static parseLogs list. getCardSetsFromFile builds CardSet objects with the
 * same filtering but keeps no log. In both methods, a set or card lacking image or name is
 * skipped, a missing card sound falls back to the card image, and the alert strings are kept only
 * when TitleAlert, Alert and Link are all present.
 */
package com.vallavio.android.flashcards.datasource;

import android.content.Context;
import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.vallavio.android.flashcards.FlashCardsApplication;
import com.vallavio.android.flashcards.model.Card;
import com.vallavio.android.flashcards.model.CardSet;

import java.io.InputStream;
import java.util.ArrayList;

public class PlistParser {

    private static final String IMAGE = "image";
    private static final String NAME = "name";
    private static final String CARD = "card";
    private static final String SOUND = "sound";
    private static final String TITLE_ALERT = "TitleAlert";
    private static final String ALERT = "Alert";
    private static final String LINK = "Link";
    /**
     * Shared by all instances and never cleared here; each parsePlist call appends exactly one
     * entry.
     */
    public static ArrayList<String> parseLogs = new ArrayList<String>();
    /**
     * Hold this instance's latest parse and result text; both start as the string -1 and are
     * overwritten by parsePlist.
     */
    private String parseLog = "-1";
    private String resultLog = "-1";

    public CardSetModel[] parsePlist(Context context, String pListName) {
        ArrayList<CardSetModel> modelList = new ArrayList<CardSetModel>();
        Log.i("Flash Cards", "Data parsing has been started");
        // The asset is opened through the application singleton, not the context argument; the
        // context is only handed on to each CardSetModel. Try-with-resources closes the stream.
        try (InputStream in = FlashCardsApplication.getInstance().getAssets().open(pListName)) {
            // A root that is not an NSArray, or an element that is not an NSDictionary, throws
            // ClassCastException, which ends the whole parse in the catch below.
            NSArray tree = (NSArray) PropertyListParser.parse(in);
            StringBuilder stringBuilder = new StringBuilder("Plist parse of " + pListName);
            for (int i = 0; i < tree.count(); i++) {
                NSDictionary cardSet = (NSDictionary) tree.objectAtIndex(i);
                // A set without image or name is logged and skipped, so indexes in the result can
                // differ from indexes in the plist.
                if (cardSet.objectForKey(IMAGE) == null
                        || cardSet.objectForKey(NAME) == null) {
                    stringBuilder.append("\n");
                    stringBuilder.append(i + ". " + "Does not contains image and name attributes");
                    continue;
                }
                // Stays null when the set has no card key, which gives a CardSetModel with a null
                // array; an empty card array gives a zero-length array instead.
                ArrayList<CardModel> cards = null;
                NSArray cardsArray = (NSArray) cardSet.objectForKey(CARD);
                if (cardsArray != null) {
                    cards = new ArrayList<CardModel>();
                    for (int q = 0; q < cardsArray.count(); q++) {
                        NSDictionary card = (NSDictionary) cardsArray.objectAtIndex(q);
                        if (card.objectForKey(IMAGE) != null
                                && card.objectForKey(NAME) != null) {
                            String sound;

                            String image = card.objectForKey(IMAGE).toString();
                            String name = card.objectForKey(NAME).toString();
                            if (card.objectForKey(SOUND) != null) {
                                sound = card.objectForKey(SOUND).toString();
                            } else {
                                // With no sound key, the card plays the sound named after its
                                // image.
                                sound = image;
                            }
                            cards.add(new CardModel(image, name, sound));
                        }
                    }

                }
                String titleAlert = null;
                String alert = null;
                String link = null;

                String image = cardSet.objectForKey(IMAGE).toString();
                String name = cardSet.objectForKey(NAME).toString();
                // All three keys are required; if any one is missing, all three values stay null.
                if (cardSet.objectForKey(LINK) != null
                        && cardSet.objectForKey(TITLE_ALERT) != null
                        && cardSet.objectForKey(ALERT) != null) {
                    titleAlert = cardSet.objectForKey(TITLE_ALERT).toString();
                    alert = cardSet.objectForKey(ALERT).toString();
                    link = cardSet.objectForKey(LINK).toString();
                }

                if (cards != null) {
                    modelList.add(new CardSetModel(context, image, name, cards
                            .toArray(new CardModel[0]), titleAlert, alert, link));
                } else {
                    modelList.add(new CardSetModel(context, image, name, null, titleAlert, alert,
                            link));
                }

                stringBuilder.append("\n");
                stringBuilder.append(i + ". " + image);

            }
            parseLog = stringBuilder.toString();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Error during parsing plist file", e));
            Log.e("Flash Cards", "Error during parsing plist file.", e);
        }
        // This message is logged even after a failure.
        Log.i("Flash Cards", "Data parsing has been successfully finished");

        // An empty result returns null rather than an empty array, so callers must check for null.
        if (modelList.size() > 0) {
            CardSetModel[] resArray = modelList.toArray(new CardSetModel[0]);

            StringBuilder resultBuilder = new StringBuilder();
            resultBuilder.append("\n");
            resultBuilder.append("Card set models plist: " + pListName + " size: " + resArray.length + "|"
                    + modelList.size());

            for (int i = 0; i < resArray.length; i++) {
                CardSetModel m = resArray[i];
                if (m != null) {
                    resultBuilder.append("\n");
                    resultBuilder.append(i + ". " + m.getImage());
                } else {
                    resultBuilder.append("\n");
                    resultBuilder.append(i + ". " + "NULL");

                }
            }
            resultLog = resultBuilder.toString();
            // Each entry is the parse text followed by the result text, for example "Plist parse
            // of x.plist\n0. a.png" then "\nCard set models plist: x.plist size: 1|1\n0. a.png".
            parseLogs.add(parseLog +resultLog);
            return resArray;
        }
        // With no sets, the entry ends in the literal text null, because string concatenation
        // renders a null reference that way.
        resultLog = null;
        parseLogs.add(parseLog + resultLog);
        return null;
    }

    /**
     * Follows the same traversal as parsePlist but is static, returns CardSet objects, and returns
     * an empty list rather than null when nothing parses. After an exception, the sets read so far
     * are still returned.
     */
    public static ArrayList<CardSet> getCardSetsFromFile(String pListName) {
        ArrayList<CardSet> cardSets = new ArrayList<>();
        try (InputStream in = FlashCardsApplication.getInstance().getAssets().open(pListName)) {
            NSArray tree = (NSArray) PropertyListParser.parse(in);
            for (int i = 0; i < tree.count(); i++) {
                NSDictionary cardSet = (NSDictionary) tree
                        .objectAtIndex(i);
                if (cardSet.objectForKey(IMAGE) == null || cardSet.objectForKey(NAME) == null) {
                    continue;
                }

                String image = cardSet.objectForKey(IMAGE).toString();
                String name = cardSet.objectForKey(NAME).toString();
                String titleAlert = null;
                String alert = null;
                String link = null;
                if (cardSet.objectForKey(LINK) != null && cardSet.objectForKey(TITLE_ALERT) != null
                        && cardSet.objectForKey(ALERT) != null) {
                    titleAlert = cardSet.objectForKey(TITLE_ALERT).toString();
                    alert = cardSet.objectForKey(ALERT).toString();
                    link = cardSet.objectForKey(LINK).toString();
                }

                ArrayList<Card> cards = null;
                NSArray cardsArray = (NSArray) cardSet.objectForKey(CARD);
                if (cardsArray != null) {
                    cards = new ArrayList<>();
                    for (int q = 0; q < cardsArray.count(); q++) {
                        NSDictionary card = (NSDictionary) cardsArray.objectAtIndex(q);
                        if (card.objectForKey(IMAGE) != null
                                && card.objectForKey(NAME) != null) {
                            String cardImage = card.objectForKey(IMAGE).toString();
                            String cardName = card.objectForKey(NAME).toString();
                            String cardSound;
                            if (card.objectForKey(SOUND) != null) {
                                cardSound = card.objectForKey(SOUND).toString();
                            } else {
                                cardSound = cardImage;
                            }
                            cards.add(new Card(cardImage, cardName, cardSound));
                        }
                    }
                }
                // The card list is passed as is, so a set without a card key gets null cards
                // rather than an empty list.
                cardSets.add(new CardSet(image, name, cards, titleAlert, alert, link));
            }
        } catch (Exception e) {
            // Errors here are only printed and logged; unlike parsePlist, nothing is recorded to
            // Crashlytics.
            e.printStackTrace();
            Log.e("Flash Cards", "Error during parsing plist file");
        }

        return cardSets;
    }
}
