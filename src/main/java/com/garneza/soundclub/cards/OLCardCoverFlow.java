/*
 * Shows the top-banner sounds from the shared content cache as pages in a ViewPager, and turns the
 * pages on a fixed timer, wrapping back to the first page. bindData inflates one page per sound
 * and hands the pages to the nested adapter. It then starts a Timer whose background task works
 * out the next index and posts it through a Handler, which changes the page on the handler's
 * thread. Every page selection, whether from the timer or a swipe, is passed to the indicator.
 * onFinishInflate must run before bindData, and onDestroy stops the timer.
 */
package com.garneza.soundclub.cards;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.garneza.soundclub.ContentCache;
import com.garneza.soundclub.R;
import com.garneza.soundclub.jsondata.OnLineSound;
import com.garneza.soundclub.views.CoverFlowIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 顶部轮播卡片，定时自动翻页
 */
public class OLCardCoverFlow extends RelativeLayout implements ViewPager.OnPageChangeListener {
    private static final String TAG = OLCardCoverFlow.class.getSimpleName();

    /**
     * Message code that the timer task sends and the handler matches.
     */
    private static final int UPTATE_VIEWPAGER = 0;

    /**
     * Milliseconds before the first automatic turn and between later turns, as passed to
     * Timer.schedule.
     */
    private static final int PLAY_DURATION = 4000;

    private ContentCache mSoundClubModel;
    private List<OnLineSound> mData;
    private ViewPager mCoverFlowViewPager;
    private CoverFlowIndicator mCoverFlowIndicator;
    private ViewPagerAdapter mViewPagerAdapter;

    private Timer timer;

    public OLCardCoverFlow(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Looks up the children by id, so the inflated layout must contain cfi and cover_flow_vp; also
     * creates the timer and the empty adapter that bindData relies on.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mSoundClubModel = ContentCache.getInstance();
        mData = new ArrayList<>();
        timer = new Timer();


        mCoverFlowIndicator = (CoverFlowIndicator) findViewById(R.id.cfi);
        mCoverFlowViewPager = (ViewPager) findViewById(R.id.cover_flow_vp);
        mViewPagerAdapter = new ViewPagerAdapter();
    }

    public void bindData() {
        mData = mSoundClubModel.getMainOpSoundsByType().get(OnLineSound.OP_TYPE_TOPBANNER);
        // When the cache has no top-banner list or it is empty, bindData returns before the
        // adapter is set, so no timer task is scheduled.
        if (mData == null || mData.size() == 0) return;

        for (int i = 0; i < mData.size(); i++) {
            // Inflated with no parent, so the page is not attached here; the adapter adds it to
            // the pager when that position is needed. The layout root must be a CoverFlowPage or
            // the cast throws.
            CoverFlowPage v = (CoverFlowPage) LayoutInflater.from(getContext()).inflate(R.layout.item_coverflow, null);
            v.bindView(mData.get(i));
            mViewPagerAdapter.addPager(v, i);
        }

        mCoverFlowViewPager.setAdapter(mViewPagerAdapter);
        mCoverFlowViewPager.addOnPageChangeListener(this);

        // Starting from 0 makes the first tick move to page 1.
        autoCurrIndex = 0;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = UPTATE_VIEWPAGER;
                // Wrap-around example with 3 pages: ticks give 1, then 2; at index 2 the value is
                // set to -1 and incremented to 0, so the sequence runs 1, 2, 0, 1 and so on.
                if (autoCurrIndex == mViewPagerAdapter.getCount() - 1) {
                    autoCurrIndex = -1;
                }
                msg.arg1 = ++autoCurrIndex;
                // The task runs on the Timer's own thread, so the page change is posted to the
                // handler rather than applied here.
                mHandler.sendMessage(msg);
            }
        }, PLAY_DURATION, PLAY_DURATION);
    }

    /**
     * A cancelled Timer throws if asked to schedule again, so bindData must not be called after
     * this.
     */
    public void onDestroy() {
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Written by the timer thread on each tick and reset by bindData; it follows the timer's own
     * sequence, so a manual swipe does not change where the next automatic turn goes.
     */
    private int autoCurrIndex = 0;
    /**
     * A Handler built with no arguments is bound to the Looper of the thread that constructs this
     * view, so handleMessage runs on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPTATE_VIEWPAGER:
                    if (msg.arg1 != 0) {
                        mCoverFlowViewPager.setCurrentItem(msg.arg1);
                    } else {
                        mCoverFlowViewPager.setCurrentItem(msg.arg1);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {

    }

    /**
     * Called for both automatic and swiped changes, which keeps the indicator in step with the
     * visible page.
     */
    @Override
    public void onPageSelected(final int position) {
        if (mCoverFlowIndicator != null) {
            mCoverFlowIndicator.setSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(final int state) {

    }


    /**
     * Serves a fixed list of prebuilt page views, and each view serves as its own key object.
     */
    static class ViewPagerAdapter extends PagerAdapter {

        private ArrayList<CoverFlowPage> pagers = new ArrayList<>();

        public ViewPagerAdapter() {

        }

        public ArrayList<CoverFlowPage> getSoundPagers() {
            return pagers;
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            // The returned object is the same view that was added, so the identity check in
            // isViewFromObject matches it.
            container.addView(pagers.get(position));
            return pagers.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "title" + position;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return (view == object);
        }

        @Override
        public int getCount() {
            return pagers == null ? 0 : pagers.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The view stays in the list after removal, so the same instance is added again when
            // the pager returns to this position.
            container.removeView(pagers.get(position));
        }

        /**
         * Pages are appended in call order, so the position of a page is the order in which
         * bindData added it; the cast requires a CoverFlowPage.
         */
        public void addPager(View v, int i) {
            pagers.add((CoverFlowPage) v);
        }
    }


}
