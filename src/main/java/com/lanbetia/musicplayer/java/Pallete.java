/*
 * Passes palette results to one shared listener. Callers set it with setReadyListner, which
 * returns the instance for chaining, then call createPallete, which starts a thread that has
 * Palette generate colours from the bitmap.
 */
package com.lanbetia.musicplayer.java;

import android.graphics.Bitmap;

import androidx.palette.graphics.Palette;

public class Pallete {
    private static final Pallete ourInstance = new Pallete();

    public static Pallete getInstance() {
        return ourInstance;
    }

    private Pallete() {
    }

    PalleteProcessed palleteProcessed;

    public Pallete setReadyListner(PalleteProcessed palleteProcessed) {
        this.palleteProcessed = palleteProcessed;
        return ourInstance;
    }

    public void createPallete(Bitmap bitmap){

        new Thread(new Runnable() {
            @Override
            public void run() {
                Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
                    @Override
                    public void onGenerated(Palette palette) {
                        // The listener is read when generation finishes, so replacing or clearing
                        // it in the meantime redirects or drops the result.
                        if(palleteProcessed!=null)
                            palleteProcessed.onReady(palette);
                    }
                });
            }
        }).start();

    }

    public interface PalleteProcessed{
        public void onReady(Palette palette);
    }
}
