/*
 * Shows a three-column, non-scrolling grid of local sounds taken from the shared ContentCache,
 * with a link to the full list. onFinishInflate wires the views, attaches an empty backing list to
 * a LocalSoundListAdapter and registers SoundUpdateBR, and onDestroy unregisters it. bindData and
 * the receiver both refill that same list in place and notify the adapter, which caps the grid at
 * twelve items.
 */
package com.garneza.soundclub.cards;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.garneza.soundclub.ContentCache;
import com.garneza.soundclub.MoreLocalSoundsActivity;
import com.garneza.soundclub.R;
import com.garneza.soundclub.player.MixSound;

import java.util.ArrayList;
import java.util.List;

public class LocalCardSounds extends AbstractLocalCard {
    private static final String TAG = LocalCardSounds.class.getSimpleName();

    private TextView mTitleView;
    private RecyclerView mListView;
    private LocalSoundListAdapter mListAdapter;
    private List<MixSound> mData;
    private ContentCache mSoundClubModel;

    public static final String SOUNDUPDATEBR_ACTION = "soundsupdate";
    private SoundUpdateBR mSoundUpdateBR;

    private TextView mMoreTV;

    public LocalCardSounds(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LocalCardSounds(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mMoreTV = (TextView) findViewById(R.id.more);
        mTitleView = (TextView) findViewById(R.id.label);
        mListView = (RecyclerView) findViewById(R.id.list);

        mSoundClubModel = ContentCache.getInstance();

        mData = new ArrayList<>();
        mListAdapter = new LocalSoundListAdapter();
        // The adapter keeps this very list, so later clear and addAll calls on mData change what
        // it shows once the adapter is notified.
        mListAdapter.setData(mData);

        int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.spacing);
        // Each cell gets the spacing dimension on its left and on its right, so two neighbouring
        // cells end up two spacings apart.
        mListView.addItemDecoration(new SpacesItemDecoration(spacingInPixels));
        // Vertical scrolling is turned off so the grid does not scroll inside the card.
        mListView.setLayoutManager(new GridLayoutManager(getContext(), 3){
            @Override public boolean canScrollVertically() {
                return false;
            }
        });

        mListView.setAdapter(mListAdapter);

        mSoundUpdateBR = new SoundUpdateBR();
        IntentFilter filter = new IntentFilter(SOUNDUPDATEBR_ACTION);
        // The receiver is registered here and unregistered in onDestroy, and each broadcast in
        // between reloads the grid.
        mTitleView.getContext().registerReceiver(mSoundUpdateBR, filter);

        mMoreTV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(mMoreTV.getContext(), MoreLocalSoundsActivity.class);
                mMoreTV.getContext().startActivity(it);
            }
        });
    }

    @Override
    public void onDestroy(){
        getContext().unregisterReceiver(mSoundUpdateBR);
    }

    public void bindData(Activity activity) {
        List<MixSound> mixSounds = mSoundClubModel.getMixSounds();
        // A null source leaves the old items on screen; an empty one clears the grid. The activity
        // parameter is unused.
        if(mixSounds==null) return;
        mData.clear();
        mData.addAll(mixSounds);
        mListAdapter.notifyDataSetChanged();
        mTitleView.setFocusable(true);
        mTitleView.setFocusableInTouchMode(true);
        mTitleView.requestFocus();
    }

    class SoundUpdateBR extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is compared ignoring case, and unlike bindData this path does not move
            // focus to the title.
            if(intent.getAction().equalsIgnoreCase(SOUNDUPDATEBR_ACTION)) {

                List<MixSound> mixSounds = mSoundClubModel.getMixSounds();
                // A null source leaves the current items in place.
                if(mixSounds==null) return;
                mData.clear();
                mData.addAll(mixSounds);
                mListAdapter.notifyDataSetChanged();

            }
        }
    }

    /**
     * Adds a fixed horizontal gap on each side of every item; the top and bottom offsets are left
     * unset.
     */
    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        /**
         * Gap in pixels applied to the left and to the right.
         */
        private int space;

        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {

            outRect.left = space;
            outRect.right = space;
        }
    }

}
