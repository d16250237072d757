/*
 * Each run pairs an album activity with the tag line its info dialog must show. Setup records the
 * actions of the manager requests the activity started. The tests then check the listed album,
 * that a second start loads the saved playlist file, and the dialog or toast shown after a tap.
 * That result is polled for because it comes back to the UI thread later.
 */
package com.renrilin.covermusicalbumoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each of the six activities, started as the launcher starts it, with its playlist manager run as Android runs it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AlbumActivitiesTest {
    /**
     * {0} names each run after its activity class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> activities() {
        // Each row holds an activity class and a line its info dialog must show for track 1, given
        // the tags set in showsEachTappedTracksTags.
        return Arrays.asList(new Object[][] {
                {Audio471013.class, "Genre: Folk"}, {Audio472452.class, "Genre: Folk"},
                {Audio472455.class, "Year: 2020"}, {Audio472457.class, "Genre: Folk"},
                {Audio472459.class, "Year: 2020"}, {Audio472461.class, "Description: Piano cover"}});
    }

    private final Class<? extends AlbumActivity> type;
    private final String tagLine;
    private final Application app = RuntimeEnvironment.getApplication();
    private String[] files;
    private AlbumActivity activity;

    public AlbumActivitiesTest(Class<? extends AlbumActivity> type, String tagLine) {
        this.type = type;
        this.tagLine = tagLine;
    }

    @Before
    public void firstStart() {
        PlaylistManagersTest.newBroadcastManager();
        files = app.getResources().getStringArray(R.array.album_files);
        // setup takes the activity through create, start and resume until it is visible.
        activity = Robolectric.buildActivity(type).setup().get();
        // A first start makes a LOAD request and then an EXPAND request.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), runStartedManagers());
    }

    /** Plays Android's part: runs each intent the activity started through its manager. */
    private List<String> runStartedManagers() {
        List<String> actions = new ArrayList<>();
        // Idled first, so that work posted to the main thread, service starts included, has run.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService removes what it returns, so the loop also handles starts made
        // while a manager runs, and it ends when none is left.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Keeps the part after the last dot, e.g. an action ending in .action.LOAD is recorded
            // as LOAD.
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            Class<? extends IntentService> manager;
            try {
                // A component class that is not an IntentService fails asSubclass with
                // ClassCastException.
                manager = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // create and startCommand(0, 1) deliver the intent as a real start would, and the
            // result goes to runWorker.
            PlaylistManagersTest.runWorker(Robolectric.buildService(manager, intent).create().startCommand(0, 1));
        }
        return actions;
    }

    private void assertListsTheAlbum(AlbumActivity activity) {
        String[] titles = app.getResources().getStringArray(R.array.album_titles);
        assertEquals(titles.length, activity.getListAdapter().getCount());
        // Item 1's toString must equal the second album title.
        assertEquals(titles[1], activity.getListAdapter().getItem(1).toString());
    }

    /** Taps a track and waits for the UI thread to hear back from the tag reader. */
    private Dialog tap(int position) throws InterruptedException {
        // Clicks with a null view, with the position doubling as the id.
        activity.getListView().performItemClick(null, position, position);
        Dialog gettingInfo = ShadowDialog.getLatestDialog();
        assertTrue(gettingInfo instanceof ProgressDialog && gettingInfo.isShowing());
        // Up to 500 waits of 10 ms, about five seconds, until a newer dialog replaces the progress
        // dialog or a toast appears; each pass idles the looper so that posted results run.
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() == gettingInfo
                && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // No managed dialog with id 3 may exist after the wait.
        assertNull(shadowOf(activity).getDialogById(3));
        return ShadowDialog.getLatestDialog();
    }

    private String trackInfo(Dialog dialog) {
        assertTrue(dialog.isShowing());
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    @Test
    public void firstStartExpandsAndSavesTheAlbumWhichTheNextStartLoads() {
        assertListsTheAlbum(activity);
        assertTrue(app.getFileStreamPath(activity.getPlaylistFileName()).exists());
        // With the current playlist set to null, the second start issues only LOAD and must still
        // list the whole album.
        activity.setCurrentPlaylist(null);

        AlbumActivity second = Robolectric.buildActivity(type).setup().get();

        assertEquals(Arrays.asList("LOAD"), runStartedManagers());
        assertListsTheAlbum(second);
    }

    @Test
    public void showsEachTappedTracksTags() throws Exception {
        // Tags are given for files[1] only; files[0] gets none.
        ShadowMediaMetadataRetriever.addMetadata(files[1], MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(files[1], MediaMetadataRetriever.METADATA_KEY_ALBUM, "Covers");
        ShadowMediaMetadataRetriever.addMetadata(files[1], MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");
        ShadowMediaMetadataRetriever.addMetadata(files[1], MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

        Dialog dialog = tap(1);
        String info = trackInfo(dialog);

        // River Song is track 1's title, shown ahead of the artist and album tags.
        assertTrue(info, info.contains("Title: River Song\nArtist: Ann\nAlbum: Covers\n"));
        assertTrue(info, info.contains(tagLine + "\n"));
        assertTrue(info, info.contains("Path: " + files[1] + "\n"));

        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idled so that the dismissal runs before the next tap.
        shadowOf(Looper.getMainLooper()).idle();
        info = trackInfo(tap(0));

        assertTrue(info, info.startsWith("Title: Morning Light\n"));
        assertTrue(info, info.contains("Path: " + files[0] + "\n"));
    }

    @Test
    public void showsTitleAndPathOfATrackNotInThePlaylist() throws Exception {
        // An empty Playlist has no items, so the tapped path resolves to no item.
        activity.setCurrentPlaylist(new Playlist());

        String info = trackInfo(tap(0));

        // With no item and no tags, Artist and Album print empty.
        assertTrue(info, info.startsWith("Title: Morning Light\nArtist: \nAlbum: \n"));
        assertTrue(info, info.endsWith("Path: " + files[0] + "\n"));
    }

    @Test
    public void toastsWhenTheFileCannotBeRead() throws Exception {
        // Makes the retriever throw for files[2], so reading its tags fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(files[2]), new IllegalArgumentException());

        // The wait ends once the toast appears; the returned dialog goes unused.
        tap(2);

        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
