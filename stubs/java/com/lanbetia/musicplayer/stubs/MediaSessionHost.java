// Stands in for Android's media session service (system_server's MediaSessionService), which
// Robolectric leaves inert: its ISessionManager is a proxy that does nothing, so a MediaSession's
// binders go nowhere. This host keeps each session in the test's process, hands what the app sets on
// its session (metadata, playback state, ...) to the controllers' callbacks, and passes what a
// controller asks for (play, pause, seekTo, ...) to the session's callback.
package com.lanbetia.musicplayer.stubs;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.ISessionManager;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Process;

import org.robolectric.annotation.Implements;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MediaSessionHost {
    private MediaSessionHost() {
    }

    /**
     * Makes the context's MediaSessionManager create its sessions here. Call it before the service
     * that creates the session is created, with the context the service is attached to (the
     * application's).
     */
    public static void install(Context context) {
        MediaSessionManager manager = context.getSystemService(MediaSessionManager.class);
        // Only createSession is answered. Every other ISessionManager call gets null, 0 or false,
        // where Android's service answers from its session records.
        ISessionManager service = proxy(ISessionManager.class, (name, args) -> name.equals("createSession")
                ? new Session((String) args[0], (ISessionCallback) args[1], (String) args[2]).session : null);
        try {
            Field field = MediaSessionManager.class.getDeclaredField("mService");
            field.setAccessible(true);
            field.set(manager, service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Robolectric's ShadowMediaController answers a MediaController from its own fields and never
     * registers its callbacks with the session. Listing this empty shadow in
     * {@code @Config(shadows = MediaSessionHost.RealMediaController.class)} lets MediaController run
     * its own code, which talks to the session through the host.
     */
    @Implements(MediaController.class)
    public static class RealMediaController {
    }

    /**
     * One media session: what the app last set on it and the controllers listening to it.
     */
    private static final class Session {
        /** The controller calls whose session callback is not named "on" + the call's name. */
        private static final Map<String, String> RENAMED = Map.of("sendCommand", "onCommand",
                "sendCustomAction", "onCustomAction", "skipToQueueItem", "onSkipToTrack");

        private final String packageName;
        private final ISessionCallback callback;
        private final String tag;
        private final List<ISessionControllerCallback> listeners = new CopyOnWriteArrayList<>();
        private long flags;
        private MediaMetadata metadata;
        private PlaybackState playbackState;
        private Bundle extras;
        final ISessionController controller = proxy(ISessionController.class, this::onControllerCall);
        final ISession session = proxy(ISession.class, this::onSessionCall);

        Session(String packageName, ISessionCallback callback, String tag) {
            this.packageName = packageName;
            this.callback = callback;
            this.tag = tag;
        }

        /** The app sets something on its session: keep it and tell the listening controllers. */
        private Object onSessionCall(String name, Object[] args) throws Exception {
            // setQueue and setQueueTitle are not listed, so they are dropped and controllers are
            // not told, unlike Android, which passes both on to controller callbacks.
            switch (name) {
                case "getController":
                    return controller;
                case "setFlags":
                    flags = (int) args[0];
                    break;
                case "setMetadata":
                    metadata = (MediaMetadata) args[0];
                    for (ISessionControllerCallback listener : listeners) {
                        listener.onMetadataChanged(metadata);
                    }
                    break;
                case "setPlaybackState":
                    playbackState = (PlaybackState) args[0];
                    for (ISessionControllerCallback listener : listeners) {
                        listener.onPlaybackStateChanged(playbackState);
                    }
                    break;
                case "setExtras":
                    extras = (Bundle) args[0];
                    for (ISessionControllerCallback listener : listeners) {
                        listener.onExtrasChanged(extras);
                    }
                    break;
                case "sendEvent":
                    for (ISessionControllerCallback listener : listeners) {
                        listener.onEvent((String) args[0], (Bundle) args[1]);
                    }
                    break;
                case "destroySession":
                    for (ISessionControllerCallback listener : listeners) {
                        listener.onSessionDestroyed();
                    }
                    listeners.clear();
                    break;
            }
            return null;
        }

        /**
         * A controller asks about the session, or asks it to do something: a call
         * {@code X(packageName, args...)} goes to the session's callback as
         * {@code onX(packageName, pid, uid, args...)}.
         */
        private Object onControllerCall(String name, Object[] args) throws Exception {
            // Getters not listed, such as getQueue or getRatingType, fall through to the callback
            // lookup, find no matching method and return null or 0. Android returns what the
            // session set.
            switch (name) {
                case "registerCallback":
                    listeners.add((ISessionControllerCallback) args[1]);
                    return null;
                case "unregisterCallback":
                    listeners.remove(args[0]);
                    return null;
                case "getPackageName":
                    return packageName;
                case "getTag":
                    return tag;
                case "getFlags":
                    return flags;
                case "getMetadata":
                    return metadata;
                case "getPlaybackState":
                    return playbackState;
                case "getExtras":
                    return extras;
            }
            String target = RENAMED.getOrDefault(name, "on" + Character.toUpperCase(name.charAt(0)) + name.substring(1));
            for (Method method : ISessionCallback.class.getMethods()) {
                if (method.getName().equals(target) && method.getParameterCount() == args.length + 2) {
                    Object[] callbackArgs = new Object[args.length + 2];
                    callbackArgs[0] = args[0];
                    callbackArgs[1] = Process.myPid();
                    callbackArgs[2] = Process.myUid();
                    System.arraycopy(args, 1, callbackArgs, 3, args.length - 1);
                    return method.invoke(callback, callbackArgs);
                }
            }
            return null;
        }
    }

    private interface Calls {
        Object call(String name, Object[] args) throws Exception;
    }

    /**
     * A binder interface whose calls go to {@code calls}; the calls it doesn't answer return null,
     * 0 or false.
     */
    private static <T extends IInterface> T proxy(Class<T> type, Calls calls) {
        Binder binder = new Binder();
        T proxy = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            switch (method.getName()) {
                case "asBinder":
                    return binder;
                case "equals":
                    return self == args[0];
                case "hashCode":
                    return System.identityHashCode(self);
                case "toString":
                    return type.getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(self));
            }
            Object result;
            try {
                result = calls.call(method.getName(), args == null ? new Object[0] : args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            Class<?> returnType = method.getReturnType();
            return result == null && returnType.isPrimitive() && returnType != void.class
                    ? Array.get(Array.newInstance(returnType, 1), 0) : result;
        }));
        binder.attachInterface(proxy, type.getName());
        return proxy;
    }
}
