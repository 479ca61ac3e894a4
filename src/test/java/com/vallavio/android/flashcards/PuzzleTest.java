/*
 * Robolectric tests of the puzzle game. Pieces are the PuzzleItem children of puzzleView; a piece
 * is moved by passing drag events straight to the game fragment's drag listener, and each piece's
 * current slot is read from getCurPos. game is set by startFarmPuzzle or the rotation test and
 * must be set before any helper runs. The tests cover shuffling and swapping, solving and moving
 * to the next card, Next on an unsolved puzzle, hidden titles, the grid size chosen in settings,
 * the rebuild on rotation, and the rule that a look-alike piece counts as in place.
 */
package com.vallavio.android.flashcards;

import android.app.Dialog;
import android.content.res.Configuration;
import android.view.DragEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallavio.android.flashcards.puzzle.PuzzleActivity;
import com.vallavio.android.flashcards.puzzle.PuzzleGrid;
import com.vallavio.android.flashcards.puzzle.PuzzleItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PuzzleTest {
    /**
     * Cleared just before solving, so the check for the success sound sees only players created
     * from then on.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * The activity under test, read by every helper.
     */
    private PuzzleActivity game;

    @Before
    public void setUp() {
        Host.installMedia(RuntimeEnvironment.getApplication());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    private void startFarmPuzzle() {
        // Game type 5 with the first set; the default grid gives four pieces.
        GamesTest.pickAndStart(5, 0);
        game = (PuzzleActivity) Host.follow();
        awaitPieces(4);
    }

    private List<PuzzleItem> pieces() {
        RelativeLayout puzzle = game.findViewById(R.id.puzzleView);
        List<PuzzleItem> pieces = new ArrayList<>();
        // Every child of the puzzle view is taken as a piece, in child order, which solve takes to
        // be the order the pieces were cut.
        for (int i = 0; i < puzzle.getChildCount(); i++) {
            pieces.add((PuzzleItem) puzzle.getChildAt(i));
        }
        return pieces;
    }

    private void awaitPieces(int count) {
        // The puzzle is rebuilt after start, settings, a new card or rotation, so wait until the
        // view is visible and holds exactly this many pieces.
        Host.await(() -> game.findViewById(R.id.puzzleView).getVisibility() == View.VISIBLE && pieces().size() == count);
    }

    private String title() {
        return ((TextView) game.findViewById(R.id.title)).getText().toString();
    }

    /** A drag of one piece dropped on another, as the system delivers it to the drop target. */
    private void drop(PuzzleItem from, PuzzleItem onto) throws Exception {
        // The game fragment tagged "fp_game" is itself the drag listener.
        View.OnDragListener listener = (View.OnDragListener) game.getSupportFragmentManager().findFragmentByTag("fp_game");
        // The drop goes to the target piece with the dragged piece as local state, then every
        // piece is told the drag ended. The looper then runs so the swap can finish.
        listener.onDrag(onto, dragEvent(DragEvent.ACTION_DROP, from));
        for (PuzzleItem piece : pieces()) {
            listener.onDrag(piece, dragEvent(DragEvent.ACTION_DRAG_ENDED, from));
        }
        Host.run(1000);
    }

    private static DragEvent dragEvent(int action, Object localState) throws Exception {
        // Builds the event through a static obtain found by reflection and matched by parameter
        // types, not a fixed signature. The first such method with at least five parameters and an
        // int first is used. The action goes in the first int and every other int is 0. Floats are
        // 0 and booleans false. The first Object parameter takes localState, and any other
        // parameter is left null.
        for (Method obtain : DragEvent.class.getDeclaredMethods()) {
            Class<?>[] types = obtain.getParameterTypes();
            if (!obtain.getName().equals("obtain") || types.length < 5 || types[0] != int.class) continue;
            Object[] args = new Object[types.length];
            boolean stateSet = false;
            for (int i = 0; i < types.length; i++) {
                if (types[i] == int.class) args[i] = i == 0 ? action : 0;
                else if (types[i] == float.class) args[i] = 0f;
                else if (types[i] == boolean.class) args[i] = false;
                else if (types[i] == Object.class && !stateSet) {
                    args[i] = localState;
                    stateSet = true;
                }
            }
            obtain.setAccessible(true);
            return (DragEvent) obtain.invoke(null, args);
        }
        // Reached only when no obtain method fits those rules.
        throw new IllegalStateException("no DragEvent.obtain");
    }

    /** Drags each piece, in the order they were cut, onto the piece standing in its own slot. */
    private void solve() throws Exception {
        List<PuzzleItem> pieces = pieces();
        for (int slot = 0; slot < pieces.size(); slot++) {
            // Each pass swaps piece slot into place by dropping it on whichever piece holds that
            // slot. Pieces already placed are not touched again. Pieces at slots [2, 0, 3, 1] need
            // three drops: piece 0 with piece 1, then piece 1 with piece 3, then piece 2 with
            // piece 3.
            PuzzleItem piece = pieces.get(slot);
            for (PuzzleItem other : pieces) {
                if (piece.getCurPos().index != slot && other.getCurPos().index == slot) {
                    drop(piece, other);
                    break;
                }
            }
        }
    }

    @Test
    public void piecesAreShuffledSwappedAndSolvedThenTheNextCardComes() throws Exception {
        startFarmPuzzle();
        // The first card of the farm set is Cow.
        assertEquals("Cow", title());
        // Shuffling leaves no piece in its own slot, so none counts as in place.
        for (PuzzleItem piece : pieces()) {
            assertFalse(piece.inCorrectPos(null));
        }
        PuzzleItem first = pieces().get(0);
        PuzzleItem second = pieces().get(1);
        PuzzleItem.Coord firstSlot = first.getCurPos();
        PuzzleItem.Coord secondSlot = second.getCurPos();
        // Dropping one piece on another swaps their slots.
        drop(first, second);
        assertEquals(secondSlot, first.getCurPos());
        assertEquals(firstSlot, second.getCurPos());

        players.clear();
        solve();
        Host.run(3000);
        View solved = game.findViewById(R.id.llComplete);
        assertEquals(View.VISIBLE, solved.getVisibility());
        DataSource right = DataSource.toDataSource("android.resource://" + game.getPackageName() + "/" + R.raw.correct_answer_alternative);
        assertTrue(players.stream().anyMatch(p -> right.equals(p.getDataSource())));

        // Tapping the completion view moves on to Pig, with four new pieces and the view hidden
        // again.
        solved.performClick();
        Host.run(1000);
        awaitPieces(4);
        Host.await(() -> title().equals("Pig"));
        assertEquals(View.GONE, solved.getVisibility());
    }

    @Test
    public void nextOnAnUnsolvedPuzzleMovesToTheNextCard() {
        startFarmPuzzle();
        Host.run(3000);
        game.findViewById(R.id.btnNext).performClick();
        Host.await(() -> title().equals("Pig"));
        awaitPieces(4);
    }

    @Test
    public void titlesSwitchedOffStayHiddenOnEveryPuzzle() {
        // Titles are switched off before the puzzle starts and must stay hidden.
        FlashCardsApplication.getInstance().storeSigning(false);
        startFarmPuzzle();
        Host.run(3000);
        assertEquals(View.GONE, game.findViewById(R.id.title).getVisibility());
    }

    @Test
    public void gridChosenInTheSettingsRebuildsThePuzzleAndIsKept() {
        startFarmPuzzle();
        game.findViewById(R.id.btnSettings).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.btnGrid3x3).performClick();
        settings.findViewById(R.id.btnStart).performClick();
        // The 3x3 grid gives nine pieces.
        awaitPieces(9);

        // As at the next start of the app.
        FlashCardsApplication.getInstance().updateGameSettings();
        assertEquals(PuzzleGrid.TYPE_3X3, FlashCardsApplication.getInstance().getPuzzleGrid());
    }

    @Test
    public void turningTheScreenRebuildsThePiecesForItsSize() {
        GamesTest.pickAndStart(5, 0);
        // A controller is kept so the test can deliver a configuration change to the same
        // activity.
        ActivityController<PuzzleActivity> controller = Robolectric.buildActivity(PuzzleActivity.class,
                org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        game = controller.get();
        awaitPieces(4);
        int portraitLeft = leftmostSlot();

        // The resources switch to landscape and the activity gets the new configuration; the
        // pieces are then rebuilt, and their leftmost x must move right by more than 50 pixels.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        Host.run(1000);
        awaitPieces(4);
        // The picture is now centred across the wider screen.
        assertTrue(leftmostSlot() > portraitLeft + 50);
    }

    private int leftmostSlot() {
        // Starts from the largest int, so with no pieces the result is Integer.MAX_VALUE.
        int left = Integer.MAX_VALUE;
        for (PuzzleItem piece : pieces()) {
            left = Math.min(left, piece.getCurPos().x);
        }
        return left;
    }

    @Test
    public void aPieceLookingLikeTheOneOfItsSlotCountsAsInPlace() {
        // A 4x4 white bitmap; each piece gets its own mutable copy so one can be recoloured alone.
        android.graphics.Bitmap white = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
        white.eraseColor(0xffffffff);
        PuzzleItem a = piece(white.copy(white.getConfig(), true), 0);
        PuzzleItem b = piece(white.copy(white.getConfig(), true), 1);
        // Piece a, cut for slot 0, is put in slot 1 at x 10, and b, cut for slot 1, is put in slot
        // 0.
        a.setPos(new PuzzleItem.Coord(10, 0, 1));
        b.setPos(new PuzzleItem.Coord(0, 0, 0));
        // Without the list of pieces, only a piece in its own slot counts as in place.
        assertFalse(a.inCorrectPos(null));
        // With the list, a counts as in place because it looks like b, whose slot it holds.
        assertTrue(a.inCorrectPos(java.util.Arrays.asList(a, b)));

        android.graphics.Bitmap red = white.copy(white.getConfig(), true);
        // Once b is red, the two pieces no longer look alike, so a is out of place.
        red.eraseColor(0xffff0000);
        b.setBitmap(red);
        assertFalse(a.inCorrectPos(java.util.Arrays.asList(a, b)));
    }

    private static PuzzleItem piece(android.graphics.Bitmap bitmap, int index) {
        PuzzleItem piece = new PuzzleItem(RuntimeEnvironment.getApplication());
        piece.setLayoutParams(new RelativeLayout.LayoutParams(10, 10));
        piece.setBitmap(bitmap);
        // Home position x is index * 10, so index 1 gets x 10 and slot 1.
        piece.setDefPos(new PuzzleItem.Coord(index * 10, 0, index));
        return piece;
    }
}
