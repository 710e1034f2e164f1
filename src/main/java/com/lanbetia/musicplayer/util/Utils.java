/*
 * Static helpers for converting dp to pixels, writing crash stack traces to the public Downloads
 * folder, closing streams quietly, reading the screen size, scaling by aspect ratio and tinting
 * drawables. writeCrashToStorage relies on close to release its stream whether or not writing
 * fails.
 */
package com.lanbetia.musicplayer.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

public class Utils
{

    /**
     * Uses the given context's display metrics and rounds to the nearest pixel; 16 dp at density
     * 2.0 gives 32.
     */
    public static int dpToPx(int dp, Context context)
    {
        Resources r = context.getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));

    }

    /**
     * Uses the system's display metrics and truncates; 16 dp at 480 dpi gives 16 * 480 / 160 = 48.
     */
    public static int toPixels(float dp)
    {
        return (int) (dp * (((float) Resources.getSystem().getDisplayMetrics().densityDpi) / DisplayMetrics.DENSITY_DEFAULT));
    }
    public static void writeCrashToStorage(Throwable ex)
    {
        OutputStream out = null;
        // Names files like NullPointerException_<millis>.txt, so crashes of the same type in
        // different milliseconds do not overwrite each other.
        String fileName = ex.getClass().getSimpleName() + "_" + System.currentTimeMillis() + ".txt";
        File dest = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
        try
        {
            out = new FileOutputStream(dest);
            PrintStream print = new PrintStream(out);
            ex.printStackTrace(print);
            out.flush();
        }
        catch (IOException ioe)
        {
            // The IOException is only printed, so a failed write never throws back into the crash
            // handler.
            ioe.printStackTrace();
        }
        finally
        {
            close(out);
        }
    }
    /**
     * Closes a closeable objects, like a Stream
     *
     * @param closeable The closable object to close
     */
    public static void close(Closeable closeable)
    {
        if (closeable == null)
        {
            return;
        }
        try
        {
            closeable.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public static int getScreenHeight(Context c)
    {
        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.y;
    }

    public static int getScreenWidth(Context c)
    {
        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }
    /**
     * Keeps the aspect ratio with integer division that truncates; width 1920, height 1080 and
     * new_height 540 give 960. A height of 0 throws ArithmeticException.
     */
    public static int getScaledWidth(int width, int height, int new_height)
    {
        return ((new_height * width) / height);
    }
    public static int getScaledHeight(int width, int height, int new_width)
    {
        return ((new_width * height) / width);
    }
    public static Drawable setDrawableColor(Drawable drawable, int color)
    {
        // The filter is set on the passed drawable itself, and that same object is returned.
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        return drawable;
    }
}
