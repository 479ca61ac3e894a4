package com.vallavio.android.flashcards.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.vallavio.android.flashcards.AssetsLoadingManager;
import com.vallavio.android.flashcards.FlashCardsApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Lookups of the cards' pictures, sounds, videos and coloring pages, and small helpers.
 */
public class Utils {

    public static Bitmap getBitmapFromExpansionFile(String path) {
        return getBitmapFromExpansionFile(path, 0, 0, true);
    }

    public static Bitmap getBitmapFromExpansionFile(String path, int reqWidth, int reqHeight) {
        return getBitmapFromExpansionFile(path, reqWidth, reqHeight, true);
    }

    /**
     * Decodes a picture from the assets or the asset pack, halved as long as it stays at least
     * reqWidth x reqHeight (0 keeps the full size). Without alpha it is decoded as RGB_565.
     * Returns null when the picture is in neither place or cannot be decoded.
     */
    public static Bitmap getBitmapFromExpansionFile(String path, int reqWidth, int reqHeight, boolean withAlpha) {
        AssetsLoadingManager manager = FlashCardsApplication.getInstance().getAssetsLoadingManager();
        int sampleSize = 1;
        // The size is read first only when the picture may be decoded smaller.
        if (reqWidth > 0 && reqHeight > 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            if (!decode(manager.getValidStream(path), options)) {
                return null;
            }
            while (options.outWidth / (sampleSize * 2) >= reqWidth
                    && options.outHeight / (sampleSize * 2) >= reqHeight) {
                sampleSize *= 2;
            }
        }
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = sampleSize;
        decodeOptions.inPreferredConfig = withAlpha ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
        decodeOptions.inMutable = true;
        try (InputStream in = manager.getValidStream(path)) {
            return in == null ? null : BitmapFactory.decodeStream(in, null, decodeOptions);
        } catch (IOException e) {
            return null;
        }
    }

    private static boolean decode(InputStream in, BitmapFactory.Options boundsOptions) {
        if (in == null) {
            return false;
        }
        try (InputStream stream = in) {
            BitmapFactory.decodeStream(stream, null, boundsOptions);
        } catch (IOException e) {
            return false;
        }
        return boundsOptions.outWidth > 0 && boundsOptions.outHeight > 0;
    }

    /**
     * The card's own sound; language sets keep theirs apart.
     */
    public static AssetFileDescriptor getMainSoundDescriptor(String sound, boolean isLanguageSet) {
        return FlashCardsApplication.getInstance().getAssetsLoadingManager()
                .getValidFileDescriptor((isLanguageSet ? "sounds/languages/" : "sounds/") + sound + ".wav");
    }

    /** The sound played after the card's own one, if the card has one. */
    public static AssetFileDescriptor getAdditionalSoundDescriptor(String name) {
        return getOptionalDescriptor("add_sounds/" + name + ".wav");
    }

    /** The card's video, if it has one. */
    public static AssetFileDescriptor getFileVideoDescriptor(String name) {
        return getOptionalDescriptor("video/" + name + ".mp4");
    }

    /** The card's coloring page, if it has one. */
    public static AssetFileDescriptor getColoringImageDescriptor(String name) {
        return getOptionalDescriptor("coloring/" + name + ".svg");
    }

    /**
     * Only some cards have these files, so a miss is not logged.
     */
    private static AssetFileDescriptor getOptionalDescriptor(String path) {
        return FlashCardsApplication.getInstance().getAssetsLoadingManager().getFileDescriptor(path);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Splits a query string such as "utm_source=a&utm_medium=b" into decoded pairs; a part
     * without "=" gets an empty value.
     */
    public static HashMap<String, String> getHashMapFromQuery(String query) {
        HashMap<String, String> map = new HashMap<>();
        for (String part : query.split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int separator = part.indexOf('=');
            String key = separator < 0 ? part : part.substring(0, separator);
            String value = separator < 0 ? "" : part.substring(separator + 1);
            map.put(Uri.decode(key), Uri.decode(value));
        }
        return map;
    }
}
