/*
 * Drives the PlaylistManager service through explicit intents and checks the local broadcasts it
 * sends, plus the static current playlist and status it keeps between runs. Each call to run()
 * starts the service, lets Start.runServices create it, hand it the intent and drain loopers and
 * AsyncTasks, then returns the latest recorded broadcast. The cancel test instead drives one
 * service instance by hand so that a cancel and later work reach the same object. Tests share the
 * files they save, so each uses its own file name.
 */
package com.galronor.alwiansyah_offline;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String PREFIX = PlaylistManager.getActionPrefix();
    /**
     * Extra keys are written out in full here rather than built from the action prefix.
     */
    private static final String EXTRA = "com.example.offlineplayer.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        // Clearing the singleton makes getInstance build a fresh manager for this test's
        // application, so receivers from earlier tests are not kept.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Every test reads its broadcasts from this list, in the order they were sent.
        broadcasts = Start.listen();
        // Seeds a one-track playlist with id "mix" and name "Mix", which SAVE writes and EXPAND
        // keeps its id from.
        PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistExpander("mix", "Mix").addTracks(new String[]{"a.mp3"},
                        new String[]{"A"}, new String[]{"First"}, new String[]{"audio"}).build());
    }

    @Test
    public void savedPlaylistLoadsBackFresh() throws Exception {
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED",
                run(request("SAVE").putExtra(EXTRA + "FILENAME", "mix.list")).getAction());
        // Cleared so the playlist checked below can only have come from the file.
        PlaylistManager.setCurrentPlaylist(null);

        Intent loaded = run(PlaylistManager.createLoadIntent(app, "mix.list"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("mix", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.getStatus(app));
        assertEquals("Mix", PlaylistManager.getCurrentPlaylist().name);
        // Loading also hands the playlist to AudioService, which keeps the last one it was given.
        assertEquals("A", AudioService.playlist.tracks.get(0).title);
    }

    @Test
    public void missingOrStaleFileIsNotLoaded() throws Exception {
        // A file that was never saved gives NOT_FOUND.
        Intent missing = run(PlaylistManager.createLoadIntent(app, "none.list"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        run(request("SAVE").putExtra(EXTRA + "FILENAME", "old.list"));
        // Sleeping 20 ms and then allowing only 10 ms makes the file saved just before older than
        // MAX_AGE_MILLISECS, so it reports STALE.
        Thread.sleep(20);
        Intent stale = run(request("LOAD").putExtra(EXTRA + "FILENAME", "old.list")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandBuildsPlaylistFromResourceArraysAndSavesIt() throws Exception {
        // EXPAND builds tracks from four parallel resource arrays and, with SAVE_AFTER_EXPANDING,
        // writes them to FILENAME.
        run(request("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", "expanded.list")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // The expanded broadcast comes before the saved one, and both are first in the list
        // because setUp starts a new one.
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        assertEquals("mix", expanded.playlistId);
        assertEquals(2, expanded.tracks.size());
        assertEquals("track_02.mp3", expanded.tracks.get(1).file);

        PlaylistManager.setCurrentPlaylist(null);
        // Reloading from the file shows the titles from the resource array were saved too.
        run(PlaylistManager.createLoadIntent(app, "expanded.list"));
        assertEquals("Track 2", PlaylistManager.getCurrentPlaylist().tracks.get(1).title);
    }

    @Test
    public void saveWithoutFileNameIsAnError() throws Exception {
        // An empty file name is treated as missing and ends in ERROR with ERROR_SAVING.
        Intent error = run(request("SAVE").putExtra(EXTRA + "FILENAME", ""));
        assertEquals(PREFIX + "broadcast.ERROR", error.getAction());
        assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsLoadAndExpansionAndStatusOutlivesService() throws Exception {
        // A saved file exists, so the load below would succeed if it were not cancelled.
        run(request("SAVE").putExtra(EXTRA + "FILENAME", "cancel.list"));
        // Cleared so the indexes checked below count only what follows the cancel.
        broadcasts.clear();
        ServiceController<PlaylistManager> controller =
                Robolectric.buildService(PlaylistManager.class).create();
        // The cancel goes through onStartCommand, while the load and expand requests go straight
        // to onHandleIntent on this thread, so both meet the cancel.
        controller.get().onStartCommand(request("CANCEL"), 0, 1);
        controller.get().onHandleIntent(
                PlaylistManager.createLoadIntent(app, "cancel.list"));
        controller.get().onHandleIntent(request("EXPAND"));
        controller.destroy();
        // Local broadcasts are delivered on the main looper, so they are only recorded after it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PREFIX + "broadcast.ERROR", broadcasts.get(0).getAction());
        assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
        // Exactly two broadcasts: neither cancelled request sends anything beyond its error.
        assertEquals(2, broadcasts.size());
        // Status and the loading flag are read through the application after destroy, showing they
        // outlive the service instance.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING,
                PlaylistManager.getStatus(app));
        assertFalse(PlaylistManager.isLoadingOrExpanding(app));
    }

    private Intent request(String action) {
        // An explicit intent aimed at PlaylistManager, with no data URI and the action PREFIX +
        // "action." + name.
        return new Intent(PREFIX + "action." + action, null, app,
                PlaylistManager.class);
    }

    private Intent run(Intent request) throws Exception {
        app.startService(request);
        Start.runServices();
        // If the request sent no broadcast at all this throws IndexOutOfBoundsException rather
        // than returning null.
        return broadcasts.get(broadcasts.size() - 1);
    }
}
