package com.vallavio.android.flashcards;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the host does for the app under Robolectric: tells Robolectric's media player the real
 * length of each of the app's sounds and videos, and runs the main looper.
 */
public final class Host {
    /** Length given to media whose length is not read from the file (the video). */
    public static final int DEFAULT_MEDIA_MS = 1500;

    private Host() {
    }

    public static void installMedia(Context context) {
        // The app opens descriptors just to see whether a card has a video or a coloring page.
        dalvik.system.CloseGuard.setEnabled(false);
        // An asset descriptor is known by its offset in the package, which is unique per file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DEFAULT_MEDIA_MS, 0));
        AssetManager assets = context.getAssets();
        for (String dir : new String[]{"sounds", "sounds/languages", "add_sounds"}) {
            try {
                for (String name : assets.list(dir)) {
                    if (!name.endsWith(".wav")) continue;
                    try (AssetFileDescriptor afd = assets.openFd(dir + "/" + name);
                         InputStream in = assets.open(dir + "/" + name)) {
                        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("fd@" + afd.getStartOffset()),
                                new ShadowMediaPlayer.MediaInfo(wavMillis(in), 0));
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        for (Field field : R.raw.class.getFields()) {
            try {
                int id = field.getInt(null);
                try (InputStream in = context.getResources().openRawResource(id)) {
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + id),
                            new ShadowMediaPlayer.MediaInfo(wavMillis(in), 0));
                }
            } catch (IllegalAccessException | IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Length of a PCM WAV file from its header. */
    static int wavMillis(InputStream in) throws IOException {
        byte[] header = new byte[44];
        if (in.read(header) != 44) throw new IOException("short WAV");
        int byteRate = (header[28] & 0xff) | (header[29] & 0xff) << 8 | (header[30] & 0xff) << 16 | (header[31] & 0xff) << 24;
        int dataSize = (header[40] & 0xff) | (header[41] & 0xff) << 8 | (header[42] & 0xff) << 16 | (header[43] & 0xff) << 24;
        return (int) (dataSize * 1000L / byteRate);
    }

    /** Starts an activity as the system would, and lets it settle. */
    public static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        run(1000);
        return activity;
    }

    /** Starts the activity that the app last asked for. */
    public static Activity follow() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        try {
            return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds, for work done on other threads too. */
    public static void await(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            run(50);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (!condition.getAsBoolean()) throw new AssertionError("condition not reached");
    }

    /** Runs the main looper, its delayed tasks included, for the given time. */
    public static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }
}
