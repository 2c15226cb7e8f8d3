/*
 * Builds the main screen from four page views inflated in a fixed order. A ViewPager shows them
 * through an adapter that hands back the same view objects, and a row of title views selects pages
 * by index. Each page gets the activity before it is used. Every page change goes through
 * selectPage, which tells every page, not just the new one, whether it is shown. onCreate starts
 * each page's first load. onDestroy calls each page's destroy hook, then the extra release calls
 * of the discover and video pages.
 */
package com.garneza.soundclub;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.garneza.soundclub.views.SuperViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Main screen: the local, category, discover and video pages in a pager, with a row of page
 * titles that selects a page.
 */
public class RelaxSoundsActivity extends AppCompatActivity {

    private SuperViewPager pager;
    private ViewGroup pageTitles;
    /**
     * Index in this list is the pager position and also the index of the matching child in
     * pageTitles; selectPage needs at least as many title children as pages.
     */
    private final List<AbstractHomeSubPage> pages = new ArrayList<>();
    private PageLocal pageLocal;
    private PageCategory pageCategory;
    private SubPageDisco pageDisco;
    private SubPageVideo pageVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_relax_sounds);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // Read before the local page binds its marked videos.
        ContentCache.loadFavoriteVideos(this);

        pager = (SuperViewPager) findViewById(R.id.pager);
        pageTitles = (ViewGroup) findViewById(R.id.page_titles);
        // The order of these calls fixes the positions 0 to 3: local, category, discover, video.
        pageLocal = (PageLocal) addPage(R.layout.page_local);
        pageCategory = (PageCategory) addPage(R.layout.page_category);
        pageDisco = (SubPageDisco) addPage(R.layout.subpage_disco);
        pageVideo = (SubPageVideo) addPage(R.layout.subpage_video);

        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // The page views are their own keys, so an identity check is enough.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The same page object is added back each time, so a page keeps its state and data
                // whenever it is shown again.
                container.addView(pages.get(position));
                return pages.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(pages.get(position));
            }
        });
        // With four pages the limit is 3, so every page stays within range of any current page and
        // all four stay attached.
        pager.setOffscreenPageLimit(pages.size() - 1);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectPage(position);
            }
        });
        for (int i = 0; i < pageTitles.getChildCount(); i++) {
            final int position = i;
            pageTitles.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Moving the pager fires the listener above, which calls selectPage, so the
                    // titles are updated there and not here.
                    pager.setCurrentItem(position);
                }
            });
        }

        pageLocal.refresh();
        pageCategory.refresh();
        pageDisco.loadContent();
        pageDisco.updateAdVisibility(SoundStore.isGoPro(this));
        pageVideo.loadVideos();
        // The page-change listener does not fire for the first page, so page 0 is selected here by
        // hand.
        selectPage(0);
    }

    private AbstractHomeSubPage addPage(int layout) {
        // Inflated against the pager for its layout params but not attached; the adapter adds the
        // view.
        AbstractHomeSubPage page = (AbstractHomeSubPage) getLayoutInflater().inflate(layout, pager, false);
        page.setActivity(this);
        pages.add(page);
        return page;
    }

    private void selectPage(int position) {
        for (int i = 0; i < pages.size(); i++) {
            pages.get(i).onPageSelected(i == position);
            pageTitles.getChildAt(i).setSelected(i == position);
        }
    }

    @Override
    protected void onDestroy() {
        // Runs the destroy hook of each page before the discover and video pages' own release
        // calls.
        for (AbstractHomeSubPage page : pages) {
            page.destroy();
        }
        pageDisco.releaseCards();
        pageVideo.release();
        super.onDestroy();
    }
}
