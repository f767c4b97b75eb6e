package com.Dravenix.AishwaNahlaBunda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** The offline cache driven through AudioCacheService's own intents against the stub media server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final String P = "com.Dravenix.AishwaNahlaBunda.";
    static final String EPISODE = "http://127.0.0.1:8089/media/episode1.mp3";

    Device device;
    AudioCacheService service;

    @Before
    public void setUp() {
        Device.startMediaServer();
        device = new Device().listen(P + "AudioCache.broadcast.DOWNLOADING", P + "AudioCache.broadcast.DOWNLOADED",
                P + "AudioCache.broadcast.SAVED", P + "AudioCache.broadcast.LOADED", P + "AudioCache.broadcast.ERROR",
                P + "AudioCache.broadcast.DELETED", P + "AudioCache.broadcast.ALREADY_IN_CACHE");
        service = device.service(AudioCacheService.class);
        service.switchCache("audio_cache.dat");
    }

    private void send(String action, String uri) {
        device.app.startService(new Intent(device.app, AudioCacheService.class).setAction(P + "AudioCache.action." + action)
                .putExtra(P + "extra.FROM_URI", uri));
    }

    private void download(String uri) {
        send("DOWNLOAD", uri);
        device.await(P + "AudioCache.broadcast.SAVED");
    }

    @Test
    public void downloadKeepsTheFileAndItsEntryInTheSavedCache() {
        download(EPISODE);

        assertNotNull(device.received(P + "AudioCache.broadcast.DOWNLOADED"));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(EPISODE).status);
        assertEquals(32199, new File(service.getFilePath(EPISODE)).length());
        assertTrue(device.app.getFileStreamPath("audio_cache.dat").exists());

        // Asked again, it is already there: no download, so no download notification stays up.
        device.runUntil(shadowOf(service)::isForegroundStopped);
        send("DOWNLOAD", EPISODE);
        device.await(P + "AudioCache.broadcast.ALREADY_IN_CACHE");
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anotherCacheFileLoadsEachTimeItIsAskedFor() throws Exception {
        download(EPISODE);
        Files.copy(device.app.getFileStreamPath("audio_cache.dat").toPath(), device.app.getFileStreamPath("other.dat").toPath());

        for (int i = 0; i < 2; i++) {
            device.broadcasts.clear();
            device.app.startService(new Intent(device.app, AudioCacheService.class).setAction(P + "AudioCache.action.LOAD_CACHE")
                    .putExtra(P + "extra.FILENAME", "other.dat"));
            assertEquals("other.dat", device.await(P + "AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        }
        assertTrue(AudioCacheService.lookupMap("other.dat").hasFile(EPISODE));
    }

    @Test
    public void restartedServiceLoadsTheDownloadBack() {
        download(EPISODE);
        device.shutDown();

        device = new Device().listen(P + "AudioCache.broadcast.LOADED");
        service = device.service(AudioCacheService.class);
        service.switchCache("audio_cache.dat");
        device.await(P + "AudioCache.broadcast.LOADED");

        assertTrue(service.hasFile(EPISODE));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(EPISODE).status);
        assertTrue(new File(service.getFilePath(EPISODE)).exists());
    }

    @Test
    public void missingUrlEndsInError() {
        String missing = "http://127.0.0.1:8089/media/missing.mp3";
        send("DOWNLOAD", missing);
        device.runUntil(() -> service.getCacheItem(missing).status == CacheItem.Status.ERROR);

        assertFalse(service.hasFile(missing));
        assertFalse(new File(service.getFilePath(missing)).exists());
    }

    @Test
    public void cancellingARunningDownloadEndsCancelled() {
        // The live stream never ends, so the download is still running when it is cancelled.
        String stream = "http://127.0.0.1:8089/stream";
        send("DOWNLOAD", stream);
        device.await(P + "AudioCache.broadcast.DOWNLOADING");

        service.cancelDownload(stream);
        device.runUntil(() -> service.getCacheItem(stream).status == CacheItem.Status.CANCELLED);
        assertFalse(service.hasFile(stream));
    }

    @Test
    public void deleteRemovesTheFileAndItsFlag() {
        download(EPISODE);
        String path = service.getFilePath(EPISODE);

        send("DELETE", EPISODE);
        device.await(P + "AudioCache.broadcast.DELETED");

        assertFalse(new File(path).exists());
        assertFalse(service.hasFile(EPISODE));
    }

    @Test
    public void mergeAndDeleteKeepsTheOldScreenCacheAndRemovesItsFile() throws Exception {
        device.await(P + "AudioCache.broadcast.ERROR"); // first start: no audio_cache.dat yet
        AudioCacheMap old = new AudioCacheMap(null);
        old.setEntryProgress(EPISODE, 4200);
        AudioCacheService.registerMap("Audio585289_cache.dat", old);
        device.app.startService(new Intent(device.app, AudioCacheSaver.class).putExtra(P + "extra.FILENAME", "Audio585289_cache.dat"));
        device.runUntil(() -> device.app.getFileStreamPath("Audio585289_cache.dat").exists());
        AudioCacheService.registerMap("Audio585289_cache.dat", null);

        service.mergeAndDelete("Audio585289_cache.dat");
        device.await(P + "AudioCache.broadcast.LOADED");
        device.runUntil(() -> !device.app.getFileStreamPath("Audio585289_cache.dat").exists());

        assertEquals(4200, service.getCacheItem(EPISODE).progress);
        assertEquals(4200, AudioCacheService.lookupMap("audio_cache.dat").getItem(EPISODE).progress);
    }
}
