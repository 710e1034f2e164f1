/*
 * Saves each uncaught exception's stack trace through Utils.writeCrashToStorage, then forwards it
 * to the default handler that was installed when this handler was constructed.
 */
package com.lanbetia.musicplayer.util;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler
{
    private Thread.UncaughtExceptionHandler handler;
    private String path;
    public CustomExceptionHandler(String root)
    {
        path = root;
        handler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e)
    {
        Utils.writeCrashToStorage(e);
        handler.uncaughtException(t, e);
    }
}
