/*
 * Robolectric tests for the card collections: the sets grid, the cards pager with its sounds,
 * video, scratch and back handling, the remote-config ads and store alert, plist parsing, and two
 * index helpers. Every MediaPlayer created during a test has its shadow added to players by the
 * listener set in setUp. Tests clear that list before an action, so indexes and counts refer only
 * to players that action created. Sounds are checked by comparing a player's data source with
 * sourceOf for the expected asset. Tests that set remote config flags as system properties rely on
 * tearDown to remove them.
 */
package com.vallavio.android.flashcards;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.cooltechworks.views.ScratchImageView;
import com.vallavio.android.flashcards.cards.CardsActivity;
import com.vallavio.android.flashcards.cards.CardsPageFragment;
import com.vallavio.android.flashcards.datasource.PlistParser;
import com.vallavio.android.flashcards.main_menu.MainMenuActivity;
import com.vallavio.android.flashcards.model.CardSet;
import com.vallavio.android.flashcards.sets.SetsActivity;
import com.vallavio.android.flashcards.util.JavaUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollectionsTest {
    /**
     * Filled by the create listener in creation order; reset per test instance, but tests also
     * clear it mid-test so that get(0) or the last element is the player of the action under test.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        Host.installMedia(RuntimeEnvironment.getApplication());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void tearDown() {
        // These properties are JVM-wide, so without clearing them a flag turned on by one test
        // would still be set for later tests in the same run.
        System.clearProperty("remoteconfig.show_google_play_alert_when_open_ads_topics");
        System.clearProperty("remoteconfig.show_parental_gate_in_ads_alert_when_open_url");
        System.clearProperty("remoteconfig.AD_BANNER_CARD_SET");
        System.clearProperty("remoteconfig.AD_INTERSTITIAL_CARD_SET");
    }

    /**
     * The type is put under the "cardsets" extra. The method returns only once Host.await has been
     * given the condition that the sets grid exists, so callers can look it up at once.
     */
    static SetsActivity openSets(int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetsActivity.class).putExtra("cardsets", type);
        SetsActivity sets = Host.start(SetsActivity.class, intent);
        Host.await(() -> sets.findViewById(R.id.fragment_cardssets_slide_page_gridview) != null);
        return sets;
    }

    /**
     * The set index goes in ACTIVE_CARD_POSITION, the same extra the sets grid puts on the intent
     * when a set is tapped.
     */
    static CardsActivity openCards(int type, int set) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CardsActivity.class)
                .putExtra("cardsets", type)
                .putExtra("com.vallavio.android.flashcards.ACTIVE_CARD_POSITION", set);
        return Host.start(CardsActivity.class, intent);
    }

    /**
     * The pager holds neighbouring pages as children besides the shown one, so the shown page is
     * picked by its label. With six cards and getRealPosition giving 5, the label must start with
     * "6 /", as in "6 / 6". The trailing " /" keeps "1" from matching "10 / 12". If no child
     * matches, the helper throws AssertionError and the test fails.
     */
    static View page(CardsActivity cards) {
        ViewPager pager = cards.findViewById(R.id.cards_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.findViewById(R.id.tv_page_number) != null
                    && ((TextView) child.findViewById(R.id.tv_page_number)).getText().toString()
                    .startsWith((((CardsActivity) cards).getRealPosition(pager.getCurrentItem()) + 1) + " /")) {
                return child;
            }
        }
        throw new AssertionError("no page shown");
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The asset is identified by its start offset inside the packaged assets, the key the tests
     * compare players' data sources against. The descriptor is closed right after, since only the
     * offset is kept.
     */
    private DataSource sourceOf(String asset) throws IOException {
        try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(asset)) {
            return DataSource.toDataSource("fd@" + afd.getStartOffset());
        }
    }

    @Test
    public void firstCollectionShowsItsSetsAndATapOpensTheSetsCards() {
        SetsActivity sets = openSets(0);
        GridView grid = sets.findViewById(R.id.fragment_cardssets_slide_page_gridview);
        // Names are only checked after the first tile's image has loaded, which shows the grid's
        // tiles have been filled in.
        Host.await(() -> ((ImageView) grid.getChildAt(0).findViewById(R.id.view_cardsets_image)).getDrawable() != null);
        assertEquals("Animals", text(sets.getWindow().getDecorView(), R.id.cardset_title));
        assertEquals("Farm", text(grid.getChildAt(0), R.id.view_cardsets_name));
        assertEquals("Pets", text(grid.getChildAt(1), R.id.view_cardsets_name));

        // Tapping the tile at position 1 must start CardsActivity with ACTIVE_CARD_POSITION 1, so
        // a set's grid position becomes the set index.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Host.run(100);
        Intent cards = shadowOf(sets).getNextStartedActivity();
        assertEquals(CardsActivity.class.getName(), cards.getComponent().getClassName());
        assertEquals(1, cards.getIntExtra("com.vallavio.android.flashcards.ACTIVE_CARD_POSITION", -1));
    }

    @Test
    public void cardsPageEndlesslyPlayTheirSoundAndTheLastCardIsRemembered() throws IOException {
        // Built through a controller rather than openCards so the test can later pause, stop and
        // destroy this exact activity.
        ActivityController<CardsActivity> controller = Robolectric.buildActivity(CardsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CardsActivity.class).putExtra("cardsets", 0)).setup();
        Host.run(1000);
        CardsActivity cards = controller.get();
        View first = page(cards);
        assertEquals("Cow", text(first, R.id.tv_card_name));
        assertEquals("1 / 6", text(first, R.id.tv_page_number));
        assertTrue(((ImageView) first.findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable);

        ViewPager pager = cards.findViewById(R.id.cards_pager);
        // Going back one from the first card wraps to the last, Hen, "6 / 6", which shows the
        // pager wraps in both directions.
        pager.setCurrentItem(pager.getCurrentItem() - 1);
        Host.run(1000);
        View last = page(cards);
        assertEquals("Hen", text(last, R.id.tv_card_name));
        assertEquals("6 / 6", text(last, R.id.tv_page_number));

        players.clear();
        last.findViewById(R.id.sound_button).performClick();
        assertEquals(sourceOf("sounds/hen.wav"), players.get(players.size() - 1).getDataSource());

        controller.pause().stop().destroy();
        // Reopened for the same collection and set, the pager shows Hen again rather than Cow,
        // because the card last shown is remembered after the previous activity is destroyed.
        CardsActivity reopened = openCards(0, 0);
        assertEquals("Hen", text(page(reopened), R.id.tv_card_name));
    }

    @Test
    public void soundsOfACardWithAnAdditionalSoundFollowOneAnother() throws IOException {
        CardsActivity cards = openCards(0, 0);
        players.clear();
        page(cards).findViewById(R.id.sound_button).performClick();
        // Since the list was cleared, index 0 is the main sound and index 1 is the additional
        // sound, which is only created after Host.run lets the first finish.
        assertEquals(sourceOf("sounds/cow.wav"), players.get(0).getDataSource());
        Host.run(1000);
        assertEquals(sourceOf("add_sounds/cow.wav"), players.get(1).getDataSource());
    }

    @Test
    public void backReturnsToTheMenuOrToTheLanguagesScreen() {
        CardsActivity cards = openCards(0, 0);
        cards.onBackPressed();
        Host.run(100);
        Intent back = shadowOf(cards).getNextStartedActivity();
        assertEquals(MainMenuActivity.class.getName(), back.getComponent().getClassName());

        // Collection type 2 returns to SetsActivity and keeps its type in the extra, while type 0
        // above returns to the main menu.
        CardsActivity languages = openCards(2, 1);
        languages.onBackPressed();
        Host.run(100);
        back = shadowOf(languages).getNextStartedActivity();
        assertEquals(SetsActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(2, back.getIntExtra("cardsets", -1));
    }

    @Test
    public void bannerShowsWhenRemoteConfigAllowsAndBackDoesNotWaitForAnAd() {
        System.setProperty("remoteconfig.AD_BANNER_CARD_SET", "true");
        System.setProperty("remoteconfig.AD_INTERSTITIAL_CARD_SET", "true");
        CardsActivity cards = openCards(0, 0);
        android.widget.LinearLayout banner = cards.findViewById(R.id.adLayout);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.getChildAt(0) instanceof com.google.android.gms.ads.AdView);
        // No Host.run comes before checking the started activity, so the menu intent must be
        // issued straight away even with interstitials switched on.
        cards.onBackPressed();
        assertEquals(MainMenuActivity.class.getName(), shadowOf(cards).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The bitmap takes the view's current size, so the view must already be laid out. A zero width
     * or height makes createBitmap throw IllegalArgumentException.
     */
    private static android.graphics.Bitmap drawn(View view) {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(view.getWidth(), view.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void scratchCoversThePictureWithABlurUntilTappedAgain() {
        CardsActivity cards = openCards(0, 0);
        View card = page(cards);
        ScratchImageView image = card.findViewById(R.id.image);
        android.graphics.Bitmap sharp = drawn(image);
        card.findViewById(R.id.btn_scratch).performClick();
        Host.run(100);
        // The first tap must change the drawn pixels. After the second tap they must match the
        // sharp image exactly, not just approximately.
        assertFalse(sharp.sameAs(drawn(image)));
        card.findViewById(R.id.btn_scratch).performClick();
        Host.run(100);
        assertTrue(sharp.sameAs(drawn(image)));
    }

    @Test
    public void videoAndColoringButtonsShowOnlyForCardsThatHaveThem() throws IOException {
        // Set 1 opens on the dog card, which has a video but no coloring page.
        CardsActivity cards = openCards(0, 1);
        View dog = page(cards);
        assertEquals(View.VISIBLE, dog.findViewById(R.id.btn_video).getVisibility());
        View coloring = dog.findViewById(R.id.coloring_button);
        assertEquals(View.GONE, coloring.getVisibility());
        // Toggling play and pause twice, and later opening and closing the video, must never bring
        // the coloring button back.
        dog.findViewById(R.id.play_pause_button).performClick();
        dog.findViewById(R.id.play_pause_button).performClick();
        assertEquals(View.GONE, coloring.getVisibility());
        dog.findViewById(R.id.btn_video).performClick();
        SurfaceView surface = dog.findViewById(R.id.video_view);
        // The device creates the surface.
        SurfaceHolder holder = surface.getHolder();
        // Each callback is called by hand so the player is created as it would be once the surface
        // exists. Only then can the video state and data source be checked.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertTrue(FlashCardsApplication.getInstance().getMediaManager().getCardsMediaManager().isVideoPlaying());
        assertEquals(sourceOf("video/dog.mp4"), players.get(players.size() - 1).getDataSource());
        dog.findViewById(R.id.btn_video).performClick();
        assertEquals(View.GONE, coloring.getVisibility());

        ViewPager pager = cards.findViewById(R.id.cards_pager);
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        Host.run(1000);
        // The next card has no video, so its button is INVISIBLE there rather than VISIBLE.
        assertEquals(View.INVISIBLE, page(cards).findViewById(R.id.btn_video).getVisibility());
    }

    @Test
    public void cardsShownAgainPlayEachNewCardOnce() throws IOException {
        ActivityController<CardsActivity> controller = Robolectric.buildActivity(CardsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CardsActivity.class).putExtra("cardsets", 0)).setup();
        Host.run(1000);
        // Pausing, stopping, starting and resuming the activity must not leave a second listener
        // behind that would play the next card twice.
        controller.pause().stop().start().resume();
        Host.run(1000);
        players.clear();
        ViewPager pager = controller.get().findViewById(R.id.cards_pager);
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        Host.run(1000);
        DataSource pig = sourceOf("sounds/pig.wav");
        // Only players for pig.wav, the next card's sound, are counted, and there must be exactly
        // one.
        assertEquals(1, players.stream().filter(player -> pig.equals(player.getDataSource())).count());
    }

    @Test
    public void aSetWithAStoreLinkShowsTheAlertWhoseStoreButtonOpensTheStore() {
        System.setProperty("remoteconfig.show_google_play_alert_when_open_ads_topics", "true");
        // Store alert on and parental gate off, so the positive button goes straight to the store
        // without a gate in between.
        System.setProperty("remoteconfig.show_parental_gate_in_ads_alert_when_open_url", "false");
        CardsActivity cards = openCards(2, 0);
        android.app.AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Animals in Spanish", shadowOf(alert).getTitle().toString());
        alert.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run(100);
        Intent store = shadowOf(cards).getNextStartedActivity();
        assertEquals("market://details?id=org.example.animals.spanish", store.getDataString());
    }

    @Test
    public void plistEntriesWithoutImageOrNameAreSkipped() {
        List<CardSet> sets = PlistParser.getCardSetsFromFile("flashcards_second_set.plist");
        // The second plist yields three sets, with Insects second holding six cards. The first set
        // of the main plist has no link, so getmLink gives null.
        assertEquals(3, sets.size());
        assertEquals("Insects", sets.get(1).getName());
        assertEquals(6, sets.get(1).getCards().size());
        assertNull(PlistParser.getCardSetsFromFile("flashcards.plist").get(0).getmLink());
    }

    @Test
    public void virtualPagesWrapAroundTheCards() {
        CardsActivity cards = openCards(0, 0);
        // The asserted values fit the six cards counted from virtual page 5000: 5007 is 7 past it,
        // 7 mod 6 = 1; 4999 is 1 before it and wraps to 5; 4994 is 6 before it and wraps to 0.
        assertEquals(0, cards.getRealPosition(5000));
        assertEquals(1, cards.getRealPosition(5007));
        assertEquals(5, cards.getRealPosition(4999));
        assertEquals(0, cards.getRealPosition(4994));
    }

    @Test
    public void setsAreSplitIntoPagesOfWholeRanges() {
        // Ranges are inclusive and hold at most 4 sets. Ten sets give 0–3, 4–7 and a shorter 8–9;
        // eight give two full ranges; zero give an empty list.
        assertEquals("[Pair{0 3}, Pair{4 7}, Pair{8 9}]", JavaUtils.calculateSplitIndexes(10, 4).toString());
        assertEquals("[Pair{0 3}, Pair{4 7}]", JavaUtils.calculateSplitIndexes(8, 4).toString());
        assertEquals(0, JavaUtils.calculateSplitIndexes(0, 4).size());
    }
}
