/*
 * Robolectric tests of the main screen's discover page (pager position 2) and category page
 * (position 1), run against the cloud data folder that TestSupport.onlineCloud returns. Each test
 * starts from reset caches and may rewrite or rename the JSON files in that folder before
 * launching. The tests then check which view the page shows: content, the offline view or the
 * retry view. They also check the item counts of the cards, the cache files written to the files
 * dir, and the screens that the cards' buttons open.
 */
package com.garneza.soundclub;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garneza.soundclub.jsondata.OnLineSound;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {

    /**
     * Folder of JSON tables named by file, such as Sounds.json and MainOp.json; tests edit it
     * before launching.
     */
    private File cloud;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetCaches();
        cloud = TestSupport.onlineCloud();
    }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both read as not shown.
     */
    private static boolean shown(View page, int id) {
        return page.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Counts the items of the card's adapter, which may differ from the number of rows laid out.
     */
    private static int count(View card, int listId) {
        return ((RecyclerView) card.findViewById(listId)).getAdapter().getItemCount();
    }

    @Test
    public void discoverPageIsFilledFromTheCloudAndCachesIt() {
        RelaxSoundsActivity main = TestSupport.launch();
        final SubPageDisco page = TestSupport.page(main, 2);
        TestSupport.idleUntil(() -> shown(page, R.id.content));

        // Counts for the sample cloud data: one cover-flow item, one featured, one hot and one
        // recommended sound, and two sounds in each category card, the first of them "Rain".
        assertEquals(1, ((ViewPager) page.findViewById(R.id.cover_flow_vp)).getAdapter().getCount());
        assertEquals(1, count(page.findViewById(R.id.ol_card_featured), R.id.grid));
        assertEquals(1, count(page.findViewById(R.id.ol_card_hot), R.id.grid));
        assertEquals(1, count(page.findViewById(R.id.ol_card_recommend), R.id.list));
        View rainCard = page.findViewById(R.id.ol_card_categorysound1);
        assertEquals("Rain", ((TextView) rainCard.findViewById(R.id.title)).getText().toString());
        assertEquals(2, count(rainCard, R.id.list));
        assertEquals(2, count(page.findViewById(R.id.ol_card_categorysound2), R.id.list));
        final File files = main.getFilesDir();
        // Both cache files must be non-empty; these two names are the files
        // SoundStore.clearCachedFiles deletes.
        TestSupport.idleUntil(() -> new File(files, "onlinesounds.xml").length() > 0 && new File(files, "main_op.xml").length() > 0);

        page.findViewById(R.id.ol_card_featured).findViewById(R.id.more).performClick();
        Intent more = shadowOf(main).getNextStartedActivity();
        // getIntExtra's default of 0 is returned when the extra is missing, so this check fails if
        // the extra is not set.
        assertEquals(OnLineSound.OP_TYPE_FEATURED, more.getIntExtra("optype", 0));
        AppCompatActivity featured = TestSupport.open(MoreSoundsActivity.class, more);
        assertEquals("FEATURED", featured.getSupportActionBar().getTitle());
        assertEquals(1, count(featured.getWindow().getDecorView(), R.id.list));

        rainCard.findViewById(R.id.more).performClick();
        AppCompatActivity category = TestSupport.open(MoreSoundsActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals("Rain", category.getSupportActionBar().getTitle());
        assertEquals(2, count(category.getWindow().getDecorView(), R.id.list));
    }

    @Test
    public void anAnswerArrivingAfterTheMainScreenClosedIsDropped() {
        // The splash screen supplies the main screen's intent. The main screen is created and
        // destroyed at once, and the test then waits for the main-op map to fill after the
        // destroy.
        Intent main = TestSupport.nextStarted(Robolectric.buildActivity(SplashActivity.class).setup().get());
        Robolectric.buildActivity(RelaxSoundsActivity.class, main).create().destroy();
        TestSupport.idleUntil(() -> ContentCache.getInstance().getMainOpSoundsByType().size() > 0);
    }

    @Test
    public void coverFlowFlipsByItselfAndMovesItsIndicator() throws Exception {
        // Two rows with the same image give the cover flow two pages to flip between.
        TestSupport.write(new File(cloud, "MainOp.json"), "["
                + "{'objectId':'m1','soundId':'s1','optype':1,'cfimage':'b1.png'},"
                + "{'objectId':'m2','soundId':'s2','optype':1,'cfimage':'b1.png'}]");
        final SubPageDisco page = TestSupport.page(TestSupport.launch(), 2);
        TestSupport.idleUntil(() -> shown(page, R.id.content));
        ViewPager flow = (ViewPager) page.findViewById(R.id.cover_flow_vp);
        assertEquals(0, flow.getCurrentItem());

        // No touch is made here: the flow must move to page 1 on its own, and the second indicator
        // then shows the selected drawable.
        TestSupport.idleUntil(() -> flow.getCurrentItem() == 1);
        ImageView second = (ImageView) page.findViewById(R.id.cfi1);
        assertEquals(R.drawable.ic_cfi_selected, shadowOf(second.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void cachedSoundsAreRestoredEvenOffline() {
        final SubPageDisco first = TestSupport.page(TestSupport.launch(), 2);
        TestSupport.idleUntil(() -> shown(first, R.id.content));
        final File files = first.getContext().getFilesDir();
        TestSupport.idleUntil(() -> new File(files, "main_op.xml").length() > 0);

        // The first launch wrote the cache. Caches are now reset, the Sounds table is removed and
        // the network is off, so the content can come only from the cached files.
        TestSupport.resetCaches();
        new File(cloud, "Sounds.json").delete();
        TestSupport.setOnline(false);
        SubPageDisco page = TestSupport.page(TestSupport.launch(), 2);
        // A fixed wait instead of idleUntil: the content must already be there, without the
        // network.
        TestSupport.idle(100);
        assertTrue(shown(page, R.id.content));
        assertEquals(2, count(page.findViewById(R.id.ol_card_categorysound2), R.id.list));
    }

    @Test
    public void offlineWithoutCacheShowsTheOfflineViewAndLoadsWhenTheNetworkReturns() {
        TestSupport.setOnline(false);
        final SubPageDisco page = TestSupport.page(TestSupport.launch(), 2);
        // Checked right after the launch: without a cache and without a network, the offline view
        // shows at once.
        assertTrue(shown(page, R.id.internet_error));
        assertFalse(shown(page, R.id.content));

        TestSupport.setOnline(true);
        // The network coming back is enough for the page to load, with no click in between.
        TestSupport.idleUntil(() -> shown(page, R.id.content));
        assertFalse(shown(page, R.id.internet_error));
    }

    @Test
    public void failedOrEmptyDataShowsRetryAndRetryLoadsAfresh() throws Exception {
        File sounds = new File(cloud, "Sounds.json");
        File rows = new File(cloud, "rows.json");
        // Renaming the table makes the cloud's Sounds table missing; the error this causes must
        // reach the page as the retry view.
        sounds.renameTo(rows);
        final SubPageDisco page = TestSupport.page(TestSupport.launch(), 2);
        // the stand-in's error for a missing table reaches the page
        TestSupport.idleUntil(() -> shown(page, R.id.retry_layout));

        TestSupport.write(sounds, "[]");
        page.findViewById(R.id.retry_iv).performClick();
        TestSupport.idle(100);
        // An empty table also counts as a failure, so retry leaves the retry view up.
        assertTrue(shown(page, R.id.retry_layout));

        // a stale cache is dropped by retry, which asks the cloud again
        TestSupport.write(new File(page.getContext().getFilesDir(), "onlinesounds.xml"), "<broken");
        rows.renameTo(sounds);
        page.findViewById(R.id.retry_iv).performClick();
        TestSupport.idleUntil(() -> shown(page, R.id.content));
        assertFalse(shown(page, R.id.retry_layout));
    }

    @Test
    public void categoryCoversOpenTheOnlineSoundsOfTheirCategory() {
        RelaxSoundsActivity main = TestSupport.launch();
        final SubPageDisco disco = TestSupport.page(main, 2);
        // The discover content is loaded first; the category screen opened below is then expected
        // to list two online sounds.
        TestSupport.idleUntil(() -> shown(disco, R.id.content));
        PageCategory page = TestSupport.page(main, 1);
        RecyclerView covers = (RecyclerView) page.findViewById(R.id.category_rv);
        assertEquals(10, covers.getAdapter().getItemCount());
        page.refresh();
        TestSupport.idle(100);
        // A second refresh must not add the ten covers again.
        assertEquals(10, covers.getAdapter().getItemCount());
        View meditation = covers.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("Meditation", ((TextView) meditation.findViewById(R.id.category_title)).getText().toString());

        meditation.findViewById(R.id.category_cover).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The cover at adapter position 2 sends category 2, which the new screen shows as
        // "Meditation" with "Temple Bell" first.
        assertEquals(2, intent.getIntExtra("category", -1));
        AppCompatActivity category = TestSupport.open(SoundsByCategoryActivity.class, intent);
        assertEquals("Meditation", category.getSupportActionBar().getTitle());
        RecyclerView list = (RecyclerView) category.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getItemCount());
        TextView first = (TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title);
        assertEquals("Temple Bell", first.getText().toString());
    }
}
