/*
 * Robolectric tests of the videos page, the video player and the marked-videos screens. setUp
 * points the app at a new temporary folder and writes seven video rows to it. The tests then check
 * that the list loads from those rows, and that it is cached in vdir.xml and read back when the
 * rows are gone. They also cover marked videos persisting in fav_video.xml across a restart, how
 * suggestions are chosen, and the share and unmark controls. Some tests skip the folder and fill
 * the cache directly through knownVideos.
 */
package com.garneza.soundclub;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garneza.soundclub.content.VideoEntry;
import com.google.android.youtube.player.YouTubePlayerFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    private final ContentCache cache = ContentCache.getInstance();
    /**
     * The folder the app reads rows from after newCloud sets it; a test can delete a file in it to
     * force use of the local copy.
     */
    private File cloud;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetCaches();
        cloud = TestSupport.newCloud();
        // JSON is written with ' for ", which write turns into real quotes.
        StringBuilder rows = new StringBuilder("[");
        for (int i = 1; i <= 7; i++) {
            // Row i gets objectId oi, title Video i, a watch URL ending in vidi and duration i:00;
            // for example, i = 2 gives o2, Video 2, vid2, 2:00. A comma goes before every row but
            // the first.
            rows.append(i > 1 ? "," : "").append("{'objectId':'o").append(i).append("','title':'Video ").append(i)
                    .append("','url':'https://www.youtube.com/watch?v=vid").append(i).append("','duration':'").append(i).append(":00'}");
        }
        TestSupport.write(new File(cloud, "Videos.json"), rows.append("]").toString());
    }

    /**
     * Page 3 of the main pager is the videos page.
     */
    private static ListView list(RelaxSoundsActivity main) {
        return (ListView) TestSupport.page(main, 3).findViewById(R.id.list);
    }

    private static boolean shown(View parent, int id) {
        return parent.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Opens the player with the two extras it reads: the video id and whether it was opened from
     * the favourites page.
     */
    private static VideoPlayActivity play(String videoId, boolean fromFavourites) {
        Intent intent = new Intent(TestSupport.app(), VideoPlayActivity.class);
        intent.putExtra("videoId", videoId);
        intent.putExtra("isLoadFromFavPage", fromFavourites);
        return TestSupport.open(VideoPlayActivity.class, intent);
    }

    private static ListView suggestions(VideoPlayActivity player) {
        return (ListView) player.findViewById(R.id.list);
    }

    @Test
    public void videosPageListsTheCloudRowsAndARowOpensTheVideo() {
        RelaxSoundsActivity main = TestSupport.launch();
        ListView list = list(main);
        assertEquals(7, list.getAdapter().getCount());
        // Waits until the list has been written to vdir.xml in the app's files dir before going
        // on.
        final File vdir = new File(main.getFilesDir(), "vdir.xml");
        TestSupport.idleUntil(() -> vdir.length() > 0);

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The extra carries the id taken from the URL (vid1), not the row's objectId (o1).
        assertEquals("vid1", intent.getStringExtra("videoId"));
        VideoPlayActivity player = TestSupport.open(VideoPlayActivity.class, intent);
        assertEquals("Video 1", ((TextView) player.findViewById(R.id.title)).getText().toString());
        YouTubePlayerFragment fragment = (YouTubePlayerFragment) player.getFragmentManager().findFragmentById(R.id.youtube_fragment);
        assertEquals("vid1", fragment.getCuedVideoId());
        // With seven videos known, at least four are suggested.
        assertTrue(suggestions(player).getAdapter().getCount() >= 4);
    }

    @Test
    public void markedVideoIsOnTheLocalPageAfterARestartAndCanBeUnmarked() {
        RelaxSoundsActivity main = TestSupport.launch();
        VideoPlayActivity player = play("vid2", false);
        // Marking shows a toast and makes the marked-video card appear on local page 0.
        player.findViewById(R.id.addinlist).performClick();
        assertEquals("Mark video!", ShadowToast.getTextOfLatestToast());
        TestSupport.idle(100);
        assertTrue(shown(TestSupport.page(main, 0), R.id.local_card_markvideo));
        final File favourites = new File(main.getFilesDir(), "fav_video.xml");
        TestSupport.idleUntil(() -> favourites.length() > 0);

        // Emptying the caches and relaunching means the card can only be filled from
        // fav_video.xml.
        TestSupport.resetCaches();
        RelaxSoundsActivity again = TestSupport.launch();
        View card = TestSupport.page(again, 0).findViewById(R.id.local_card_markvideo);
        assertEquals(View.VISIBLE, card.getVisibility());
        ListView marked = (ListView) card.findViewById(R.id.list);
        assertEquals("vid2", ((VideoEntry) marked.getAdapter().getItem(0)).id);

        marked.performItemClick(marked.getChildAt(0), 0, 0);
        Intent intent = shadowOf(again).getNextStartedActivity();
        // A row opened from the marked card sets the favourites flag, so the same button now
        // unmarks the video and hides the card.
        assertTrue(intent.getBooleanExtra("isLoadFromFavPage", false));
        VideoPlayActivity unmark = TestSupport.open(VideoPlayActivity.class, intent);
        unmark.findViewById(R.id.addinlist).performClick();
        TestSupport.idle(100);
        assertTrue(cache.getFavoriteVideos().isEmpty());
        assertEquals(View.GONE, card.getVisibility());
    }

    @Test
    public void offlineShowsTheOfflineViewAndTheListLoadsWhenTheNetworkReturns() {
        TestSupport.setOnline(false);
        RelaxSoundsActivity main = TestSupport.launch();
        // Offline, the videos page shows its error view and an empty list.
        assertTrue(shown(TestSupport.page(main, 3), R.id.internet_error));
        assertEquals(0, list(main).getAdapter().getCount());

        // The connectivity broadcast sent by setOnline makes the page hide the error and load all
        // seven rows.
        TestSupport.setOnline(true);
        TestSupport.idle(100);
        assertFalse(shown(TestSupport.page(main, 3), R.id.internet_error));
        assertEquals(7, list(main).getAdapter().getCount());
    }

    @Test
    public void cachedListIsReadWhenItExistsAndPullToRefreshReloadsIt() {
        final File vdir = new File(TestSupport.launch().getFilesDir(), "vdir.xml");
        TestSupport.idleUntil(() -> vdir.length() > 0);
        // With the rows deleted, the relaunched list can only come from vdir.xml.
        new File(cloud, "Videos.json").delete();

        TestSupport.resetCaches();
        RelaxSoundsActivity main = TestSupport.launch();
        assertEquals(7, list(main).getAdapter().getCount());

        SwipeRefreshLayout pull = (SwipeRefreshLayout) TestSupport.page(main, 3).findViewById(R.id.layout_swipe_refresh);
        // SwipeRefreshLayout has no getter for its listener, so it is read by reflection and
        // called as the gesture would.
        SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(pull, "mListener");
        // Emptying the video cache first means seven entries afterwards show the refresh refilled
        // it. The spinner must also be turned off.
        cache.getVideos().clear();
        pull.setRefreshing(true);
        refresh.onRefresh();
        TestSupport.idle(100);
        assertFalse(pull.isRefreshing());
        assertEquals(7, cache.getVideos().size());

        // offline, the gesture is given up at once
        TestSupport.setOnline(false);
        pull.setRefreshing(true);
        refresh.onRefresh();
        assertFalse(pull.isRefreshing());
    }

    /**
     * Puts count entries straight into the cache's list and id map, with ids vid1 to vidcount,
     * bypassing the folder.
     */
    private void knownVideos(int count) {
        for (int i = 1; i <= count; i++) {
            VideoEntry entry = new VideoEntry();
            entry.id = "vid" + i;
            entry.title = "Video " + i;
            cache.getVideos().add(entry);
            cache.getVideoById().put(entry.id, entry);
        }
    }

    @Test
    public void suggestionsNeedSixVideosSkipTheOpenOneAndReplaceTheScreen() {
        knownVideos(5);
        // With five known videos, no suggestions are shown.
        assertEquals(0, suggestions(play("vid1", false)).getAdapter().getCount());

        TestSupport.resetCaches();
        knownVideos(7);
        // Opened twenty times because the test allows the count to vary between four and five. It
        // also checks each time that the open video is never among the suggestions.
        for (int i = 0; i < 20; i++) {
            ListView suggested = suggestions(play("vid3", false));
            int count = suggested.getAdapter().getCount();
            assertTrue(count == 4 || count == 5);
            for (int j = 0; j < count; j++) {
                assertNotEquals("vid3", ((VideoEntry) suggested.getAdapter().getItem(j)).id);
            }
        }

        VideoPlayActivity player = play("vid3", false);
        ListView suggested = suggestions(player);
        String first = ((VideoEntry) suggested.getAdapter().getItem(0)).id;
        // Choosing a suggestion starts the player for it and finishes the current screen.
        suggested.performItemClick(suggested.getChildAt(0), 0, 0);
        assertEquals(first, shadowOf(player).getNextStartedActivity().getStringExtra("videoId"));
        assertTrue(player.isFinishing());
    }

    @Test
    public void shareSendsTheAppsStoreLink() {
        knownVideos(1);
        VideoPlayActivity player = play("vid1", false);
        player.findViewById(R.id.share).performClick();
        Intent share = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // Sharing sends the app's store link as plain text, not the video.
        assertEquals("https://play.google.com/store/apps/details?id=com.garneza.soundclub",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void markedVideosScreenListsSixAndOpensThemInUnmarkMode() {
        knownVideos(7);
        for (VideoEntry entry : cache.getVideos()) {
            ContentCache.addFavoriteVideo(TestSupport.app(), entry);
        }
        MoreMarkVideosActivity screen = TestSupport.open(MoreMarkVideosActivity.class,
                new Intent(TestSupport.app(), MoreMarkVideosActivity.class));
        ListView list = (ListView) screen.findViewById(R.id.list);
        // Seven videos are marked but the screen lists six.
        assertEquals(6, list.getAdapter().getCount());

        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals("vid2", intent.getStringExtra("videoId"));
        VideoPlayActivity player = TestSupport.open(VideoPlayActivity.class, intent);
        ImageView button = (ImageView) player.findViewById(R.id.addinlist);
        // Opened from this screen, the player shows the delete icon, meaning the button unmarks.
        assertEquals(R.drawable.ic_delete_sweep, shadowOf(button.getDrawable()).getCreatedFromResId());
    }
}
