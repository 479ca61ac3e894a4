/*
 * Robolectric tests of the main menu. They cover its three lists of tiles, the tutorial shown on
 * first start, the SetsActivity intents the tiles send with their "cardsets" extra, and the
 * background music. The music keeps playing across the app's own screens but stops when the app
 * goes to the background or a game opens. setUp gives every sound a length before the menu creates
 * its players.
 */
package com.vallavio.android.flashcards;

import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vallavio.android.flashcards.main_menu.MainMenuActivity;
import com.vallavio.android.flashcards.sets.SetsActivity;
import com.vallavio.android.flashcards.tutorial.TutorialFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    @Before
    public void setUp() {
        Host.installMedia(RuntimeEnvironment.getApplication());
    }

    private static String tileTitle(RecyclerView tiles, int position) {
        // Only tiles the RecyclerView has laid out have a view holder, so the position must be on
        // screen.
        return ((TextView) tiles.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.menuTitle)).getText().toString();
    }

    @Test
    public void firstStartShowsTilesAndTutorialAndFirstTileOpensFirstCollection() {
        MainMenuActivity menu = Host.start(MainMenuActivity.class, null);
        RecyclerView sets = menu.findViewById(R.id.rvSets);
        RecyclerView games = menu.findViewById(R.id.rvGames);
        RecyclerView more = menu.findViewById(R.id.rvAdditional);
        // Three collection tiles and four game tiles; the extra list starts with Settings, then
        // Report a problem.
        assertEquals(3, sets.getAdapter().getItemCount());
        assertEquals(4, games.getAdapter().getItemCount());
        assertEquals("Settings", tileTitle(more, 0));
        assertEquals("Report a problem", tileTitle(more, 1));
        // On first start the tutorial is shown as a fragment tagged "signature".
        assertTrue(menu.getSupportFragmentManager().findFragmentByTag("signature") instanceof TutorialFragment);

        // The first collection tile opens SetsActivity with cardsets 0 and finishes the menu.
        sets.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(SetsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("cardsets", -1));
        assertTrue(menu.isFinishing());
    }

    @Test
    public void gameTilesOpenSetsScreensThreeToSix() {
        MainMenuActivity menu = Host.start(MainMenuActivity.class, null);
        RecyclerView games = menu.findViewById(R.id.rvGames);
        // Game tile i sends cardsets 3 + i, so tiles 0 to 3 open sets screens 3 to 6, the game
        // types GamesTest passes to pickAndStart.
        for (int i = 0; i < 4; i++) {
            games.findViewHolderForAdapterPosition(i).itemView.performClick();
            assertEquals(3 + i, shadowOf(menu).getNextStartedActivity().getIntExtra("cardsets", -1));
        }
    }

    @Test
    public void tutorialShowsOnlyUntilClosed() {
        MainMenuActivity menu = Host.start(MainMenuActivity.class, null);
        ((TutorialFragment) menu.getSupportFragmentManager().findFragmentByTag("signature")).dismiss();
        Host.run(100);
        // A second menu shows no tutorial, so closing it is remembered beyond the first activity.
        MainMenuActivity again = Host.start(MainMenuActivity.class, null);
        assertNull(again.getSupportFragmentManager().findFragmentByTag("signature"));
    }

    @Test
    public void musicGoesOnBetweenScreensAndStopsWhenTheAppIsLeft() {
        List<MediaPlayer> players = new ArrayList<>();
        // The players themselves are kept, not their shadows, so isPlaying can be asked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ActivityController<MainMenuActivity> controller = Robolectric.buildActivity(MainMenuActivity.class).setup();
        // The first player created while the menu is set up is taken as the music.
        MediaPlayer music = players.get(0);
        assertTrue(music.isPlaying());

        // Home pressed: the app goes to the background.
        controller.pause();
        assertFalse(music.isPlaying());
        controller.resume();
        assertTrue(music.isPlaying());

        // On to a sets screen, then into a game, where by default the music stops.
        RecyclerView games = controller.get().findViewById(R.id.rvGames);
        games.findViewHolderForAdapterPosition(0).itemView.performClick();
        // This pause follows a tile click that opened another screen of the app, so unlike the
        // Home press the music must keep playing.
        controller.pause();
        assertTrue(music.isPlaying());
        GamesTest.pickAndStart(3, 0);
        assertTrue(music.isPlaying());
        // Opening the game itself stops the music, while the game's sets screen did not.
        Host.follow();
        assertFalse(music.isPlaying());
    }
}
