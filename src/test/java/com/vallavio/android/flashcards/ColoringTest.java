/*
 * Robolectric tests for the coloring screen and its LoupeView page. The tests cover how taps
 * colour the cat page's six sectors in palette, repeat and default modes, what survives a reload,
 * where the loupe is drawn, and how the palette is paged. Sector positions are given in the page's
 * 200 x 200 units. touch maps them through the view's image matrix, so taps land on the same
 * sector whatever scale the screen uses. Each test opens either the full screen or a lone
 * LoupeView before using the shared page field. The players list records every MediaPlayer
 * created, which is how the win sound is detected.
 */
package com.vallavio.android.flashcards;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.vallavio.android.flashcards.cards.CardsActivity;
import com.vallavio.android.flashcards.coloring.ColoringActivity;
import com.vallavio.android.flashcards.coloring.LoupeView;
import com.vallavio.android.flashcards.util.AppUtilsKt;
import com.vallavio.android.flashcards.util.ConstantsKt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColoringTest {
    /** Inside points of the coloring page's sectors, in its 200 x 200 units, in sector order. */
    private static final float[][] SECTORS = {{64, 55}, {136, 55}, {100, 80}, {75, 114}, {125, 114}, {100, 150}};
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ColoringActivity coloring;
    private LoupeView page;

    @Before
    public void setUp() {
        Host.installMedia(RuntimeEnvironment.getApplication());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    private void openCatPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ColoringActivity.class)
                .putExtra(ConstantsKt.getEXTRA_COLORING_IMAGE_NAME(), "cat");
        coloring = Host.start(ColoringActivity.class, intent);
        page = coloring.findViewById(R.id.coloringImageView);
        // Waits until the drawing is set and all six sector colours exist, so tapSector and color
        // can index any sector.
        Host.await(() -> page.getDrawable() != null && page.getSectorsColors().size() == SECTORS.length);
    }

    /** The cat page alone in a 200 x 200 view, without the coloring screen: one unit is one pixel. */
    private void openLoneCatPage() {
        page = new LoupeView(RuntimeEnvironment.getApplication());
        // The view is laid out by hand because it has no parent to measure it; without this it
        // would have no size to map or draw.
        page.layout(0, 0, 200, 200);
        reload();
    }

    private void reload() {
        // Loads the same asset into the current page, which tests use to check what a reload
        // keeps.
        page.loadAsset("coloring/cat.svg");
        Host.run(100);
    }

    /** A finger put down on the lone page, and kept there. */
    private void press(float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, so the finger stays down and a later Host.run can turn it into
        // a long press.
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    private Bitmap shot() {
        Bitmap shot = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        page.draw(new Canvas(shot));
        return shot;
    }

    /** A finger's tap at a point of the page. */
    private void tap(float x, float y) {
        touch(x, y);
        Host.run(100);
    }

    private void touch(float x, float y) {
        RectF shown = new RectF(0, 0, 200, 200);
        // The page's rectangle is mapped to where it is shown in the view. If it is shown at left
        // 40 with width 400, x = 100 becomes 40 + 100 / 200 * 400 = 240.
        page.getImageMatrix().mapRect(shown);
        float viewX = shown.left + x / 200 * shown.width();
        float viewY = shown.top + y / 200 * shown.height();
        long now = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, viewX, viewY, 0));
        // Up follows down 50 ms later at the same point, a short tap rather than a long press or a
        // drag.
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, viewX, viewY, 0));
    }

    private void tapSector(int sector) {
        tap(SECTORS[sector][0], SECTORS[sector][1]);
    }

    private int color(int sector) {
        // Tests read 0 as a sector with no colour yet.
        return page.getSectorsColors().get(sector);
    }

    @Test
    public void coloringButtonShowsOnlyOnTheCardWithAPageAndOpensIt() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CardsActivity.class)
                .putExtra("cardsets", 0).putExtra("com.vallavio.android.flashcards.ACTIVE_CARD_POSITION", 1);
        CardsActivity cards = Host.start(CardsActivity.class, intent);
        assertEquals(View.GONE, CollectionsTest.page(cards).findViewById(R.id.coloring_button).getVisibility());
        ViewPager pager = cards.findViewById(R.id.cards_pager);
        // Set 1 opens on the dog card, whose coloring button is GONE. One step forward is the cat
        // card, which has a coloring page.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        Host.run(1000);
        View cat = CollectionsTest.page(cards);
        assertEquals(View.VISIBLE, cat.findViewById(R.id.coloring_button).getVisibility());
        cat.findViewById(R.id.coloring_button).performClick();
        Intent next = shadowOf(cards).getNextStartedActivity();
        assertEquals("cat", next.getStringExtra(ConstantsKt.getEXTRA_COLORING_IMAGE_NAME()));
    }

    @Test
    public void paletteModePaintsTheTappedSectorWithThePencilColour() {
        openCatPage();
        assertEquals(View.INVISIBLE, coloring.findViewById(R.id.progress).getVisibility());
        coloring.findViewById(R.id.btnPaletteMode).performClick();
        Host.run(500);
        tapSector(2);
        // Only the tapped sector takes the first palette colour; sector 3 beside it keeps 0.
        assertEquals((int) AppUtilsKt.getPalette().get(0), color(2));
        assertEquals(0, color(3));

        // A tap outside every sector changes nothing.
        List<Integer> before = new ArrayList<>(page.getSectorsColors());
        tap(5, 5);
        assertEquals(before, page.getSectorsColors());

        // The page loads again, sectors 0 and 1 still uncolored.
        reload();
        assertEquals((int) AppUtilsKt.getPalette().get(0), color(2));
    }

    @Test
    public void repeatModeCyclesASectorThroughTheColours() {
        openCatPage();
        coloring.findViewById(R.id.btnRepeatMode).performClick();
        int[] colors = {0xfff2d86a, 0xff9c3023, 0xff864191, 0xff6eb5af, 0xff94cbf1, 0xffa1c364, 0xff7f4d4e, 0xff000000, 0xffffffff};
        tapSector(5);
        // Finds the first tap's colour in the cycle; the test allows any start except the last,
        // white.
        int first = Arrays.asList(Arrays.stream(colors).boxed().toArray(Integer[]::new)).indexOf(color(5));
        assertTrue(first >= 0 && first < colors.length - 1);
        // Nine further taps go once round the whole cycle, and the modulo wraps the index. A start
        // at index 7 (black) expects white, then yellow at index 0, and so on, ending on black
        // again.
        for (int i = 1; i <= colors.length; i++) {
            tapSector(5);
            assertEquals(colors[(first + i) % colors.length], color(5));
        }
    }

    @Test
    public void magicModeRestoresEachSectorAndCelebratesWhenAllAreDone() {
        openCatPage();
        ViewGroup confetti = coloring.findViewById(R.id.confettiContainer);
        // No mode button is pressed, so these taps use the screen's default mode. Only sectors 0
        // to 4 are tapped, leaving the page one sector short of done.
        for (int sector = 0; sector < SECTORS.length - 1; sector++) {
            tapSector(sector);
        }
        assertEquals(0xfff28c28, color(0));
        assertEquals(0, color(5));
        assertEquals(0, confetti.getChildCount());
        players.clear();
        // touch is used without Host.run, so the colour, the confetti and the win sound must all
        // follow at once from the last sector being done.
        touch(SECTORS[5][0], SECTORS[5][1]);
        assertEquals(0xfff06292, color(5));
        assertNotEquals(0, confetti.getChildCount());
        DataSource win = DataSource.toDataSource("android.resource://" + coloring.getPackageName() + "/" + R.raw.win);
        assertTrue(players.stream().anyMatch(p -> win.equals(p.getDataSource())));

        // Loaded again, the page is won again once every sector is done again.
        reload();
        players.clear();
        for (int sector = 0; sector < SECTORS.length; sector++) {
            tapSector(sector);
        }
        assertTrue(players.stream().anyMatch(p -> win.equals(p.getDataSource())));
    }

    @Test
    public void clearingToWhiteLastsThroughAReloadAndKeepsTheHighlight() {
        openLoneCatPage();
        // Colours sector 0 before clearing, so the reload shows whether clearToWhite wiped that
        // colour.
        tapSector(0);
        page.clearToWhite();
        reload();
        assertEquals(0, color(0));
        // The sector under the finger is highlighted in the focus colour, not in white.
        press(SECTORS[2][0], SECTORS[2][1]);
        assertEquals(0xffe0e0e0, color(2));
    }

    @Test
    public void aLoupeLeftAtItsDefaultsIsDrawnBesideTheFinger() {
        openLoneCatPage();
        // Held at (100, 150). After Host.run(1000) the long press must have changed the drawing.
        press(100, 150);
        Bitmap before = shot();
        Host.run(1000);
        Bitmap after = shot();
        assertFalse(before.sameAs(after));
        // The long press shows the loupe beside the finger: its centre cross would reach (100, 160).
        for (int x = 99; x <= 101; x++) {
            // Three pixels across at y = 160 must stay as they were, so the loupe's cross is not
            // drawn under the finger.
            assertEquals(before.getPixel(x, 160), after.getPixel(x, 160));
        }
    }

    @Test
    public void palettePagesHoldTheFittingPencilsAndCloseEndsTheScreen() {
        openCatPage();
        ViewPager palette = coloring.findViewById(R.id.palettePager);
        // fit is how many pencils, each a width plus a spacing, fit across the screen. The page
        // count rounds the palette up: 20 colours with fit 6 give (20 + 5) / 6 = 4 pages.
        int fit = coloring.getResources().getDisplayMetrics().widthPixels
                / (coloring.getResources().getDimensionPixelSize(R.dimen.pencil_width) + coloring.getResources().getDimensionPixelSize(R.dimen.pencil_spacing));
        assertEquals((AppUtilsKt.getPalette().size() + fit - 1) / fit, palette.getAdapter().getCount());
        assertEquals(fit, ((RecyclerView) palette.getChildAt(0)).getAdapter().getItemCount());

        coloring.findViewById(R.id.btnClose).performClick();
        // Close finishes the activity, yet the page view still holds its sector colours.
        assertTrue(coloring.isFinishing());
        assertFalse(page.getSectorsColors().isEmpty());
    }
}
