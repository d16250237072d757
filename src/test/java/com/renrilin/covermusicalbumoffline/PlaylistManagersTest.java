/*
 * Runs each of six playlist IntentServices through the same scenarios under a parameterized
 * Robolectric runner: saving and loading a playlist, reporting why a load failed, expanding with
 * album resources, cancelling, and static status helpers. Manager bundles what differs between the
 * services, since each class names its prefix, preferences and static accessors differently.
 * Before each test, the broadcast manager, the manager's current playlist and
 * AudioService.playlist are reset, and a receiver records the manager's broadcasts. start()
 * delivers intents one by one, and runWorker() drives the service's worker looper and then the
 * main looper, so every handler has run and its broadcasts are recorded before the assertions.
 */
package com.renrilin.covermusicalbumoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** Each of the six playlist managers, started by intent as Android starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Prefix of every extra the managers read or send.
     */
    static final String EXTRA = "com.renrilin.covermusicalbumoffline.PlaylistManager.extra.";

    /** What differs between the managers: their class, prefix, preferences and static helpers' names. */
    static final class Manager {
        final Class<? extends IntentService> type;
        final String prefix;
        /**
         * Name of the SharedPreferences file where the manager stores its STATUS.
         */
        final String prefs;
        final BiFunction<Context, String, Intent> loadIntent;
        final Consumer<Playlist> setCurrent;
        final Supplier<Playlist> current;
        /**
         * In order: expanding, loading or expanding, saving or expanding, as
         * staticHelpersFollowTheStoredStatus checks them.
         */
        final List<Predicate<ContextWrapper>> helpers;

        @SafeVarargs
        Manager(Class<? extends IntentService> type, String prefix, String prefs,
                BiFunction<Context, String, Intent> loadIntent, Consumer<Playlist> setCurrent,
                Supplier<Playlist> current, Predicate<ContextWrapper>... helpers) {
            this.type = type;
            this.prefix = prefix;
            this.prefs = prefs;
            this.loadIntent = loadIntent;
            this.setCurrent = setCurrent;
            this.current = current;
            this.helpers = Arrays.asList(helpers);
        }
    }

    /**
     * The first element of each row, the number string, names the run; the second is the Manager.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(
                new Object[] {"471013", new Manager(Audio471013_PlaylistManager.class,
                        Audio471013_PlaylistManager.getPrefix(), Audio471013_PlaylistManager.PREFS_ID,
                        Audio471013_PlaylistManager::createLoadIntent, Audio471013_PlaylistManager::setCurrentPlaylist,
                        Audio471013_PlaylistManager::getCurrentPlaylist, Audio471013_PlaylistManager::isExpanding,
                        Audio471013_PlaylistManager::isLoadingOrExpanding, Audio471013_PlaylistManager::isSavingOrExpanding)},
                new Object[] {"472452", new Manager(Audio472452_PlaylistManager.class,
                        Audio472452_PlaylistManager.getActionPrefix(), "com.renrilin.covermusicalbumoffline.Audio472452.PlaylistManager",
                        Audio472452_PlaylistManager::createLoadIntent, Audio472452_PlaylistManager::setCurrentPlaylist,
                        Audio472452_PlaylistManager::getCurrentPlaylist, Audio472452_PlaylistManager::isExpanding,
                        Audio472452_PlaylistManager::isLoadingOrExpanding, Audio472452_PlaylistManager::isSavingOrExpanding)},
                new Object[] {"472455", new Manager(Audio472455_PlaylistManager.class,
                        Audio472455_PlaylistManager.getPrefix(), "com.renrilin.covermusicalbumoffline.Audio472455.PlaylistManager",
                        Audio472455_PlaylistManager::createLoadIntent, Audio472455_PlaylistManager::setLastPlaylist,
                        Audio472455_PlaylistManager::getLastPlaylist, Audio472455_PlaylistManager::isExpanding,
                        Audio472455_PlaylistManager::isLoadingOrExpanding, Audio472455_PlaylistManager::isSavingOrExpanding)},
                new Object[] {"472457", new Manager(Audio472457_PlaylistManager.class,
                        Audio472457_PlaylistManager.getActionPrefix(), "com.renrilin.covermusicalbumoffline.Audio472457.PlaylistManager",
                        Audio472457_PlaylistManager::createLoadIntent, Audio472457_PlaylistManager::setLastPlaylist,
                        Audio472457_PlaylistManager::getLastPlaylist, Audio472457_PlaylistManager::isExpanding,
                        Audio472457_PlaylistManager::isLoadingOrExpanding, Audio472457_PlaylistManager::isSavingOrExpanding)},
                new Object[] {"472459", new Manager(Audio472459_PlaylistManager.class,
                        Audio472459_PlaylistManager.getPrefix(), Audio472459_PlaylistManager.getPrefix(),
                        Audio472459_PlaylistManager::newLoadIntent, Audio472459_PlaylistManager::setLoadedPlaylist,
                        Audio472459_PlaylistManager::getLoadedPlaylist, Audio472459_PlaylistManager::isExpanding,
                        Audio472459_PlaylistManager::isBusyLoading, Audio472459_PlaylistManager::isBusySaving)},
                new Object[] {"472461", new Manager(Audio472461_PlaylistManager.class,
                        Audio472461_PlaylistManager.getActionPrefix(), "com.renrilin.covermusicalbumoffline.Audio472461.PlaylistManager",
                        Audio472461_PlaylistManager::createLoadIntent, Audio472461_PlaylistManager::setSharedPlaylist,
                        Audio472461_PlaylistManager::getSharedPlaylist, Audio472461_PlaylistManager::isExpanding,
                        Audio472461_PlaylistManager::isLoadingOrExpanding, Audio472461_PlaylistManager::isSavingOrExpanding)});
    }

    private final Manager manager;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    /**
     * The name argument only labels the run.
     */
    public PlaylistManagersTest(String name, Manager manager) {
        this.manager = manager;
    }

    /** LocalBroadcastManager keeps one instance for the process: each test starts with a new one. */
    static void newBroadcastManager() {
        // Clearing the singleton field makes the next getInstance build a new instance, with no
        // receivers left from an earlier run.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @Before
    public void listen() {
        newBroadcastManager();
        // The current playlist and AudioService.playlist are static, so values left by a previous
        // test are cleared.
        manager.setCurrent.accept(null);
        AudioService.playlist = null;
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(manager.prefix + "broadcast." + b);
        }
        // The default category is added so that broadcasts carrying it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * One playlist with every field set and a single item, so a round trip can be compared field
     * by field.
     */
    static Playlist playlist() {
        Playlist playlist = new Playlist();
        playlist.id = "covers";
        playlist.name = "Covers";
        playlist.description = "Songs";
        playlist.author = "Ann";
        playlist.genre = "Folk";
        playlist.created = 42;
        playlist.flags = 3;
        playlist.items.add(new PlaylistItem("/music/a.mp3", "A", "first", "audio/mpeg"));
        return playlist;
    }

    private Intent intent(String action) {
        // Explicit intent to the manager class with no data, under the manager's own action
        // prefix.
        return new Intent(manager.prefix + "action." + action, null, app, manager.type);
    }

    private Intent expandIntent(int titles) {
        // Expanding takes four resource arrays; only the titles array varies between tests.
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.album_files)
                .putExtra(EXTRA + "TITLES_RES_ID", titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.album_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.album_track_types);
    }

    /** Starts the manager with each intent in turn, as Android does, and waits for its worker. */
    private ServiceController<? extends IntentService> start(Intent... intents) {
        // Built with the first intent and created but not started; the loop then gives every
        // intent its own start id, counting from 1.
        ServiceController<? extends IntentService> controller =
                Robolectric.buildService(manager.type, intents[0]).create();
        for (int i = 0; i < intents.length; i++) {
            runWorker(controller.withIntent(intents[i]).startCommand(0, i + 1));
        }
        return controller;
    }

    /** Waits for the manager's worker to handle what it was given, then delivers its broadcasts. */
    static void runWorker(ServiceController<? extends IntentService> controller) {
        // IntentService queues each start on the looper held in its private mServiceLooper field.
        // Idling that looper runs onHandleIntent on the test thread, and idling the main looper
        // afterwards delivers the broadcasts it sent.
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent last(String broadcast) {
        // Fails if the most recent broadcast is not the expected one; with nothing recorded, get
        // throws instead.
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(manager.prefix + "broadcast." + broadcast, last.getAction());
        return last;
    }

    private String status() {
        // Null when the manager has never written a status.
        return app.getSharedPreferences(manager.prefs, Context.MODE_PRIVATE).getString("STATUS", null);
    }

    @Test
    public void savesAndLoadsThePlaylist() {
        Playlist saved = playlist();
        manager.setCurrent.accept(saved);
        // The manager saves whatever playlist is current, so it is set first and cleared before
        // loading, showing that the data comes back from the file.
        start(intent("SAVE").putExtra(EXTRA + "FILENAME", "covers.json"));
        assertEquals("covers.json", last("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        manager.setCurrent.accept(null);

        // Each manager's own load-intent helper builds this request.
        start(manager.loadIntent.apply(app, "covers.json"));

        Intent loaded = last("PLAYLIST_LOADED");
        assertEquals("covers.json", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("covers", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = manager.current.get();
        assertEquals(Arrays.asList("covers", "Covers", "Songs", "Ann", "Folk", 42L, 3),
                Arrays.asList(playlist.id, playlist.name, playlist.description, playlist.author,
                        playlist.genre, playlist.created, playlist.flags));
        PlaylistItem item = playlist.items.get(0);
        assertEquals(Arrays.asList("/music/a.mp3", "A", "first", "audio/mpeg"),
                Arrays.asList(item.file, item.title, item.description, item.trackType));
        // A successful load leaves FRESH in preferences and publishes the same instance to
        // AudioService.
        assertEquals("FRESH", status());
        assertSame(playlist, AudioService.playlist);
    }

    @Test
    public void reportsWhyNothingWasLoaded() throws Exception {
        // A file whose first line is 1000 is refused with STALE.
        try (FileOutputStream out = app.openFileOutput("old.json", Context.MODE_PRIVATE)) {
            out.write("1000\n{\"items\":[]}".getBytes(StandardCharsets.UTF_8));
        }
        // Built by hand with the LOAD action rather than through the manager's helper.
        start(intent("LOAD").putExtra(EXTRA + "FILENAME", "old.json"));
        assertEquals("STALE", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // An absent file gives NOT_FOUND.
        start(manager.loadIntent.apply(app, "missing.json"));
        assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        try (FileOutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            // A first line like "not a time" gives ERROR_LOADING, still sent as
            // PLAYLIST_NOT_LOADED.
            out.write("not a time\n".getBytes(StandardCharsets.UTF_8));
        }
        start(manager.loadIntent.apply(app, "bad.json"));
        assertEquals("ERROR_LOADING", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // An empty file name instead ends in the ERROR broadcast, and nothing becomes current.
        start(manager.loadIntent.apply(app, ""));
        assertEquals("ERROR_LOADING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertNull(manager.current.get());
        assertNull(AudioService.playlist);
    }

    @Test
    public void expandsWithTheAlbumAndSaves() {
        manager.setCurrent.accept(playlist());

        // SAVE_AFTER_EXPANDING together with a file name makes one request both expand and save.
        start(expandIntent(R.array.album_titles).putExtra(EXTRA + "FILENAME", "album.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        // PLAYLIST_EXPANDED comes first and PLAYLIST_SAVED last, and the expanded playlist keeps
        // its id and name.
        assertEquals(manager.prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals("covers", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = manager.current.get();
        assertEquals("Covers", expanded.name);
        String[] titles = app.getResources().getStringArray(R.array.album_titles);
        // The expanded playlist holds one item per album title.
        assertEquals(titles.length, expanded.items.size());
        assertEquals(titles[1], expanded.items.get(1).title);
        assertSame(expanded, AudioService.playlist);
        assertEquals("album.json", last("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        // After the save, STATUS reads SAVED and the file exists in app storage.
        assertEquals("SAVED", status());
        assertTrue(app.getFileStreamPath("album.json").exists());
    }

    @Test
    public void failsToExpandWithoutAPlaylistOrWithUnevenArrays() {
        // With no current playlist, the expand fails with ERROR_EXPANDING.
        start(expandIntent(R.array.album_titles));
        assertEquals("ERROR_EXPANDING", last("ERROR").getStringExtra(EXTRA + "STATUS"));

        manager.setCurrent.accept(playlist());
        // Titles taken from a platform array instead of the album's also fail, and the playlist
        // keeps its one item.
        start(expandIntent(android.R.array.phoneTypes));
        assertEquals("ERROR_EXPANDING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals("covers", manager.current.get().id);
        assertEquals(1, manager.current.get().items.size());
    }

    @Test
    public void aCancelStopsTheNextExpand() {
        manager.setCurrent.accept(playlist());

        // CANCEL is handled before EXPAND on the same service; the first broadcast carries
        // CANCELLED_EXPANDING and the playlist keeps its one item.
        start(intent("CANCEL"), expandIntent(R.array.album_titles));

        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(1, manager.current.get().items.size());
    }

    @Test
    public void staticHelpersFollowTheStoredStatus() {
        for (PlaylistStatus status : new PlaylistStatus[] {PlaylistStatus.EXPANDING, PlaylistStatus.LOADING,
                PlaylistStatus.SAVING, PlaylistStatus.FRESH}) {
            // commit writes synchronously, so the helpers read the new status at once.
            app.getSharedPreferences(manager.prefs, Context.MODE_PRIVATE).edit()
                    .putString("STATUS", status.name()).commit();
            // EXPANDING makes all three helpers true, LOADING only the second, SAVING only the
            // third, and FRESH none.
            boolean expanding = status == PlaylistStatus.EXPANDING;
            assertEquals(expanding, manager.helpers.get(0).test(app));
            assertEquals(expanding || status == PlaylistStatus.LOADING, manager.helpers.get(1).test(app));
            assertEquals(expanding || status == PlaylistStatus.SAVING, manager.helpers.get(2).test(app));
        }
    }
}
