/*
 * Vertical card listing the recommended sounds from the shared content cache, with a "more" link
 * that opens MoreSoundsActivity for the recommend type. After inflation a
 * RecommendSoundListAdapter is given the card's own list. bindData copies the cached recommended
 * sounds into that list and notifies the adapter. The adapter shows at most six rows however many
 * sounds are loaded.
 */
package com.garneza.soundclub.cards;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.garneza.soundclub.ContentCache;
import com.garneza.soundclub.MoreSoundsActivity;
import com.garneza.soundclub.R;
import com.garneza.soundclub.jsondata.OnLineSound;

import java.util.ArrayList;
import java.util.List;

/**
 * 推荐歌曲
 */
public class OLCardRecommend extends CardView {
    private static final String TAG = OLCardRecommend.class.getSimpleName();

    private ContentCache mSoundClubModel;
    private List<OnLineSound> mData;
    private RecyclerView mListView;
    private RecommendSoundListAdapter mListAdapter;

    private TextView moreTV;
    private Activity activity;

    public OLCardRecommend(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public OLCardRecommend(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Needs children with ids more and list in the inflated layout.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mSoundClubModel = ContentCache.getInstance();

        moreTV = (TextView) findViewById(R.id.more);
        mListView = (RecyclerView) findViewById(R.id.list);
        mListAdapter = new RecommendSoundListAdapter();
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        mData = new ArrayList<>();
        // The adapter keeps this list by reference, so items added later in bindData become
        // visible after the notify.
        mListAdapter.setData(mData);
        mListView.setLayoutManager(manager);
        mListView.setAdapter(mListAdapter);

        moreTV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), MoreSoundsActivity.class);
                intent.putExtra("optype", OnLineSound.OP_TYPE_RECOMMEND);
                // Launched through the activity given to setActivity, which must be set first.
                activity.startActivity(intent);
            }
        });
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void bindData() {
        List<OnLineSound> list = mSoundClubModel.getMainOpSoundsByType().get(OnLineSound.OP_TYPE_RECOMMEND);

        // A missing or empty recommend list leaves the card unchanged.
        if (list == null || list.size() == 0) return;

        // Every call appends; with ten sounds, the card still shows only the first six.
        mData.addAll(list);
        mListAdapter.notifyDataSetChanged();
    }

    public void onDestroy() {

    }
}
