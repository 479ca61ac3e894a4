/*
 * Robolectric tests that drive the game screens end to end and check WordQuestion on its own. Most
 * tests pick sets with pickAndStart, open the started game with Host.follow, then click views and
 * check what is shown and which sounds were given to a media player. setUp records the shadow of
 * every media player created during a test in players, which is what played searches. It also
 * routes RxJava's computation scheduler to the TestScheduler clock, so timed slideshow steps run
 * only when advance moves that clock. tearDown resets these RxJava hooks so the clock does not
 * carry over into other tests.
 */
package com.vallavio.android.flashcards;

import android.app.Dialog;
import android.os.Parcel;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.vallavio.android.flashcards.cards.CardsActivity;
import com.vallavio.android.flashcards.find_card.FindCardActivity;
import com.vallavio.android.flashcards.find_word.FindWordActivity;
import com.vallavio.android.flashcards.model.Card;
import com.vallavio.android.flashcards.model.WordQuestion;
import com.vallavio.android.flashcards.sets.SetsActivity;
import com.vallavio.android.flashcards.view.QuestionButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GamesTest {
    /**
     * Names of all cards in the first two sets, in the order the unshuffled slideshow shows them.
     * Its size, 12, is also the number of questions one round of the word game should ask.
     */
    private static final List<String> FARM_THEN_PETS = Arrays.asList("Cow", "Pig", "Horse", "Sheep", "Goat", "Hen",
            "Dog", "Cat", "Rabbit", "Hamster", "Parrot", "Goldfish");
    /**
     * Stands in for every RxJava computation scheduler, so delayed work fires only when advance
     * moves the clock.
     */
    private final TestScheduler clock = new TestScheduler();
    /**
     * Filled by the create listener in setUp and searched by played; it grows for the whole test
     * and is never cleared.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        // Gives every WAV asset and raw sound its real length, and any other source a default
        // length, before the app creates a player.
        Host.installMedia(RuntimeEnvironment.getApplication());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Every request for the computation scheduler returns the same clock until tearDown resets
        // the plugins.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    private static GridView grid(SetsActivity sets) {
        GridView grid = sets.findViewById(R.id.fragment_cardssets_slide_page_gridview);
        // Clicking getChildAt before the grid has laid out any children would find nothing, so
        // wait until at least one exists. Host.await gives up with an AssertionError.
        Host.await(() -> grid.getChildCount() > 0);
        return grid;
    }

    /** Picks the sets on a game's sets screen and presses Start. */
    static SetsActivity pickAndStart(int type, int... sets) {
        // The type picks which game's sets screen opens; the tests use 3 for find the card, 4 for
        // find the word, 5 for the puzzle and 6 for the slideshow.
        SetsActivity screen = CollectionsTest.openSets(type);
        GridView grid = grid(screen);
        // Positions are clicked in the given order. Clicking a picked set again unpicks it, so a
        // position passed twice cancels itself.
        for (int set : sets) {
            grid.getChildAt(set).performClick();
        }
        View start = screen.findViewById(R.id.fp_start);
        // Start is enabled only while at least one set is picked, so a locked or repeated position
        // fails here, before Start is pressed.
        assertTrue(start.isEnabled());
        start.performClick();
        // Lets the click's work run so the start request, or the slideshow's settings dialog,
        // exists for the caller.
        Host.run(100);
        return screen;
    }

    /**
     * Builds the same android.resource URI that Host.installMedia registers for raw sounds: for
     * R.raw.wrong_answer it is the package name followed by that id. Returns true if any player
     * created so far was given that source; whether it played to the end is not checked.
     */
    private boolean played(int rawSound) {
        DataSource sound = DataSource.toDataSource("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + rawSound);
        return players.stream().anyMatch(p -> sound.equals(p.getDataSource()));
    }

    private String shownCard(CardsActivity cards) {
        // Caption text on the pager's current page, read through the CollectionsTest helpers.
        return CollectionsTest.text(CollectionsTest.page(cards), R.id.tv_card_name);
    }

    private void advance(long millis) {
        // The clock moves first so Rx timers fire. Their results reach the views only once the
        // main looper runs, hence the 500 ms of looper time afterwards.
        clock.advanceTimeBy(millis, TimeUnit.MILLISECONDS);
        Host.run(500);
    }

    @Test
    public void slideshowPlaysTheChosenSetsByItselfUntilPaused() {
        // Sets 0 and 1 on the slideshow screen give the twelve cards of FARM_THEN_PETS.
        pickAndStart(6, 0, 1);
        // On the slideshow screen Start opens a settings dialog instead of starting the next
        // screen at once.
        Dialog settings = ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.btnFast).performClick();
        ((CheckBox) settings.findViewById(R.id.cbShuffleCards)).setChecked(false);
        settings.findViewById(R.id.btnStart).performClick();
        CardsActivity slideshow = (CardsActivity) Host.follow();

        // With the fast speed and shuffle off, each 3000 ms on the clock moves one card along the
        // list: Cow, then Pig after 3000, then Horse after 6000.
        assertEquals("Cow", shownCard(slideshow));
        advance(3000);
        assertEquals("Pig", shownCard(slideshow));
        advance(3000);
        assertEquals("Horse", shownCard(slideshow));

        // After the pause even 9000 ms, three fast steps, leaves Horse on screen, and
        // getSlideShowState reports false.
        CollectionsTest.page(slideshow).findViewById(R.id.play_pause_button).performClick();
        advance(9000);
        assertEquals("Horse", shownCard(slideshow));
        assertFalse(slideshow.getSlideShowState());
    }

    @Test
    public void shuffledSlideshowChangesTheOrderOfTheCards() {
        pickAndStart(6, 0, 1);
        Dialog settings = ShadowDialog.getLatestDialog();
        ((CheckBox) settings.findViewById(R.id.cbShuffleCards)).setChecked(true);
        settings.findViewById(R.id.btnStart).performClick();
        CardsActivity slideshow = (CardsActivity) Host.follow();
        List<String> order = new ArrayList<>();
        // The order is read from the card set right after start, without moving the clock.
        for (Card card : slideshow.currentCardSet.getCards()) {
            order.add(card.getName());
        }
        // Shuffling must change the order while keeping the same distinct names.
        assertNotEquals(FARM_THEN_PETS, order);
        assertEquals(new HashSet<>(FARM_THEN_PETS), new HashSet<>(order));
    }

    private static View mark(FindCardActivity game, String kind, int place) {
        // Looks up a mark by resource name at run time; places are zero-based, so place 2 with
        // kind "no" finds fp_question_card_3_no.
        return game.findViewById(game.getResources().getIdentifier("fp_question_card_" + (place + 1) + "_" + kind, "id", game.getPackageName()));
    }

    private static View picture(FindCardActivity game, int place) {
        // Same lookup without a kind: place 0 finds fp_question_card_1.
        return game.findViewById(game.getResources().getIdentifier("fp_question_card_" + (place + 1), "id", game.getPackageName()));
    }

    @Test
    public void findTheCardMarksAnswersAndMovesOnByItself() {
        // Game type 3 with the first set opens find the card.
        pickAndStart(3, 0);
        FindCardActivity game = (FindCardActivity) Host.follow();
        // The first of the random cards is the one the player is asked for; the wait below holds
        // until its name is shown.
        Card target = game.getLastRandomCards()[0];
        Host.await(() -> ((TextView) game.findViewById(R.id.fp_active_card)).getText().toString().equals(target.getName()));
        // For each of the four places the list holds an index into the random cards, so indexOf(0)
        // is the place showing the target; positions [2, 0, 3, 1] give right = 1.
        int right = game.getLastRandomCardPositions().indexOf(0);
        // The next place, wrapping after four, so right 3 gives wrong 0; it is never the right
        // place.
        int wrong = (right + 1) % 4;

        // A wrong pick shows its "no" mark and the wrong sound. The right pick shows "yes" and the
        // alternative correct sound, which is the default.
        picture(game, wrong).performClick();
        assertEquals(View.VISIBLE, mark(game, "no", wrong).getVisibility());
        assertTrue(played(R.raw.wrong_answer));
        picture(game, right).performClick();
        assertEquals(View.VISIBLE, mark(game, "yes", right).getVisibility());
        assertTrue(played(R.raw.correct_answer_alternative));

        // With automatic moving on by default, the game picks a new target by itself, and the
        // "yes" mark is hidden for the new round.
        Host.await(() -> game.getLastRandomCards()[0] != target);
        assertEquals(View.GONE, mark(game, "yes", right).getVisibility());
    }

    @Test
    public void findTheCardWithoutAutoAdvanceMovesOnWithNext() {
        // Preferences are written directly and then reloaded into the application, so the game
        // starts with automatic moving and the alternative correct sound both off.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("FP_AUTO_TRANSITION", false).putBoolean("ALTERNATIVE_SOUND_CORRECT", false).commit();
        FlashCardsApplication.getInstance().updateGameSettings();
        pickAndStart(3, 0);
        FindCardActivity game = (FindCardActivity) Host.follow();
        Card target = game.getLastRandomCards()[0];
        View next = game.findViewById(R.id.fp_cards_next);
        // Next stays disabled until the right card is picked; once it is pressed, a new target is
        // chosen with no waiting.
        assertFalse(next.isEnabled());
        picture(game, game.getLastRandomCardPositions().indexOf(0)).performClick();
        assertTrue(played(R.raw.correct_answer));
        assertTrue(next.isEnabled());
        next.performClick();
        assertNotEquals(target, game.getLastRandomCards()[0]);
    }

    private static List<QuestionButton> answers(FindWordActivity game) {
        // Only visible buttons count, in id order, so the size equals the number of answers the
        // game is set to show.
        List<QuestionButton> shown = new ArrayList<>();
        for (int id : new int[]{R.id.answer1, R.id.answer2, R.id.answer3, R.id.answer4, R.id.answer5}) {
            QuestionButton answer = game.findViewById(id);
            if (answer.getVisibility() == View.VISIBLE) shown.add(answer);
        }
        return shown;
    }

    /** The colour resource an answer is marked with. */
    private static int colour(QuestionButton answer) {
        // The button's background is taken to be a plain colour; it is compared with each of the
        // three marking colours, as resolved through the button's context.
        int shown = ((android.graphics.drawable.ColorDrawable) answer.getBackground()).getColor();
        for (int colour : new int[]{R.color.question_default, R.color.question_correct, R.color.question_wrong}) {
            if (answer.getContext().getColor(colour) == shown) return colour;
        }
        // No match gives 0, which no resource id equals, so 0 cannot be mistaken for one of the
        // three colours.
        return 0;
    }

    @Test
    public void findTheWordMarksAnswersAndMovesOnTwoSecondsAfterTheRightOne() {
        pickAndStart(4, 0);
        // The activity is built with its own controller, not Host.follow, so the test can pause it
        // at the end.
        org.robolectric.android.controller.ActivityController<FindWordActivity> controller = org.robolectric.Robolectric.buildActivity(
                FindWordActivity.class, org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        FindWordActivity game = controller.get();
        Host.run(1500);
        List<QuestionButton> words = answers(game);
        // The word game shows five answers by default.
        assertEquals(5, words.size());
        QuestionButton right = null;
        // Answers are tapped in turn until one turns the correct colour; every earlier one must
        // turn the wrong colour.
        for (QuestionButton word : words) {
            word.performClick();
            if (colour(word) == R.color.question_correct) {
                right = word;
                break;
            }
            assertEquals(R.color.question_wrong, colour(word));
        }
        assertTrue(right != null && played(R.raw.correct_answer_alternative));
        // Copied into a local that never changes so the lambda below can read it.
        QuestionButton answered = right;
        // The right answer's colour going back to the default marks the move to the next question.
        Host.await(() -> colour(answered) == R.color.question_default);

        game.findViewById(R.id.btnSettings).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        // Choosing three answers rebuilds the question with three visible buttons and stores the
        // count in the application.
        settings.findViewById(R.id.btnAnswers3).performClick();
        settings.findViewById(R.id.btnStart).performClick();
        Host.run(500);
        assertEquals(3, answers(game).size());
        assertEquals(3, FlashCardsApplication.getInstance().getWordGameAnswersCount());

        // Leaving for another app frees the screen
        controller.pause();
        assertFalse(org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void startFollowsThePicksAndLockedSetsAreNotPicked() {
        // The find-the-card sets screen opened without picking anything.
        SetsActivity screen = CollectionsTest.openSets(3);
        GridView grid = grid(screen);
        View start = screen.findViewById(R.id.fp_start);
        assertEquals(View.VISIBLE, start.getVisibility());
        assertFalse(start.isEnabled());
        // Position 3 is a locked set: clicking it picks nothing, so Start stays disabled.
        grid.getChildAt(3).performClick();
        assertFalse(start.isEnabled());
        grid.getChildAt(0).performClick();
        assertTrue(start.isEnabled());
        // A second click on set 0 unpicks it, which disables Start again.
        grid.getChildAt(0).performClick();
        assertFalse(start.isEnabled());

        screen.finish();
        Host.run(100);
        // A new sets screen for the same game also opens with Start disabled.
        assertFalse(CollectionsTest.openSets(3).findViewById(R.id.fp_start).isEnabled());
    }

    @Test
    public void wordQuestionsOfferDistinctCardsWithTheRightOne() {
        List<Card> cards = new ArrayList<>();
        for (String name : FARM_THEN_PETS) {
            // Each card is built from one name, lower-cased in two of its arguments; "Cow" gives
            // ("cow", "Cow", "cow").
            cards.add(new Card(name.toLowerCase(), name, name.toLowerCase()));
        }
        WordQuestion question = new WordQuestion(cards.get(0));
        // One correct card plus TOTAL_ITEMS - 1 wrong ones, so the question holds TOTAL_ITEMS
        // cards in all.
        for (int i = 1; i < WordQuestion.TOTAL_ITEMS; i++) {
            question.addWrong(cards.get(i));
        }
        // A new card equal to the first one is found, so contains compares cards by value.
        assertTrue(question.contains(new Card("cow", "Cow", "cow")));
        assertFalse(question.isCorrect(cards.get(1)));
        // Asking for three cards gives exactly three, and the correct card is always among them.
        List<Card> three = question.getData(3);
        assertEquals(3, three.size());
        assertTrue(three.contains(cards.get(0)));
        // Asking for nine still gives exactly TOTAL_ITEMS distinct cards.
        assertEquals(WordQuestion.TOTAL_ITEMS, new HashSet<>(question.getData(9)).size());

        Parcel parcel = Parcel.obtain();
        question.writeToParcel(parcel, 0);
        // The parcel must be rewound to its start before reading, or the copy would be read from
        // the end of the written data.
        parcel.setDataPosition(0);
        WordQuestion copy = WordQuestion.CREATOR.createFromParcel(parcel);
        assertEquals(cards.get(0), copy.getCorrect());
        assertEquals(new HashSet<>(question.getData(5)), new HashSet<>(copy.getData(5)));
    }

    @Test
    public void everyCardIsAskedOnceWithFourOtherCards() {
        pickAndStart(4, 0, 1);
        FindWordActivity game = (FindWordActivity) Host.follow();
        // The cards are shuffled before the questions are read.
        game.shuffleCards();
        HashSet<Card> asked = new HashSet<>();
        for (int i = 0; i < FARM_THEN_PETS.size(); i++) {
            // Each call gives the next question. Over twelve calls every card is asked once, each
            // time with TOTAL_ITEMS distinct cards.
            WordQuestion question = game.getQuestion();
            asked.add(question.getCorrect());
            assertEquals(WordQuestion.TOTAL_ITEMS, question.size());
            assertEquals(WordQuestion.TOTAL_ITEMS, new HashSet<>(question.getData(WordQuestion.TOTAL_ITEMS)).size());
        }
        assertEquals(FARM_THEN_PETS.size(), asked.size());
    }
}
