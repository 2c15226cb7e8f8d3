/*
 * Shows one category's online sounds as a titled card with a horizontal list and a "more" link.
 * After inflation the card wires an adapter to its own mData list and makes "more" open
 * MoreSoundsActivity for the category. The caller sets the activity and the category id, then
 * calls bindData, which reads the name from SoundStore and the sounds from the shared
 * ContentCache.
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

import com.garneza.soundclub.MoreSoundsActivity;
import com.garneza.soundclub.R;
import com.garneza.soundclub.SoundStore;
import com.garneza.soundclub.ContentCache;
import com.garneza.soundclub.jsondata.OnLineSound;

import java.util.ArrayList;
import java.util.List;

public class OLCardCategorySound extends CardView {

    private static final String TAG = OLCardCategorySound.class.getSimpleName();

    public OLCardCategorySound(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OLCardCategorySound(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private TextView moreTV;
    private TextView titleTV;
    private RecyclerView listView;
    private MainOpSoundListAdapter mListAdapter;
    private List<OnLineSound> mData;

    private ContentCache mSoundClubModel;
    private int categoryId;

    private Activity activity;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        moreTV = (TextView) findViewById(R.id.more);
        titleTV = (TextView) findViewById(R.id.title);
        listView = (RecyclerView) findViewById(R.id.list);

        // The adapter holds this same list, so adding to it and notifying is enough to refresh the
        // row.
        mData = new ArrayList<>();
        mSoundClubModel = ContentCache.getInstance();

        LinearLayoutManager liearlayoutManager;
        liearlayoutManager = new LinearLayoutManager(getContext());
        liearlayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        mListAdapter = new MainOpSoundListAdapter();
        mListAdapter.setData(mData);

        listView.setLayoutManager(liearlayoutManager);
        listView.setAdapter(mListAdapter);

        moreTV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), MoreSoundsActivity.class);
                intent.putExtra("optype", OnLineSound.OP_TYPE_CATEGORY);
                intent.putExtra("category", categoryId);

                // This uses the Activity passed to setActivity, not the view's context, so
                // setActivity has to be called before the link can be tapped.
                activity.startActivity(intent);

            }
        });

    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    /**
     * The categoryId set earlier picks both the title and the sounds.
     */
    public void bindData() {
        titleTV.setText(SoundStore.getCategoryName(getResources(), categoryId));

        // The sounds are appended to mData, which is never cleared here, so each call adds the
        // list once more; a missing or empty list leaves the card as it is.
        List<OnLineSound> sounds = mSoundClubModel.getOnlineSoundsByCategory().get(categoryId);
        if (sounds != null && sounds.size() != 0) {
            mData.addAll(sounds);
            mListAdapter.notifyDataSetChanged();
        }

    }

    public void onDestroy() {

    }
}
