package com.lanbetia.musicplayer;

import static org.junit.Assert.assertNotNull;

import com.lanbetia.musicplayer.service.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void serviceStarts() {
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        assertNotNull(service.getSessionToken());
    }
}
