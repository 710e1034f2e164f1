package com.lanbetia.musicplayer.java;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.lanbetia.musicplayer.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class StoreImage {
    private static final StoreImage ourInstance = new StoreImage();

    public static StoreImage getInstance() {
        return ourInstance;
    }

    private StoreImage() {
    }

    /**
     * Worked example: a 2000x1000 image with a 500x250 request gives 4. Halving stops at 250x500,
     * where a further halving would fall below the request. The result is always a power of 2 and
     * is 1 when the image already fits.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public void saveBitmap(String location, Context context, Bitmap mBitmap) {
        if (mBitmap == null) {
            return;
        }

        try {
            // MODE_PRIVATE writes into the app's files directory and replaces any existing file of
            // that name.
            FileOutputStream fos = context.openFileOutput(location, Context.MODE_PRIVATE);
            if (fos != null) {
                // PNG is lossless, so the quality value of 100 has no effect.
                mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
            }
        } catch (IOException e) {
            // Nothing usable was saved, so no earlier image may stand in for this one.
            deleteBitmap(location, context);
        }
    }
    public Bitmap getBitmap(String location, Context context) {
        Bitmap b = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass only reads the dimensions into options, so the sample size is known
            // before the pixels are decoded.
            options.inJustDecodeBounds = true;
            String filePath = context.getFilesDir() + "/" + location;
            BitmapFactory.decodeFile(filePath, options);
            int screenWidth = Utils.getScreenWidth(context);
            int screenHeight = Utils.getScreenHeight(context);
            int scaledHeight=Utils.getScaledHeight(screenWidth, screenHeight, screenWidth);
            // The target height is half the value from Utils.getScaledHeight, and the target width
            // is the full screen width.
            options.inSampleSize = calculateInSampleSize(options, screenWidth, scaledHeight/2);
            options.inJustDecodeBounds = false;
            // Returns null if the file is missing or cannot be decoded.
            b = BitmapFactory.decodeFile(filePath, options);
        } catch (NullPointerException e) {
        }
        return b;
    }

    /**
     * Delete the stored bitmap file from the app's files directory.
     */
    public boolean deleteBitmap(final String fileLoc, final Context context) {
        // A null or empty name returns false without touching the file system.
        if (TextUtils.isEmpty(fileLoc)) {
            return false;
        } else {
            // Resolves against the same files directory that saveBitmap and getBitmap use, so the
            // same location name refers to the same file.
            File file = new File(context.getFilesDir(), fileLoc);
            return file.delete();
        }
    }
}
