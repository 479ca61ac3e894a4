/*
 * Robolectric tests of how pack content reaches the app: loading waits for a network, loading over
 * mobile data asks first, and files are looked up in the built-in assets before the pack folder,
 * with misses logged. setUp builds a fake pack holding two generated pictures in a temporary
 * folder and points the assetpacks.dir property at it. tearDown clears that property and the
 * referrer one. Network state is driven through the ConnectivityManager shadow, and Host.run lets
 * posted work run. Other tests check install-referrer logging and the timing of the rating prompt,
 * reading results from the shadow log.
 */
package com.vallavio.android.flashcards;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.vallavio.android.flashcards.cards.CardsActivity;
import com.vallavio.android.flashcards.main_menu.MainMenuActivity;
import com.vallavio.android.flashcards.sets.SetsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AssetPacksTest {
    private static final String PACK = "en_mini_animal_FreeContentOnDemand";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ConnectivityManager connectivity;

    @Before
    public void setUp() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        Host.installMedia(app);
        connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The pack folder is named after PACK and holds a cards directory, which lookups for cards
        // paths reach.
        File cards = new File(folder.getRoot(), PACK + "/cards");
        assertTrue(cards.mkdirs());
        // The two pictures have different solid colours. zebra exists only in the pack; cow also
        // exists in the built-in assets, which the lookup test relies on.
        writePicture(new File(cards, "zebra.jpg"), 0xff222222);
        writePicture(new File(cards, "cow.jpg"), 0xff00ff00);
        System.setProperty("assetpacks.dir", folder.getRoot().getPath());
    }

    @After
    public void tearDown() {
        System.clearProperty("assetpacks.dir");
        // Cleared even after tests that never set it, so one test's referrer never reaches the
        // next.
        System.clearProperty("installreferrer.referrer");
    }

    private static void writePicture(File file, int color) throws IOException {
        // A small one-colour picture is enough for the content to decode as a real image.
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private void setNetwork(int type, boolean connected) {
        NetworkInfo network = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        if (connected) {
            // Iterates over a copy, so callbacks that register or remove callbacks during the loop
            // do not disturb it.
            for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
                // Only a connect is announced to the callbacks; a disconnect just changes the
                // active network info.
                callback.onAvailable(ShadowNetwork.newInstance(1));
            }
        }
        // Lets the main looper run posted work, such as the pack reload that NetworkManager posts.
        Host.run(500);
    }

    private static ImageView zebraPicture() {
        CardsActivity savanna = CollectionsTest.openCards(1, 2);
        ViewPager pager = savanna.findViewById(R.id.cards_pager);
        // Moves one page forward from the opening card; the assertion then makes sure this page is
        // Zebra before its picture is returned.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        Host.run(1000);
        assertEquals("Zebra", CollectionsTest.text(CollectionsTest.page(savanna), R.id.tv_card_name));
        return CollectionsTest.page(savanna).findViewById(R.id.image);
    }

    private static boolean shown(ImageView picture) {
        // A picture counts as shown only when the view holds a bitmap drawable with a bitmap; no
        // drawable, or any other kind, counts as not shown.
        return picture.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && ((android.graphics.drawable.BitmapDrawable) picture.getDrawable()).getBitmap() != null;
    }

    @Test
    public void withoutNetworkTheTitleSaysSoAndThePackArrivesWhenTheNetworkReturns() {
        setNetwork(ConnectivityManager.TYPE_WIFI, false);
        // Without a network the zebra picture, which is only in the pack, cannot be shown.
        assertFalse(shown(zebraPicture()));

        SetsActivity sets = CollectionsTest.openSets(1);
        TextView title = sets.findViewById(R.id.cardset_title);
        assertEquals("No internet connection", title.getText().toString());
        List<String> titles = new ArrayList<>();
        // Records every title text, because the loading title is only passed through on the way to
        // the set's name and would be missed by a check at the end.
        title.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                titles.add(s.toString());
            }
        });
        setNetwork(ConnectivityManager.TYPE_WIFI, true);
        // The recorded titles must include the loading message at 100; the list is printed if the
        // check fails.
        assertTrue(titles.toString(), titles.contains(sets.getString(R.string.assets_content_loading, 100)));
        assertEquals("More animals", title.getText().toString());
        assertFalse(FlashCardsApplication.getInstance().getAssetsLoadingManager().isPendingPacks());

        assertTrue(shown(zebraPicture()));
    }

    @Test
    public void loadingOverMobileDataIsAskedAndARefusalWaitsForWifi() {
        // A connected mobile network makes loading ask first, through an alert dialog.
        setNetwork(ConnectivityManager.TYPE_MOBILE, true);
        SetsActivity sets = CollectionsTest.openSets(1);
        Host.run(500);
        android.app.AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        // Refusing leaves the packs pending and the title waiting for Wi-Fi.
        question.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.run(500);
        assertEquals("Waiting for Wi-Fi…", ((TextView) sets.findViewById(R.id.cardset_title)).getText().toString());
        assertTrue(FlashCardsApplication.getInstance().getAssetsLoadingManager().isPendingPacks());
    }

    @Test
    public void loadingOverMobileDataGoesOnOnceAllowed() {
        setNetwork(ConnectivityManager.TYPE_MOBILE, true);
        CollectionsTest.openSets(1);
        Host.run(500);
        android.app.AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        // Accepting lets loading go on, so nothing is left pending.
        question.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run(500);
        assertFalse(FlashCardsApplication.getInstance().getAssetsLoadingManager().isPendingPacks());
    }

    private static byte[] read(InputStream in) throws IOException {
        // Reads the whole stream and closes it, so two sources can be compared byte for byte.
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    @Test
    public void filesAreLookedUpInTheAssetsThenInThePackElseLogged() throws IOException {
        setNetwork(ConnectivityManager.TYPE_WIFI, true);
        AssetsLoadingManager assets = FlashCardsApplication.getInstance().getAssetsLoadingManager();
        // The built-in asset comes first: cow exists in both places, and the bytes match the
        // built-in copy, not the generated picture.
        assertArrayEquals(read(RuntimeEnvironment.getApplication().getAssets().open("cards/cow.jpg")), read(assets.getValidStream("cards/cow.jpg")));
        assertArrayEquals(read(new java.io.FileInputStream(new File(folder.getRoot(), PACK + "/cards/zebra.jpg"))), read(assets.getValidStream("cards/zebra.jpg")));
        assertTrue(assets.isImageAssetReady("zebra"));
        assertTrue(assets.getValidFileDescriptor("sounds/zebra.wav").getLength() > 0);

        ShadowLog.clear();
        assertNull(assets.getValidStream("cards/unicorn.jpg"));
        assertFalse(assets.isImageAssetReady("unicorn"));
        // The miss must appear, with its path, in the log under the FirebaseCrashlytics tag.
        assertTrue(ShadowLog.getLogsForTag("FirebaseCrashlytics").stream().anyMatch(log -> log.msg.contains("cards/unicorn.jpg")));
    }

    private static boolean newInstallLogged(String pairs) {
        // The whole logged line must match exactly, so the pairs have to appear in the order the
        // logged map prints them.
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log -> log.msg.equals("logEvent new_install " + pairs));
    }

    @Test
    public void theFirstStartLogsTheInstallReferrerOnce() {
        System.setProperty("installreferrer.referrer", "utm_source=a&utm_medium=b");
        // Removing this flag makes the next start count as the first one.
        SharedPreferencesManager.getInstance().remove("APP_INSTALLED");
        ShadowLog.clear();
        Host.start(MainMenuActivity.class, null);
        assertTrue(newInstallLogged("{utm_medium=b, utm_source=a}"));

        ShadowLog.clear();
        // The second start must not log new_install again.
        Host.start(MainMenuActivity.class, null);
        assertFalse(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log -> log.msg.contains("new_install")));
    }

    private static SharedPreferences reviewPreferences() throws ReflectiveOperationException {
        // Reads the manager's private preferences field by reflection, so the test can write the
        // stored times directly.
        Field field = SharedPreferencesManager.class.getDeclaredField("preferences");
        field.setAccessible(true);
        return (SharedPreferences) field.get(SharedPreferencesManager.getInstance());
    }

    private static boolean reviewAsked() {
        return ShadowLog.getLogsForTag("ReviewManager").stream().anyMatch(log -> log.msg.contains("Review flow launched"));
    }

    @Test
    public void theMenuAsksForTheReviewOnceItsTimeHasCome() throws ReflectiveOperationException {
        long now = System.currentTimeMillis();
        // A purchase 25 hours ago together with a session started 4 minutes ago meets the
        // rating-prompt condition, as the next test also shows.
        reviewPreferences().edit().putLong("FIRST_PURCHASE_TIME", now - 25 * 3600_000L)
                .putLong("CURRENT_SESSION_TIME", now - 4 * 60_000L).putBoolean("IS_APP_REVIEWED", false).commit();
        ShadowLog.clear();
        Host.start(MainMenuActivity.class, null);
        assertTrue(reviewAsked());
        // Asking once marks the app as rated, so the second start must not ask again.
        assertTrue(SharedPreferencesManager.getInstance().isAppReviewed());

        ShadowLog.clear();
        Host.start(MainMenuActivity.class, null);
        assertFalse(reviewAsked());
    }

    @Test
    public void sessionsAreCountedAndReviewTimeNeedsADayOldPurchaseAndALongEnoughSession() throws ReflectiveOperationException {
        SharedPreferencesManager manager = SharedPreferencesManager.getInstance();
        long now = System.currentTimeMillis();
        // With no purchase time stored, isTimeToReviewApp is false even though the session is long
        // enough.
        reviewPreferences().edit().remove("FIRST_PURCHASE_TIME").putLong("CURRENT_SESSION_TIME", now - 4 * 60_000L).commit();
        assertFalse(manager.isTimeToReviewApp());
        // 23 hours is under a day, so the answer is still false; 25 hours makes it true.
        reviewPreferences().edit().putLong("FIRST_PURCHASE_TIME", now - 23 * 3600_000L).commit();
        assertFalse(manager.isTimeToReviewApp());
        reviewPreferences().edit().putLong("FIRST_PURCHASE_TIME", now - 25 * 3600_000L).commit();
        assertTrue(manager.isTimeToReviewApp());
        // A new session starts its clock at the current time, so the session is too short again.
        manager.startSession();
        assertFalse(manager.isTimeToReviewApp());
        assertFalse(manager.isAppReviewed());

        reviewPreferences().edit().remove("RUNS_COUNT").commit();
        // With the run counter cleared, nine starts leave isAppRunsTenTimes false, and the tenth
        // makes it true.
        for (int run = 1; run < 10; run++) manager.startSession();
        assertFalse(manager.isAppRunsTenTimes());
        manager.startSession();
        assertTrue(manager.isAppRunsTenTimes());
    }
}
