/*
 * Gives out three player managers that share the application object, which provides the raw
 * resources and the background music volume. The background manager loops the menu music, while
 * the card and find-card managers extend a common sound player that asks the app to turn the music
 * down during a sound and back up afterwards; card video does the same. preparePlayer turns an
 * asset descriptor into a ready player or null, so each caller simply skips playback on failure.
 * Each manager releases the player in a slot before filling that slot again, so a slot never holds
 * two players.
 */
package com.vallavio.android.flashcards;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * The app's players: the background music, the card sounds and video, and the game sounds.
 */
public class MediaManager {
    private static final String TAG = "MediaManager";
    /**
     * Normal music level; increaseVolume returns to this value rather than to full volume.
     */
    private static final float BACKGROUND_VOLUME = 0.5f;
    /**
     * Music level while a card sound or video plays, so speech stays audible over it.
     */
    private static final float REDUCED_BACKGROUND_VOLUME = 0.1f;

    private final AbstractFlashCardsApplication app;
    private final BackgroundMediaManager backgroundMediaManager = new BackgroundMediaManager();
    private final CardsMediaManager cardsMediaManager = new CardsMediaManager();
    private final FindCardsMediaManager findCardsMediaManager = new FindCardsMediaManager();

    public MediaManager(AbstractFlashCardsApplication app) {
        this.app = app;
    }

    public BackgroundMediaManager getBackgroundMediaManager() {
        return backgroundMediaManager;
    }

    public CardsMediaManager getCardsMediaManager() {
        return cardsMediaManager;
    }

    public FindCardsMediaManager getFindCardsMediaManager() {
        return findCardsMediaManager;
    }

    /**
     * A prepared player for the descriptor, or null when it cannot be played.
     */
    private static MediaPlayer preparePlayer(AssetFileDescriptor descriptor, SurfaceHolder display) {
        // Built before the try so that a failure at any step can release it.
        MediaPlayer player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            // Offset and length limit playback to the descriptor's slice, which lets a file packed
            // inside the app's asset archive play; for an external file the slice is the whole
            // file.
            player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            if (display != null) {
                player.setDisplay(display);
            }
            // Synchronous prepare, so the returned player can be started at once.
            player.prepare();
            return player;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Cannot play media.", e);
            // Frees the native player that would otherwise stay held after the failure.
            player.release();
            return null;
        }
    }

    public class BackgroundMediaManager {
        private MediaPlayer player;

        public boolean isInitialized() {
            return player != null;
        }

        public void initAndStartBackgroundPlayer() {
            // create returns null when the resource cannot be played; every other method then does
            // nothing because each checks player for null.
            player = MediaPlayer.create(app, R.raw.background_music);
            if (player != null) {
                player.setLooping(true);
                player.setVolume(BACKGROUND_VOLUME, BACKGROUND_VOLUME);
                player.start();
            }
        }

        public void playBackground() {
            // The check keeps start from being called on a player that is already playing.
            if (player != null && !player.isPlaying()) {
                player.start();
            }
        }

        /**
         * Pauses the music, so that playBackground goes on from the same place.
         */
        public void stopBackground() {
            if (player != null && player.isPlaying()) {
                player.pause();
            }
        }

        public void reduceVolume() {
            if (player != null) {
                player.setVolume(REDUCED_BACKGROUND_VOLUME, REDUCED_BACKGROUND_VOLUME);
            }
        }

        public void increaseVolume() {
            if (player != null) {
                player.setVolume(BACKGROUND_VOLUME, BACKGROUND_VOLUME);
            }
        }
    }

    /**
     * Plays a card's main sound and then its additional sound, with the music turned down
     * meanwhile.
     */
    public class SoundsMediaManager {
        private MediaPlayer mainPlayer;
        private MediaPlayer additionalPlayer;

        /**
         * The callback, when given, runs once the last of the sounds has finished.
         */
        public void playMainSound(AssetFileDescriptor mainSound, AssetFileDescriptor additionalSound, Handler.Callback onCompleted) {
            // Releasing first stops any earlier sound and restores the volume before this sound
            // lowers it again.
            releaseSoundPlayers();
            if (mainSound == null) {
                return;
            }
            mainPlayer = preparePlayer(mainSound, null);
            if (mainPlayer == null) {
                return;
            }
            // Lowered only after a successful prepare, so a sound that cannot play leaves the
            // music at its normal level.
            app.reduceBackgroundVolume();
            mainPlayer.setOnCompletionListener(mp -> {
                // The additional sound is prepared only when the main one ends; if it is absent or
                // fails to prepare, completion runs straight away.
                additionalPlayer = additionalSound == null ? null : preparePlayer(additionalSound, null);
                if (additionalPlayer != null) {
                    additionalPlayer.setOnCompletionListener(ap -> onSoundsCompleted(onCompleted));
                    additionalPlayer.start();
                } else {
                    onSoundsCompleted(onCompleted);
                }
            });
            mainPlayer.start();
        }

        public void playMainSound(AssetFileDescriptor mainSound, AssetFileDescriptor additionalSound) {
            playMainSound(mainSound, additionalSound, null);
        }

        private void onSoundsCompleted(Handler.Callback onCompleted) {
            app.increaseBackgroundVolume();
            if (onCompleted != null) {
                // The callback gets an empty pooled message, and its boolean result is ignored.
                onCompleted.handleMessage(Message.obtain());
            }
        }

        public void releaseSoundPlayers() {
            // After a sound ends on its own the fields still hold players, so this may raise the
            // volume again; that is harmless because the volume is set to a fixed level.
            if (mainPlayer != null || additionalPlayer != null) {
                app.increaseBackgroundVolume();
            }
            mainPlayer = release(mainPlayer);
            additionalPlayer = release(additionalPlayer);
        }

        /**
         * Returns null so callers can clear a field and release its player in one assignment.
         */
        MediaPlayer release(MediaPlayer player) {
            if (player != null) {
                player.release();
            }
            return null;
        }
    }

    public class CardsMediaManager extends SoundsMediaManager {
        private MediaPlayer videoPlayer;

        public void stopSounds() {
            releaseSoundPlayers();
        }

        public boolean isVideoPlaying() {
            // Stays true after the video reaches its end, since only releaseVideoPlayer clears the
            // field.
            return videoPlayer != null;
        }

        public void playVideo(AssetFileDescriptor video, SurfaceHolder surfaceHolder) {
            // Stops and frees any earlier video so only one video player exists.
            releaseVideoPlayer();
            videoPlayer = preparePlayer(video, surfaceHolder);
            if (videoPlayer != null) {
                app.reduceBackgroundVolume();
                videoPlayer.start();
            }
        }

        public void releaseVideoPlayer() {
            if (videoPlayer != null) {
                app.increaseBackgroundVolume();
            }
            videoPlayer = release(videoPlayer);
        }
    }

    public class FindCardsMediaManager extends SoundsMediaManager {
        private MediaPlayer answerPlayer;

        public void playCorrectAnswer() {
            // The setting is read on each call, so a change applies to the next answer.
            playAnswer(app.isAlternativeSoundCorrectEnabled() ? R.raw.correct_answer_alternative : R.raw.correct_answer);
        }

        public void playWrongAnswer() {
            playAnswer(R.raw.wrong_answer);
        }

        private void playAnswer(int soundId) {
            // A quick second answer cuts off the first sound instead of overlapping it.
            answerPlayer = release(answerPlayer);
            answerPlayer = MediaPlayer.create(app, soundId);
            if (answerPlayer != null) {
                answerPlayer.start();
            }
        }
    }
}
