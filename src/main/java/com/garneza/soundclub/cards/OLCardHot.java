/*
 * Horizontal card listing the hot sounds from the shared content cache, with a "more" link that
 * opens MoreSoundsActivity for the hot type. After inflation the RecyclerView is wired to an
 * adapter over the card's own list. bindData then copies the cached hot sounds into that list and
 * refreshes it. The activity used for the link must be supplied through setActivity.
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
 * 热播歌曲
 */
public class OLCardHot extends CardView {
    private static final String TAG = OLCardHot.class.getSimpleName();

    private ContentCache mSoundClubModel;
    private List<OnLineSound> mData;
    private RecyclerView listView;
    private MainOpSoundListAdapter mListAdapter;

    private TextView moreTV;
    private Activity activity;

    public OLCardHot(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public OLCardHot(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Requires the children more and grid in the inflated layout.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        moreTV = (TextView) findViewById(R.id.more);
        listView = (RecyclerView) findViewById(R.id.grid);
        mData = new ArrayList<>();
        mSoundClubModel = ContentCache.getInstance();

        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mListAdapter = new MainOpSoundListAdapter();
        // The adapter is handed mData directly, which is why bindData adds to this list in place.
        mListAdapter.setData(mData);
        listView.setLayoutManager(manager);
        listView.setAdapter(mListAdapter);

        moreTV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), MoreSoundsActivity.class);
                intent.putExtra("optype", OnLineSound.OP_TYPE_HOT);
                // Depends on setActivity having been called before the click.
                activity.startActivity(intent);
            }
        });
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void bindData() {
        List<OnLineSound> list = mSoundClubModel.getMainOpSoundsByType().get(OnLineSound.OP_TYPE_HOT);

        // With no hot list, or an empty one, nothing is added or refreshed.
        if (list == null || list.size() == 0) return;

        // Appends on every call, so repeated calls repeat the entries.
        mData.addAll(list);
        mListAdapter.notifyDataSetChanged();
    }

    public void onDestroy() {

    }
}
