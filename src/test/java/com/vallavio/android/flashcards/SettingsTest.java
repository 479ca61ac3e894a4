/*
 * Robolectric tests of the parental gate, the settings screens and the caption rules of
 * TextViewUtils. The gate shows a list of number words; pin turns these into balloon numbers 1 to
 * 5, and tapBalloons or passGate tap those balloons in that order. menu and tapMoreTile reach the
 * gate from the main menu, and shownSettings returns the preference screen shown in
 * android.R.id.content. The tests check that the gate guards settings, links and the contact form,
 * and that caption preferences reach the preview and the cards.
 */
package com.vallavio.android.flashcards;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import com.vallavio.android.flashcards.about.SettingsActivity;
import com.vallavio.android.flashcards.cards.CardsActivity;
import com.vallavio.android.flashcards.main_menu.MainMenuActivity;
import com.vallavio.android.flashcards.parent_gate.ParentGateDialog;
import com.vallavio.android.flashcards.tutorial.TutorialFragment;
import com.vallavio.android.flashcards.util.TextViewUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * A word's position plus one is its number: "three" gives 3, and a word not in the list gives
     * 0.
     */
    private static final List<String> WORDS = Arrays.asList("one", "two", "three", "four", "five");
    /**
     * Number n is tapped on BALLOONS[n - 1], so 1 is balloon1.
     */
    private static final int[] BALLOONS = {R.id.balloon1, R.id.balloon2, R.id.balloon3, R.id.balloon4, R.id.balloon5};

    @Before
    public void setUp() {
        Host.installMedia(RuntimeEnvironment.getApplication());
    }

    private static ParentGateDialog gate(AppCompatActivity activity) {
        return (ParentGateDialog) activity.getSupportFragmentManager().findFragmentByTag("Parental gate");
    }

    /** The numbers the gate asks for, in order. */
    private static List<Integer> pin(ParentGateDialog gate) {
        List<Integer> pin = new ArrayList<>();
        // The order text is split on ", ", so "two, five, one" gives [2, 5, 1].
        for (String word : ((TextView) gate.requireView().findViewById(R.id.order)).getText().toString().split(", ")) {
            pin.add(WORDS.indexOf(word) + 1);
        }
        return pin;
    }

    private static void tapBalloons(AppCompatActivity activity, List<Integer> numbers) {
        ParentGateDialog gate = gate(activity);
        for (int number : numbers) {
            gate.requireView().findViewById(BALLOONS[number - 1]).performClick();
        }
        // Gives the gate time to close and run its action.
        Host.run(1000);
    }

    static void passGate(AppCompatActivity activity) {
        tapBalloons(activity, pin(gate(activity)));
    }

    private static MainMenuActivity menu() {
        MainMenuActivity menu = Host.start(MainMenuActivity.class, null);
        // First start shows the tutorial, so it is dismissed when present and each test starts
        // from the bare menu.
        Fragment tutorial = menu.getSupportFragmentManager().findFragmentByTag("signature");
        if (tutorial != null) ((TutorialFragment) tutorial).dismiss();
        Host.run(100);
        return menu;
    }

    private static void tapMoreTile(MainMenuActivity menu, int position) {
        // Position 0 is Settings and position 1 is Report a problem.
        RecyclerView more = menu.findViewById(R.id.rvAdditional);
        more.findViewHolderForAdapterPosition(position).itemView.performClick();
        Host.run(500);
    }

    @Test
    public void settingsOpenOnlyAfterTheBalloonsAreTappedInTheRightOrder() {
        MainMenuActivity menu = menu();
        tapMoreTile(menu, 0);
        List<Integer> pin = pin(gate(menu));
        // The three numbers are always distinct, so the reversed order never matches the pin.
        List<Integer> reversed = new ArrayList<>(pin);
        java.util.Collections.reverse(reversed);
        tapBalloons(menu, reversed);
        // A wrong order closes the gate and starts nothing.
        assertNull(gate(menu));
        assertNull(shadowOf(menu).getNextStartedActivity());

        tapMoreTile(menu, 0);
        passGate(menu);
        assertEquals(SettingsActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void gateClosesInANewProcessAndWhenTheAppGoesToTheBackground() throws ReflectiveOperationException {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        // A gate recreated in a new process has no action left to run
        java.lang.reflect.Field action = ParentGateDialog.class.getDeclaredField("successAction");
        // The field is static, hence the null instance when it is set to null; a gate passed with
        // no action left only closes itself.
        action.setAccessible(true);
        action.set(null, null);
        new ParentGateDialog().show(settings.getSupportFragmentManager(), "Parental gate");
        Host.run(500);
        passGate(settings);
        assertNull(gate(settings));

        shownSettings(settings).findPreference("ABOUT_APP_BUTTONS_URL").performClick();
        Host.run(500);
        ParentGateDialog gate = gate(settings);
        // The pin is tapped with no looper run in between, then the screen is paused and stopped.
        // The gate must be gone afterwards, and the link was still opened.
        for (int number : pin(gate)) gate.requireView().findViewById(BALLOONS[number - 1]).performClick();
        controller.pause().stop();
        Host.run(1000);
        assertNull(gate(settings));
        assertEquals("http://www.example.org/flashcards", shadowOf(settings).getNextStartedActivity().getDataString());
    }

    @Test
    public void gateAsksForThreeDifferentNumbersNeverInAnEasyOrder() {
        MainMenuActivity menu = menu();
        HashSet<List<Integer>> seen = new HashSet<>();
        // Opens 150 gates. Each asks for three distinct numbers from 1 to 5 and never 1, 2, 3 or
        // 5, 4, 3, and more than 30 different orders must turn up.
        for (int i = 0; i < 150; i++) {
            // The Kotlin action returns Unit and does nothing.
            new ParentGateDialog(() -> kotlin.Unit.INSTANCE).show(menu.getSupportFragmentManager(), "Parental gate");
            Host.run(10);
            List<Integer> pin = pin(gate(menu));
            assertEquals(3, new HashSet<>(pin).size());
            assertTrue(pin.stream().allMatch(n -> n >= 1 && n <= 5));
            seen.add(pin);
            // Each gate is dismissed before the next is shown.
            gate(menu).dismiss();
            Host.run(10);
        }
        assertFalse(seen.contains(Arrays.asList(1, 2, 3)));
        assertFalse(seen.contains(Arrays.asList(5, 4, 3)));
        assertTrue(seen.size() > 30);
    }

    @Test
    public void reportAProblemOpensTheContactFormAfterTheGate() {
        MainMenuActivity menu = menu();
        tapMoreTile(menu, 1);
        passGate(menu);
        Intent form = shadowOf(menu).getNextStartedActivity();
        // After the gate, Report a problem opens a web form with a VIEW intent.
        assertEquals(Intent.ACTION_VIEW, form.getAction());
        assertTrue(form.getDataString().startsWith("https://docs.google.com/forms/"));
    }

    private static PreferenceFragmentCompat shownSettings(SettingsActivity settings) {
        // After a sub-screen is opened, this returns that sub-screen's fragment.
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void captionsSwitchedOffAreHiddenOnTheCards() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Captions are on by default, so clicking SIGNING turns them off; the settings screen is
        // destroyed before the cards open.
        shownSettings(controller.get()).findPreference("SIGNING").performClick();
        controller.pause().stop().destroy();

        CardsActivity cards = CollectionsTest.openCards(0, 0);
        assertEquals(View.GONE, CollectionsTest.page(cards).findViewById(R.id.tv_card_name).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void captionSettingsChangeThePreviewAtOnceAndTheCardsAfterwards() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        shownSettings(settings).findPreference("caption_settings_key").performClick();
        Host.run(500);
        // Fetched again because opening the caption settings replaced the fragment.
        PreferenceFragmentCompat captions = shownSettings(settings);
        TextView preview = settings.findViewById(R.id.previewText);

        SeekBarPreference size = captions.findPreference("CAPTION_SIZE");
        // Sizes are stored in sp and drawn in pixels, so the minimum setting must draw min times
        // scaledDensity, e.g. 10 sp at 2.0 gives 20 px, within half a pixel.
        float sp = settings.getResources().getDisplayMetrics().scaledDensity;
        float lowest = drawnPreviewSize(size, size.getMin(), preview);
        assertEquals(size.getMin() * sp, lowest, 0.5f);
        // The default size must draw between the smallest and largest; the slider is left at its
        // maximum.
        int usualSize = TextViewUtils.getDefaultTextSize(settings);
        float usual = drawnPreviewSize(size, usualSize, preview);
        assertTrue(lowest + " < " + usual, lowest < usual);
        assertTrue(usual + " < max", usual < drawnPreviewSize(size, size.getMax(), preview));
        LinearLayout swatches = settings.findViewById(R.id.colorsContainer);
        // The third swatch selects the third colour of card_name_color.
        swatches.getChildAt(2).performClick();
        ListPreference font = captions.findPreference("CAPTION_FONT");
        // The font changes only if the change listener accepts it, as when it is picked from the
        // list.
        if (font.callChangeListener("pacifico")) font.setValue("pacifico");
        captions.findPreference("ALL_CAPS").performClick();
        Host.run(100);

        int red = settings.getResources().getIntArray(R.array.card_name_color)[2];
        // A TextView given the same font by name gives the typeface to compare with.
        TextView pacifico = new TextView(settings);
        TextViewUtils.setFont(pacifico, "pacifico");
        assertEquals(red, preview.getCurrentTextColor());
        assertEquals(pacifico.getTypeface(), preview.getTypeface());
        assertTrue(preview.isAllCaps());

        // Back to the settings, and back out of them.
        settings.onBackPressed();
        Host.run(500);
        settings.onBackPressed();
        controller.pause().stop().destroy();
        // The third set of the first collection starts on Lion, which must show in capitals with
        // the chosen colour and font at the largest size.
        CardsActivity wild = CollectionsTest.openCards(0, 2);
        TextView caption = CollectionsTest.page(wild).findViewById(R.id.tv_card_name);
        assertEquals("LION", caption.getText().toString());
        assertEquals(red, caption.getCurrentTextColor());
        assertEquals(pacifico.getTypeface(), caption.getTypeface());
        assertEquals(size.getMax() * sp, caption.getTextSize(), 0.5f);
        ViewPager cards = wild.findViewById(R.id.cards_pager);
        // Two cards on, Elephant must fit inside the caption's width less its padding, and the
        // page number is shown.
        cards.setCurrentItem(cards.getCurrentItem() + 2);
        Host.run(1000);
        caption = CollectionsTest.page(wild).findViewById(R.id.tv_card_name);
        assertEquals("ELEPHANT", caption.getText().toString());
        assertTrue(caption.getPaint().measureText("ELEPHANT") <= caption.getWidth() - caption.getTotalPaddingLeft() - caption.getTotalPaddingRight());
        assertEquals(View.VISIBLE, CollectionsTest.page(wild).findViewById(R.id.tv_page_number).getVisibility());

        // A lower setting draws the cards' captions smaller.
        wild.finish();
        // Writing the preference and reloading the settings is enough for newly opened cards to
        // use it.
        size.getSharedPreferences().edit().putInt("CAPTION_SIZE", usualSize).commit();
        FlashCardsApplication.getInstance().updateGameSettings();
        caption = CollectionsTest.page(CollectionsTest.openCards(0, 2)).findViewById(R.id.tv_card_name);
        assertEquals(usualSize * sp, caption.getTextSize(), 0.5f);
    }

    /** Moves the size slider as the user does and returns the preview's drawn text size. */
    private static float drawnPreviewSize(SeekBarPreference size, int value, TextView preview) {
        // The slider's value is kept only if the change listener accepts it, as when the user
        // drags it.
        if (size.callChangeListener(value)) size.setValue(value);
        Host.run(100);
        return preview.getTextSize();
    }

    @Test
    public void tutorialReopensFromTheSettingsAndPagesUntilClosed() {
        SettingsActivity settings = Host.start(SettingsActivity.class, null);
        PreferenceFragmentCompat main = shownSettings(settings);
        main.findPreference("tutorial_key").performClick();
        Host.run(500);
        // The tutorial is a child of the preference fragment, so it is found through that
        // fragment's child manager.
        TutorialFragment tutorial = (TutorialFragment) main.getChildFragmentManager().findFragmentByTag("signature");
        View page = tutorial.requireView();
        ViewPager2 pager = page.findViewById(R.id.viewPager);
        // The back arrow is hidden on the first page; the forward arrow goes to page 1 and back
        // returns to page 0.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.llLeft).getVisibility());
        page.findViewById(R.id.llRight).performClick();
        Host.run(500);
        assertEquals(1, pager.getCurrentItem());
        page.findViewById(R.id.llLeft).performClick();
        Host.run(500);
        assertEquals(0, pager.getCurrentItem());
        // The number of pages comes from tutorial_array; that many pages minus one forward taps
        // reach the last page, where the close button shows.
        int pages = settings.getResources().obtainTypedArray(R.array.tutorial_array).length();
        for (int i = 1; i < pages; i++) {
            page.findViewById(R.id.llRight).performClick();
            Host.run(500);
        }
        assertEquals(View.VISIBLE, page.findViewById(R.id.llClose).getVisibility());
        page.findViewById(R.id.llClose).performClick();
        Host.run(500);
        assertNull(main.getChildFragmentManager().findFragmentByTag("signature"));
    }

    @Test
    public void aboutItemsShowTheCopyrightAndOpenTheLinksAfterTheGate() {
        SettingsActivity settings = Host.start(SettingsActivity.class, null);
        PreferenceFragmentCompat main = shownSettings(settings);
        main.findPreference("ABOUT_APP_BUTTONS_COPYRIGHT").performClick();
        Dialog copyright = ShadowDialog.getLatestDialog();
        assertTrue(copyright.isShowing());
        copyright.dismiss();

        // The website and e-mail items open only after the gate. The e-mail is wrapped in another
        // intent, found as its EXTRA_INTENT, which carries the SEND action.
        main.findPreference("ABOUT_APP_BUTTONS_URL").performClick();
        Host.run(500);
        passGate(settings);
        assertEquals("http://www.example.org/flashcards", shadowOf(settings).getNextStartedActivity().getDataString());

        main.findPreference("ABOUT_APP_BUTTONS_EMAIL").performClick();
        Host.run(500);
        passGate(settings);
        Intent email = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("support@example.org", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void captionRulesOfTextViewUtils() {
        FlashCardsApplication app = FlashCardsApplication.getInstance();
        TextView caption = new TextView(app);
        // An "=" is dropped from the text, so "ele=phant" shows as "elephant".
        TextViewUtils.setFormattedText(caption, "ele=phant", false);
        assertEquals("elephant", caption.getText().toString());

        // Brackets are dropped and their text is highlighted: "a[bc]d" shows "abcd" with a span
        // from 1 to 3 in the first selection colour.
        TextViewUtils.setFormattedText(caption, "a[bc]d", false);
        android.text.Spanned spanned = (android.text.Spanned) caption.getText();
        assertEquals("abcd", spanned.toString());
        android.text.style.ForegroundColorSpan highlight = spanned.getSpans(0, 4, android.text.style.ForegroundColorSpan.class)[0];
        assertEquals(1, spanned.getSpanStart(highlight));
        assertEquals(3, spanned.getSpanEnd(highlight));
        assertEquals(app.getResources().getIntArray(R.array.card_selection_color)[0], highlight.getForegroundColor());

        // Called with null and true, this overload gives the whole of "Cow" a white colour span.
        TextViewUtils.setFormattedText(caption, "Cow", null, true);
        spanned = (android.text.Spanned) caption.getText();
        assertEquals(android.graphics.Color.WHITE, spanned.getSpans(0, 3, android.text.style.ForegroundColorSpan.class)[0].getForegroundColor());

        // The capitals setting is stored in the application and stays on for the lines below; the
        // overload given "title" leaves the text as written.
        app.storeAllCaps(true);
        TextViewUtils.setFormattedText(caption, "Cow", false);
        assertEquals("COW", caption.getText().toString());
        TextViewUtils.setFormattedText(caption, "Cow", "title", false);
        assertEquals("Cow", caption.getText().toString());

        // An unknown font name falls back to the serif typeface.
        TextViewUtils.setFont(caption, "Unknown");
        assertEquals(Typeface.SERIF, caption.getTypeface());
        int max = TextViewUtils.getMaxTextSize(app);
        // The minimum is 20% and the default 50% of the maximum, cut to whole numbers: a maximum
        // of 64 gives 12 and 32.
        assertEquals((int) (max * 0.2f), TextViewUtils.getMinTextSize(app));
        assertEquals((int) (max * 0.5f), TextViewUtils.getDefaultTextSize(app));
    }
}
