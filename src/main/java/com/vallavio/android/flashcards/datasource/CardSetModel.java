/*
 * Holds one card set's metadata and cards, plus a selection flag and a cached, downsampled preview
 * bitmap. getImageBitmap decodes the asset under the cardsets/ folder on its first call, using the
 * application's assets loading manager, and returns the cached bitmap on later calls. dispose
 * recycles that bitmap and clears the cache, so the next call decodes it again. The context passed
 * in must be the FlashCardsApplication instance, because getBitmap casts it to that type outside
 * its try block.
 */
package com.vallavio.android.flashcards.datasource;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.vallavio.android.flashcards.FlashCardsApplication;

import java.io.InputStream;

public class CardSetModel {

    private String          mImage;
    private String          mName;
    private CardModel[]     mCards;
    private String          mTitleAlert;
    private String          mAlert;
    private String          mLink;
    private Context         mContext;
    /**
     * Starts false and changes only through setCardSelection.
     */
    private boolean         isCardSelected = false;
    private InputStream     mInputStream;
    private Bitmap          imageBitmap;

    /**
     * Stores the arguments as given; cards may be null, and the three alert strings are either all
     * set or all null when built by PlistParser.
     */
    public CardSetModel(Context ctx, String image, String name, CardModel[] cards, String titleAlert, String alert,
            String link) {
        mImage = image;
        mName = name;
        mCards = cards;
        mTitleAlert = titleAlert;
        mAlert = alert;
        mLink = link;
        mContext = ctx;
    }

    public void setCardSelection(boolean isSelected) {
        isCardSelected = isSelected;
    }

    public boolean isCardSelected() {
        return isCardSelected;
    }

    /**
     * Frees the cached bitmap and clears the field, so a later getImageBitmap decodes the image
     * afresh.
     */
    public void dispose() {
        if (imageBitmap != null && !imageBitmap.isRecycled()) {
            imageBitmap.recycle();
            imageBitmap = null;
        }
    }

    public String getImage() {
        return mImage;
    }

    public String getName() {
        return mName;
    }

    public CardModel[] getCards() {
        return mCards;
    }

    public String getmTitleAlert() {
        return mTitleAlert;
    }

    public String getmAlert() {
        return mAlert;
    }

    public String getmLink() {
        return mLink;
    }

    public Bitmap getImageBitmap() {
        // A null field means the image was never decoded, was disposed, or failed to decode last
        // time, so a failed decode is retried on every call.
        if (imageBitmap == null) {
            imageBitmap = getBitmap("cardsets/" + getImage());
        }
        return imageBitmap;
    }

    private Bitmap getBitmap (String imagePath){
        Bitmap bitmap = null;
        FlashCardsApplication app = (FlashCardsApplication) mContext;

        InputStream in = null;

        try {
           in = app.getAssetsLoadingManager().getValidStream(imagePath);

            // Get the dimensions of the bitmap
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // The first pass reads only the dimensions into outWidth and outHeight without
            // allocating pixels.
            bmOptions.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(in, null, bmOptions);
            // The bounds pass consumes the stream, so it is closed here and a fresh stream is
            // opened for the real decode.
            in.close();


            int scaleFactor = 1;
            // Finds the smallest integer step whose square brings the pixel count to at most
            // 40000. Math.pow returns a double, so the division is not integer division. For
            // example, a 400x300 image has 120000 pixels; a step of 1 keeps 120000 and a step of 2
            // gives 30000, so scaleFactor ends at 2.
            while ((bmOptions.outWidth * bmOptions.outHeight) * (1 / Math.pow(scaleFactor, 2)) > 40000.0) {
                scaleFactor++;
            }

            in = app.getAssetsLoadingManager().getValidStream(imagePath);
            bmOptions = new BitmapFactory.Options();
            // BitmapFactory rounds inSampleSize down to a power of two, so a computed 3 decodes at
            // half size.
            bmOptions.inSampleSize = scaleFactor;
            // RGB_565 stores 2 bytes per pixel and drops alpha, halving memory compared with
            // ARGB_8888.
            bmOptions.inPreferredConfig = Bitmap.Config.RGB_565;
            bitmap = BitmapFactory.decodeStream(in, null, bmOptions);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (in != null) in.close();
            } catch (java.io.IOException ignored) {
            }
        }

        return bitmap;
    }
}
