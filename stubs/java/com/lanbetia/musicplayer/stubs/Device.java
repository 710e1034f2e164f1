// Stands in for what Android does to run the app, under Robolectric: it fills the media store
// and the media session service (the other stubs), launches MainActivity, binds MusicService
// when a screen connects its MediaBrowserCompat, starts the activities that the app starts, and
// answers the storage permission prompt as a user would.
package com.lanbetia.musicplayer.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.media.MediaBrowserServiceCompat;

import com.lanbetia.musicplayer.activity.MainActivity;
import com.lanbetia.musicplayer.activity.MusicActivity;
import com.lanbetia.musicplayer.java.PermissionManager;
import com.lanbetia.musicplayer.java.QueueManager;
import com.lanbetia.musicplayer.service.MusicService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Map;

public class Device {
    public final Application app = RuntimeEnvironment.getApplication();
    public final MusicService service;
    /** Intents for other apps (share chooser, settings screens): recorded, not run. */
    public final List<Intent> otherApps = new ArrayList<>();
    /** The user's answer to the storage permission prompt. */
    public boolean allowStorage = true;
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

    public Device() {
        // A new process: the app's static state and FileProvider's cache of paths start empty, as
        // the sandbox keeps them between runs.
        resetStatics(QueueManager.class, MusicActivity.class, PermissionManager.class);
        ((Map<?, ?>) staticField(FileProvider.class, "sCache")).clear();
        MediaSessionHost.install(app);
        MediaStoreProvider.install();
        service = Robolectric.buildService(MusicService.class).create().get();
        ComponentName name = new ComponentName(app, MusicService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(name,
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(name)));
    }

    /** Clears the classes' static fields and empties their static final lists. */
    private static void resetStatics(Class<?>... types) {
        try {
            for (Class<?> type : types) {
                for (Field field : type.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers())) {
                        continue;
                    }
                    field.setAccessible(true);
                    if (!Modifier.isFinal(field.getModifiers())) {
                        field.set(null, field.getType() == int.class ? (Object) 0 : null);
                    } else if (field.get(null) instanceof Collection) {
                        ((Collection<?>) field.get(null)).clear();
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object staticField(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the app from the launcher and runs it until it waits for the user. */
    public Activity launch() {
        screens.push(Robolectric.buildActivity(MainActivity.class).setup());
        settle();
        return top();
    }

    /** How many of the app's screens are open. */
    public int screens() {
        return screens.size();
    }

    public Activity top() {
        return screens.isEmpty() ? null : screens.peek().get();
    }

    /** The user presses Back on the foremost screen. */
    public void back() {
        // Back is delivered by calling onBackPressed directly, not as a key event through the
        // window as on Android, so a dialog showing over the screen never takes it.
        top().onBackPressed();
        settle();
    }

    /**
     * Lets time pass, and does Android's part each time the app waits: answers the permission
     * prompt, starts what the app started, closes what it finished.
     */
    public void settle() {
        for (boolean busy = true; busy; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            busy = startActivities() | closeFinished();
        }
    }

    /** The system's prompt: its answer goes back through the activity's own result path. */
    private void answerPermission(Intent prompt) {
        String[] names = prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        for (int i = 0; i < results.length; i++) {
            // Every requested permission gets the same answer, allowStorage, whereas a real user
            // could grant some and refuse others.
            results[i] = allowStorage ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (allowStorage) {
            shadowOf(app).grantPermissions(names);
        }
        shadowOf(top()).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    private boolean startActivities() {
        boolean started = false;
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; started = true) {
            ComponentName component = intent.getComponent();
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                answerPermission(intent);
                continue;
            }
            // An intent without a component is recorded here even if Android would resolve it by
            // action to one of the app's own activities; only explicit intents for the app's
            // package are started.
            if (component == null || !component.getPackageName().equals(app.getPackageName())) {
                otherApps.add(intent);
                continue;
            }
            try {
                Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
                if (!screens.isEmpty() && !top().isFinishing()) {
                    screens.peek().pause();
                }
                ActivityController<? extends Activity> previous = screens.peek();
                screens.push(Robolectric.buildActivity(type, intent).setup());
                if (previous != null && !previous.get().isFinishing()) {
                    previous.stop();
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return started;
    }

    private boolean closeFinished() {
        boolean closed = false;
        for (ActivityController<? extends Activity> screen : new ArrayList<>(screens)) {
            if (screen.get().isFinishing()) {
                boolean wasTop = screen == screens.peek();
                screen.pause().stop().destroy();
                screens.remove(screen);
                if (wasTop && !screens.isEmpty()) {
                    screens.peek().restart().resume();
                }
                closed = true;
            }
        }
        return closed;
    }

    /** The texts that the foremost screen shows, in layout order. */
    public List<String> screenText() {
        List<String> texts = new ArrayList<>();
        collect(top().getWindow().getDecorView(), texts, true);
        return texts;
    }

    /** The texts of a window or view's visible views, on screen or scrolled off it. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts, false);
        return texts;
    }

    private static void collect(View view, List<String> texts, boolean onScreen) {
        if (view.getVisibility() != View.VISIBLE || onScreen && !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts, onScreen);
            }
        }
    }
}
