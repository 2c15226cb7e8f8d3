/*
 * Robolectric tests for downloading online sounds into the local library from the discover page,
 * its hot "more" screen and a category screen. Each test launches the main activity, waits for the
 * discover page to show its content, taps a row (or the banner title) and then its download icon,
 * and waits on row visibility and on the shared ContentCache. setUp resets the caches and gets the
 * cloud folder before every test, so any JSON written there must come before TestSupport.launch.
 * Two tests serve their sounds from a local HttpServer whose replies wait on a latch, so the
 * download's state can be checked while it is still in progress.
 */
package com.garneza.soundclub;

import android.content.Intent;
import android.util.SparseArray;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garneza.soundclub.cards.LocalSoundListAdapter;
import com.garneza.soundclub.jsondata.OnLineSound;
import com.garneza.soundclub.player.MixSound;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Fetched once for each test instance; every check on downloaded, local and online sounds
     * reads through this reference, including after TestSupport.resetCaches.
     */
    private final ContentCache cache = ContentCache.getInstance();
    /**
     * Folder from TestSupport.onlineCloud that feeds the online lists; tests overwrite Sounds.json
     * and MainOp.json in it and compare downloaded file sizes against it.
     */
    private File cloud;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetCaches();
        cloud = TestSupport.onlineCloud();
    }

    /**
     * Pager index 2 is the discover page. Waiting until its content view is VISIBLE ensures the
     * online rows are bound before a test looks up a view holder.
     */
    private static SubPageDisco loadedDiscover(RelaxSoundsActivity main) {
        final SubPageDisco page = TestSupport.page(main, 2);
        TestSupport.idleUntil(() -> page.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        return page;
    }

    private static View row(View parent, int cardId, int listId) {
        return row(parent, cardId, listId, 0);
    }

    /**
     * findViewHolderForAdapterPosition returns null for a position that is not laid out, so this
     * throws a NullPointerException rather than returning a missing row; callers use only
     * positions 0 and 1.
     */
    private static View row(View parent, int cardId, int listId, int position) {
        return list(parent, cardId, listId).findViewHolderForAdapterPosition(position).itemView;
    }

    private static RecyclerView list(View parent, int cardId, int listId) {
        return (RecyclerView) parent.findViewById(cardId).findViewById(listId);
    }

    /**
     * Two sounds in each list: the category 0 list (c1, c2), and the featured (f1, f2), hot (h1,
     * h2) and recommend (r1, r2) cards; f1 is also the banner.
     */
    private void twoSoundsInEachList() throws Exception {
        // Categories 0 to 3 get two sounds each. Several sounds share a thumb and a source, for
        // example c1 and f1 both use t1.png and a1.wav.
        TestSupport.write(new File(cloud, "Sounds.json"), "["
                + "{'objectId':'c1','title':'Creek','category':0,'thumb':'t1.png','source':'a1.wav'},"
                + "{'objectId':'c2','title':'Brook','category':0,'thumb':'t2.png','source':'a2.wav'},"
                + "{'objectId':'r1','title':'Gong','category':2,'thumb':'t3.png','source':'a3.wav'},"
                + "{'objectId':'r2','title':'Chime','category':2,'thumb':'t4.png','source':'a4.wav'},"
                + "{'objectId':'f1','title':'Hum','category':1,'thumb':'t1.png','source':'a1.wav'},"
                + "{'objectId':'f2','title':'Fan','category':1,'thumb':'t2.png','source':'a2.wav'},"
                + "{'objectId':'h1','title':'Surf','category':3,'thumb':'t3.png','source':'a3.wav'},"
                + "{'objectId':'h2','title':'Tide','category':3,'thumb':'t4.png','source':'a4.wav'}]");
        // optype 1 is the banner (f1, with cfimage b1.png), 2 the featured card (f1, f2), 3 hot
        // (h1, h2) and 4 recommend (r1, r2), as the comment above states.
        TestSupport.write(new File(cloud, "MainOp.json"), "["
                + "{'objectId':'m0','soundId':'f1','optype':1,'cfimage':'b1.png'},"
                + "{'objectId':'m1','soundId':'f1','optype':2},{'objectId':'m2','soundId':'f2','optype':2},"
                + "{'objectId':'m3','soundId':'h1','optype':3},{'objectId':'m4','soundId':'h2','optype':3},"
                + "{'objectId':'m5','soundId':'r1','optype':4},{'objectId':'m6','soundId':'r2','optype':4}]");
    }

    /** Serves rain.png or rain.wav, once the gate opens, with their length or, if told, without. */
    private static HttpServer server(final CountDownLatch gate, final boolean withLength) throws Exception {
        final byte[] png = asset("rain.png");
        final byte[] wav = asset("rain.wav");
        // Port 0 lets the system choose a free port; callers read it back from
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each request its own thread. With the default single dispatch
        // thread, one request blocked on the closed gate would hold up every later request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                // A latch built with a count of 0 passes at once. An interrupt is swallowed, so
                // the reply is still sent.
                gate.await();
            } catch (InterruptedException ignored) {
            }
            // Only paths ending in .png get the image; every other path, such as /unknown-c1.wav
            // or /recycled-f1.wav, gets the wav.
            byte[] body = exchange.getRequestURI().getPath().endsWith(".png") ? png : wav;
            // A length of 0 tells HttpServer to send the body chunked with no Content-Length
            // header, so the client cannot know the total size in advance.
            exchange.sendResponseHeaders(200, withLength ? body.length : 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    private static byte[] asset(String name) throws Exception {
        try (InputStream in = TestSupport.app().getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    /**
     * Starts the first sound's cover fetch and download on the first row, then binds that row to
     * the second sound, as a RecyclerView does with a row it recycles.
     */
    private static View recycleWhileFetching(RecyclerView list, List<OnLineSound> sounds, int tapped, String base) {
        final OnLineSound first = sounds.get(0);
        final OnLineSound second = sounds.get(1);
        // Waits for the second sound's cover first, so the row is rebound later to a sound whose
        // image is already loaded.
        TestSupport.idleUntil(() -> second.image != null);
        // Clearing the image and pointing thumb and src at the server makes binding position 0
        // start a fresh cover fetch. With base ".../recycled-" and id f1 the URLs become
        // .../recycled-f1.png and .../recycled-f1.wav; both stay blocked while the gate is closed.
        first.image = null;
        first.thumb = base + first.id + ".png";
        first.src = base + first.id + ".wav";
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
        // Binding position 0 explicitly starts that fetch on this holder before the download is
        // started.
        list.getAdapter().bindViewHolder(holder, 0);
        startDownload(holder.itemView, tapped);
        // Rebinding the same holder to position 1 while both requests are still pending is the
        // recycling case under test.
        list.getAdapter().bindViewHolder(holder, 1);
        return holder.itemView;
    }

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both give false.
     */
    private static boolean shown(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void startDownload(View row, int tapped) {
        row.findViewById(tapped).performClick();
        // Fails early if tapping the row did not reveal the download icon, before the icon is
        // clicked.
        assertTrue(shown(row, R.id.download_icon));
        row.findViewById(R.id.download_icon).performClick();
    }

    @Test
    public void downloadedSoundJoinsTheLocalSoundsAndStaysLocalAfterARestart() throws Exception {
        RelaxSoundsActivity main = TestSupport.launch();
        // Row 0 of the featured grid comes from the default cloud content; later checks show it is
        // sound s3 with source a3.wav.
        final View row = row(loadedDiscover(main), R.id.ol_card_featured, R.id.grid);
        startDownload(row, R.id.cover);
        TestSupport.idleUntil(() -> shown(row, R.id.local_icon));

        // The download is stored under the app's files dir with the source's file name.
        File file = new File(main.getFilesDir(), "a3.wav");
        // Comparing sizes with the cloud copy shows the whole file was written.
        assertEquals(Files.size(new File(cloud, "a3.wav").toPath()), Files.size(file.toPath()));
        assertFalse(shown(row, R.id.download_mask_layout));
        assertEquals("Temple Bell download OK", ShadowToast.getTextOfLatestToast());
        // The local mix sound keeps the online id s3.
        MixSound local = cache.getMixSoundById().get("s3");
        assertEquals(file.getPath(), local.getSounds().get(0).getSourcePath());
        // The new local sound goes first in the mix sound list, then into category 2's list and
        // first in the local sounds card.
        assertEquals(local, cache.getMixSounds().get(0));
        assertTrue(cache.getMixSoundsByCategory().get(2).contains(local));
        RecyclerView grid = (RecyclerView) TestSupport.page(main, 0).findViewById(R.id.local_card_sounds).findViewById(R.id.list);
        assertEquals(local, ((LocalSoundListAdapter) grid.getAdapter()).getData().get(0));

        // Resetting the caches and launching again stands for a restart; only what was saved to
        // disk can bring the sound back.
        TestSupport.resetCaches();
        List<DataSource> played = new ArrayList<>();
        // The bound service records each data source it plays into played.
        TestSupport.boundService(played, new ArrayList<DataSource>());
        View again = row(loadedDiscover(TestSupport.launch()), R.id.ol_card_featured, R.id.grid);
        assertTrue(shown(again, R.id.local_icon));
        // 14 built-in sounds plus the one download gives 15.
        assertEquals(15, cache.getMixSounds().size());
        TestSupport.openPlayer("s3", false);
        // The player plays the downloaded file's path.
        assertTrue(played.contains(DataSource.toDataSource(file.getPath())));
    }

    @Test
    public void coverFlowAndWholeListDownloadsMakeTheSoundLocalToo() {
        RelaxSoundsActivity main = TestSupport.launch();
        SubPageDisco page = loadedDiscover(main);
        final View banner = page.findViewById(R.id.ol_card_coverflow).findViewById(R.id.title);
        final View bannerPage = (View) banner.getParent();
        // Tapping the banner title starts the download directly, with no download icon step.
        banner.performClick();
        TestSupport.idleUntil(() -> shown(bannerPage, R.id.local_icon));
        // The banner's sound is now first among the local sounds, under the title "Heavy Rain".
        assertEquals("Heavy Rain", cache.getMixSounds().get(0).getTitle());

        page.findViewById(R.id.ol_card_hot).findViewById(R.id.more).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        MoreSoundsActivity hot = TestSupport.open(MoreSoundsActivity.class, intent);
        // The hot list screen's RecyclerView is found under android.R.id.content of its window.
        final View row = row(hot.getWindow().getDecorView(), android.R.id.content, R.id.list);
        startDownload(row, R.id.item_layout);
        TestSupport.idleUntil(() -> shown(row, R.id.local_icon));
        // The later download, s2, now heads the list ahead of the banner's sound.
        assertEquals("s2", cache.getMixSounds().get(0).getId());

        // the banner's title of a sound already downloaded fetches nothing again
        banner.performClick();
        assertTrue(shown(bannerPage, R.id.local_icon));
        assertFalse(shown(bannerPage, R.id.progressbar));
    }

    @Test
    public void soundsOfUnknownLengthDownloadFromEveryList() throws Exception {
        twoSoundsInEachList();
        // A latch of 0 never holds a reply, and false sends every body without a length.
        HttpServer server = server(new CountDownLatch(0), false);
        try {
            RelaxSoundsActivity main = TestSupport.launch();
            SubPageDisco page = loadedDiscover(main);
            // Every online sound in every category is pointed at the server, so each download
            // below gets a chunked reply.
            SparseArray<List<OnLineSound>> online = cache.getOnlineSoundsByCategory();
            for (int i = 0; i < online.size(); i++) {
                for (OnLineSound sound : online.valueAt(i)) {
                    sound.src = "http://127.0.0.1:" + server.getAddress().getPort() + "/unknown-" + sound.id + ".wav";
                }
            }
            page.findViewById(R.id.ol_card_coverflow).findViewById(R.id.title).performClick();
            // Position 1 (f2) is used because position 0 of the featured grid is f1, which the
            // banner tap above already downloads.
            startDownload(row(page, R.id.ol_card_featured, R.id.grid, 1), R.id.cover);
            startDownload(row(page, R.id.ol_card_recommend, R.id.list), R.id.item_layout);
            page.findViewById(R.id.ol_card_hot).findViewById(R.id.more).performClick();
            View hot = TestSupport.open(MoreSoundsActivity.class, shadowOf(main).getNextStartedActivity()).getWindow().getDecorView();
            startDownload(row(hot, android.R.id.content, R.id.list), R.id.item_layout);
            Intent intent = new Intent(main, SoundsByCategoryActivity.class).putExtra("category", 0);
            View category = TestSupport.open(SoundsByCategoryActivity.class, intent).getWindow().getDecorView();
            startDownload(row(category, android.R.id.content, R.id.list), R.id.cover);

            // Five distinct sounds are downloaded (f1, f2, r1, h1, c1), so 14 built-in sounds plus
            // 5 gives 19.
            TestSupport.idleUntil(() -> cache.getMixSounds().size() == 19);
        } finally {
            // Stopped in finally so the port and pool threads are released even when an assertion
            // fails.
            server.stop(0);
        }
    }

    @Test
    public void aRecycledRowShowsNeitherTheCoverNorTheDownloadOfItsFormerSound() throws Exception {
        twoSoundsInEachList();
        // One count holds every cover and download reply until the gate is opened.
        CountDownLatch gate = new CountDownLatch(1);
        HttpServer server = server(gate, true);
        try {
            RelaxSoundsActivity main = TestSupport.launch();
            SubPageDisco page = loadedDiscover(main);
            page.findViewById(R.id.ol_card_hot).findViewById(R.id.more).performClick();
            // The hot and category screens are opened first so that all four lists exist before
            // any request is held.
            View hot = TestSupport.open(MoreSoundsActivity.class, shadowOf(main).getNextStartedActivity()).getWindow().getDecorView();
            Intent intent = new Intent(main, SoundsByCategoryActivity.class).putExtra("category", 0);
            View category = TestSupport.open(SoundsByCategoryActivity.class, intent).getWindow().getDecorView();
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/recycled-";
            SparseArray<List<OnLineSound>> mainOp = cache.getMainOpSoundsByType();
            final List<List<OnLineSound>> lists = new ArrayList<>();
            List<View> rows = new ArrayList<>();
            lists.add(mainOp.get(OnLineSound.OP_TYPE_FEATURED));
            rows.add(recycleWhileFetching(list(page, R.id.ol_card_featured, R.id.grid), lists.get(0), R.id.cover, base));
            lists.add(mainOp.get(OnLineSound.OP_TYPE_RECOMMEND));
            rows.add(recycleWhileFetching(list(page, R.id.ol_card_recommend, R.id.list), lists.get(1), R.id.item_layout, base));
            lists.add(mainOp.get(OnLineSound.OP_TYPE_HOT));
            rows.add(recycleWhileFetching(list(hot, android.R.id.content, R.id.list), lists.get(2), R.id.item_layout, base));
            lists.add(cache.getOnlineSoundsByCategory().get(0));
            rows.add(recycleWhileFetching(list(category, android.R.id.content, R.id.list), lists.get(3), R.id.cover, base));
            // Releases all four held covers and downloads at once, after every row has been
            // rebound to its second sound.
            gate.countDown();

            // each former sound gets its own cover and becomes local; the rows show their new sound
            TestSupport.idleUntil(() -> {
                for (List<OnLineSound> sounds : lists) {
                    // Done only when each list's first sound has its image and has become a local
                    // mix sound under its id.
                    if (sounds.get(0).image == null || cache.getMixSoundById().get(sounds.get(0).id) == null) {
                        return false;
                    }
                }
                return true;
            });
            for (int i = 0; i < rows.size(); i++) {
                // The second sound keeps its own image object rather than the cover fetched for
                // the first.
                assertNotSame(lists.get(i).get(0).image, lists.get(i).get(1).image);
                // The recycled row shows the second sound, which was never downloaded, so no local
                // icon appears.
                assertFalse(shown(rows.get(i), R.id.local_icon));
            }
        } finally {
            // Opening the gate again in finally frees handler threads if the test fails before the
            // release above; another countDown on a latch already at zero does nothing.
            gate.countDown();
            server.stop(0);
        }
    }

    @Test
    public void cancelledDownloadShowsItsProgressThenStopsWithoutAFailure() throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        // This server uses the default single dispatch thread, since only one request is expected.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/slow.wav", exchange -> {
            // Declares 2000 bytes and sends 1000, so the row should reach 1000 / 2000 = 50%.
            exchange.sendResponseHeaders(200, 2000);
            OutputStream body = exchange.getResponseBody();
            body.write(new byte[1000]);
            body.flush();
            try {
                // Keeps the connection open at half the body until the test releases it, so the
                // download stays at 50% until it is cancelled.
                release.await();
            } catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        server.start();
        try {
            RelaxSoundsActivity main = TestSupport.launch();
            loadedDiscover(main);
            // The first category 0 sound is the one checked later under id s1.
            OnLineSound heavyRain = cache.getOnlineSoundsByCategory().get(0).get(0);
            heavyRain.src = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.wav";
            Intent intent = new Intent(main, SoundsByCategoryActivity.class).putExtra("category", 0);
            SoundsByCategoryActivity category = TestSupport.open(SoundsByCategoryActivity.class, intent);
            final View row = row(category.getWindow().getDecorView(), android.R.id.content, R.id.list);
            startDownload(row, R.id.cover);
            final TextView progress = (TextView) row.findViewById(R.id.download_progress);
            // Cancelling only after 50% is shown proves progress was displayed before the stop.
            TestSupport.idleUntil(() -> "50%".equals(progress.getText().toString()));

            row.findViewById(R.id.download_cancel).performClick();
            // Gives a failure path half a second to post a toast or change the row before the
            // checks.
            TestSupport.idle(500);
            assertFalse(shown(row, R.id.download_mask_layout));
            assertFalse(shown(row, R.id.local_icon));
            // No toast at all: a cancel reports neither success nor failure.
            assertNull(ShadowToast.getTextOfLatestToast());
            assertNull(cache.getMixSoundById().get("s1"));
        } finally {
            // Releasing in finally lets the blocked handler finish before the server stops.
            release.countDown();
            server.stop(0);
        }
    }

    @Test
    public void failedDownloadResetsTheRowAndSaysSo() throws Exception {
        // A single recommend sound whose source gone.wav the test expects to fail to download.
        TestSupport.write(new File(cloud, "Sounds.json"),
                "[{'objectId':'s4','title':'Om Chant','category':2,'thumb':'t4.png','source':'gone.wav'}]");
        TestSupport.write(new File(cloud, "MainOp.json"), "[{'objectId':'m4','soundId':'s4','optype':4}]");
        final View row = row(loadedDiscover(TestSupport.launch()), R.id.ol_card_recommend, R.id.list);
        startDownload(row, R.id.item_layout);
        // Waits for whichever toast the download posts, then checks that it is the failure
        // message.
        TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("Om Chant download failed!", ShadowToast.getTextOfLatestToast());
        // A short idle lets the row reset after the toast before its views are checked.
        TestSupport.idle(100);
        assertFalse(shown(row, R.id.download_mask_layout));
        assertFalse(shown(row, R.id.local_icon));
        // The failed sound must not have been added at the head of the local sounds.
        assertNotEquals("s4", cache.getMixSounds().get(0).getId());
    }
}
