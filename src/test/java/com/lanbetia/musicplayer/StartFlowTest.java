/*
 * Starts the app through Device with the storage permission granted or refused, and checks which
 * screen or dialog follows each answer. Device.allowStorage is the user's answer and settle is
 * when Device gives it. The last test installs a handler before launch and checks that the app's
 * crash handler wraps it.
 */
package com.lanbetia.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.lanbetia.musicplayer.activity.MusicActivity;
import com.lanbetia.musicplayer.stubs.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/**
 * The start: the storage permission, and the crash handler installed there.
 */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {
    /**
     * Each test gets a new Device and so a fresh launch with cleared app statics.
     */
    private final Device device = new Device();

    @Test
    public void grantedPermissionOpensTheMusicScreen() {
        assertTrue(device.launch() instanceof MusicActivity);
        assertEquals(1, device.screens());
    }

    /** Refused: the explanation shows, and its OK brings up the system's prompt again. */
    private AlertDialog refuseThenOk() {
        // Refused: the prompt that launch raises is answered with a denial during its settle.
        device.allowStorage = false;
        device.launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Device.texts(dialog.getWindow().getDecorView())
                .contains(device.app.getString(R.string.permission_storage)));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle rather than settle leaves the new prompt unanswered, so each caller picks the next
        // answer.
        shadowOf(Looper.getMainLooper()).idle();
        // peek leaves the request queued for Device to answer on the next settle.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(device.app).peekNextStartedActivity().getAction());
        return dialog;
    }

    @Test
    public void refusedPermissionExplainsThenOkPromptsAgainAndAllowingThereOpensTheMusicScreen() {
        refuseThenOk();
        device.allowStorage = true;
        device.settle();
        assertTrue(device.top() instanceof MusicActivity);
        // Exactly one dialog was ever shown: the grant opened the music screen without explaining
        // again.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void refusedAgainExplainsAgainAndCancelCloses() {
        AlertDialog dialog = refuseThenOk();
        // The queued prompt is refused again, so a second explanation dialog is built.
        device.settle();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(dialog, again);
        assertTrue(again.isShowing());
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        device.settle();
        // Cancel finishes the app, so no screen is left open.
        assertNull(device.top());
    }

    @Test
    public void anUncaughtExceptionIsSavedToDownloadsAndStillReachesThePreviousHandler() throws Exception {
        Throwable[] reached = new Throwable[1];
        Thread.UncaughtExceptionHandler previous = (t, e) -> reached[0] = e;
        // Set before launch, so the handler the app installs wraps this one.
        Thread.setDefaultUncaughtExceptionHandler(previous);
        device.launch();
        IllegalStateException crash = new IllegalStateException("boom");
        // The crash is delivered straight to the default handler; throwing it on a thread would
        // end the test's own thread.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        assertSame(crash, reached[0]);
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .listFiles((dir, name) -> name.startsWith("IllegalStateException_"));
        assertEquals(1, saved.length);
        assertTrue(new String(Files.readAllBytes(saved[0].toPath())).contains("boom"));
    }
}
