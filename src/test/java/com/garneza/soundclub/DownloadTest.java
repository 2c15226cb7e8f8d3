package com.garneza.soundclub;

import android.content.Intent;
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
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private final ContentCache cache = ContentCache.getInstance();
    private File cloud;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetCaches();
        cloud = TestSupport.onlineCloud();
    }

    private static SubPageDisco loadedDiscover(RelaxSoundsActivity main) {
        final SubPageDisco page = TestSupport.page(main, 2);
        TestSupport.idleUntil(() -> page.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        return page;
    }

    private static View row(View parent, int cardId, int listId) {
        RecyclerView list = (RecyclerView) parent.findViewById(cardId).findViewById(listId);
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    private static boolean shown(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void startDownload(View row, int tapped) {
        row.findViewById(tapped).performClick();
        assertTrue(shown(row, R.id.download_icon));
        row.findViewById(R.id.download_icon).performClick();
    }

    @Test
    public void downloadedSoundJoinsTheLocalSoundsAndStaysLocalAfterARestart() throws Exception {
        RelaxSoundsActivity main = TestSupport.launch();
        final View row = row(loadedDiscover(main), R.id.ol_card_featured, R.id.grid);
        startDownload(row, R.id.cover);
        TestSupport.idleUntil(() -> shown(row, R.id.local_icon));

        File file = new File(main.getFilesDir(), "a3.wav");
        assertEquals(Files.size(new File(cloud, "a3.wav").toPath()), Files.size(file.toPath()));
        assertFalse(shown(row, R.id.download_mask_layout));
        assertEquals("Temple Bell download OK", ShadowToast.getTextOfLatestToast());
        MixSound local = cache.getMixSoundById().get("s3");
        assertEquals(file.getPath(), local.getSounds().get(0).getSourcePath());
        assertEquals(local, cache.getMixSounds().get(0));
        assertTrue(cache.getMixSoundsByCategory().get(2).contains(local));
        RecyclerView grid = (RecyclerView) TestSupport.page(main, 0).findViewById(R.id.local_card_sounds).findViewById(R.id.list);
        assertEquals(local, ((LocalSoundListAdapter) grid.getAdapter()).getData().get(0));

        TestSupport.resetCaches();
        List<DataSource> played = new ArrayList<>();
        TestSupport.boundService(played, new ArrayList<DataSource>());
        View again = row(loadedDiscover(TestSupport.launch()), R.id.ol_card_featured, R.id.grid);
        assertTrue(shown(again, R.id.local_icon));
        assertEquals(15, cache.getMixSounds().size());
        TestSupport.openPlayer("s3", false);
        assertTrue(played.contains(DataSource.toDataSource(file.getPath())));
    }

    @Test
    public void coverFlowAndWholeListDownloadsMakeTheSoundLocalToo() {
        RelaxSoundsActivity main = TestSupport.launch();
        SubPageDisco page = loadedDiscover(main);
        final View banner = page.findViewById(R.id.ol_card_coverflow).findViewById(R.id.title);
        final View bannerPage = (View) banner.getParent();
        banner.performClick();
        TestSupport.idleUntil(() -> shown(bannerPage, R.id.local_icon));
        assertEquals("Heavy Rain", cache.getMixSounds().get(0).getTitle());

        page.findViewById(R.id.ol_card_hot).findViewById(R.id.more).performClick();
        Intent intent = org.robolectric.Shadows.shadowOf(main).getNextStartedActivity();
        MoreSoundsActivity hot = TestSupport.open(MoreSoundsActivity.class, intent);
        final View row = row(hot.getWindow().getDecorView(), android.R.id.content, R.id.list);
        startDownload(row, R.id.item_layout);
        TestSupport.idleUntil(() -> shown(row, R.id.local_icon));
        assertEquals("s2", cache.getMixSounds().get(0).getId());
    }

    @Test
    public void cancelledDownloadShowsItsProgressThenStopsWithoutAFailure() throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/slow.wav", exchange -> {
            exchange.sendResponseHeaders(200, 2000);
            OutputStream body = exchange.getResponseBody();
            body.write(new byte[1000]);
            body.flush();
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        server.start();
        try {
            RelaxSoundsActivity main = TestSupport.launch();
            loadedDiscover(main);
            OnLineSound heavyRain = cache.getOnlineSoundsByCategory().get(0).get(0);
            heavyRain.src = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.wav";
            Intent intent = new Intent(main, SoundsByCategoryActivity.class).putExtra("category", 0);
            SoundsByCategoryActivity category = TestSupport.open(SoundsByCategoryActivity.class, intent);
            final View row = row(category.getWindow().getDecorView(), android.R.id.content, R.id.list);
            startDownload(row, R.id.cover);
            final TextView progress = (TextView) row.findViewById(R.id.download_progress);
            TestSupport.idleUntil(() -> "50%".equals(progress.getText().toString()));

            row.findViewById(R.id.download_cancel).performClick();
            TestSupport.idle(500);
            assertFalse(shown(row, R.id.download_mask_layout));
            assertFalse(shown(row, R.id.local_icon));
            assertNull(ShadowToast.getTextOfLatestToast());
            assertNull(cache.getMixSoundById().get("s1"));
        } finally {
            release.countDown();
            server.stop(0);
        }
    }

    @Test
    public void failedDownloadResetsTheRowAndSaysSo() throws Exception {
        TestSupport.write(new File(cloud, "Sounds.json"),
                "[{'objectId':'s4','title':'Om Chant','category':2,'thumb':'t4.png','source':'gone.wav'}]");
        TestSupport.write(new File(cloud, "MainOp.json"), "[{'objectId':'m4','soundId':'s4','optype':4}]");
        final View row = row(loadedDiscover(TestSupport.launch()), R.id.ol_card_recommend, R.id.list);
        startDownload(row, R.id.item_layout);
        TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("Om Chant download failed!", ShadowToast.getTextOfLatestToast());
        TestSupport.idle(100);
        assertFalse(shown(row, R.id.download_mask_layout));
        assertFalse(shown(row, R.id.local_icon));
        assertNotEquals("s4", cache.getMixSounds().get(0).getId());
    }
}
