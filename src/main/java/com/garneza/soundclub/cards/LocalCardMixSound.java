/*
 * Shows a card listing up to six saved mixes, each with its title and a horizontal strip of its
 * sounds' covers, and keeps that list current through a broadcast. onFinishInflate wires the
 * views, fetches the shared ContentCache and registers MIXDataUpdateBR, and the owner must later
 * call onDestroy to unregister it. bindData copies at most six mixes from the cache into mixSounds
 * and builds a fresh nested-list adapter that gives each row its own MIXCoversAdapter. Tapping a
 * title or any cover opens SoundPlayActivity for that mix, and the all-mix label opens the full
 * mix list.
 */
package com.garneza.soundclub.cards;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.garneza.soundclub.ContentCache;
import com.garneza.soundclub.MIXListActivity;
import com.garneza.soundclub.R;
import com.garneza.soundclub.SoundPlayActivity;
import com.garneza.soundclub.player.MixSound;
import com.mcxtzhang.nestlistview.NestFullListView;
import com.mcxtzhang.nestlistview.NestFullListViewAdapter;
import com.mcxtzhang.nestlistview.NestFullViewHolder;

import java.util.ArrayList;
import java.util.List;

public class LocalCardMixSound extends AbstractLocalCard {
    private static final String TAG = LocalCardMixSound.class.getSimpleName();

    private TextView allmixView;
    private NestFullListView mNestFullListView;
    private Context mContext;

    private ContentCache mSoundClubModel;
    private List<MixSound> mixSounds;

    /**
     * Action string of the update broadcast; the receiver's filter matches only this action.
     */
    public static final String MIXDATAUPDATEBR_BUNDLE = "mix_change";
    /**
     * Extra key for the change type; when the extra is missing the receiver reads it as 0.
     */
    public static final String MIXDATAUPDATEBR_BUNDLE_TYPE = "mix_change_type";
    /**
     * Change-type values sent with the broadcast; updateMIXCard rebuilds the whole list whatever
     * the type, so they do not alter what is shown.
     */
    public static int TYPE_NEW_ONE = 1;
    public static int TYPE_DELETE_ALL = 2;
    public static int TYPE_UPDATE = 3;

    private MIXDataUpdateBR mMIXDataUpdateBR;

    public LocalCardMixSound(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LocalCardMixSound(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The list is created here and not in the constructors, so bindData must not run before
        // inflation finishes.
        mixSounds = new ArrayList<>();
        mSoundClubModel = ContentCache.getInstance();
        mContext = getContext();
        mNestFullListView = (NestFullListView) findViewById(R.id.list);

        allmixView = (TextView) findViewById(R.id.all_mix);
        allmixView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(mContext, MIXListActivity.class);
                mContext.startActivity(it);
            }
        });

        mMIXDataUpdateBR = new MIXDataUpdateBR();
        IntentFilter filter = new IntentFilter(MIXDATAUPDATEBR_BUNDLE);
        // The receiver stays live until onDestroy unregisters it, and each matching broadcast in
        // between rebinds the list.
        getContext().registerReceiver(mMIXDataUpdateBR, filter);
    }

    @Override
    public void onDestroy(){
        // The receiver is only created in onFinishInflate, so the null check covers a card that
        // was never inflated.
        if(mMIXDataUpdateBR != null) getContext().unregisterReceiver(mMIXDataUpdateBR);
    }

    public void bindData() {
        // The list is rebuilt from scratch on each call, so repeated broadcasts do not pile up
        // duplicates.
        mixSounds.clear();

        // Only the first six saved mixes are shown: with ten saved, indices 0 to 5 are copied, and
        // with four saved, all four are copied.
        if(mSoundClubModel.getSavedMixSounds().size()>6){
            for(int i=0; i<6;i++){
                mixSounds.add(mSoundClubModel.getSavedMixSounds().get(i));
            }
        }else{
            mixSounds.addAll(mSoundClubModel.getSavedMixSounds());
        }

        // A new adapter is set on every bind instead of notifying the old one, so each row's cover
        // strip and listeners are built again.
        mNestFullListView.setAdapter(new NestFullListViewAdapter<MixSound>(R.layout.item_mixsounds, mixSounds) {
            @Override
            public void onBind(int pos, final MixSound mixSound, NestFullViewHolder holder) {
                holder.setText(R.id.title,mixSound.getTitle());
                holder.setOnClickListener(R.id.title, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent it = new Intent(v.getContext(), SoundPlayActivity.class);
                        // A cover tap below sends the same two extras, so both routes open the
                        // player on the same mix.
                        it.putExtra("MixSoundId",mixSound.getId());
                        it.putExtra("MIXFLAG",true);
                        v.getContext().startActivity(it);
                    }
                });

                RecyclerView coversView;
                MIXCoversAdapter mCoverListAdapter;
                coversView = (RecyclerView) holder.getView(R.id.covers);
                // The third argument reverses the layout, so the first sound sits at the end edge
                // of the strip, which is the right edge in a left-to-right layout.
                final LinearLayoutManager mLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL,
                        true);
                mCoverListAdapter = new MIXCoversAdapter();
                mCoverListAdapter.setData(mixSound.getSounds());
                coversView.setLayoutManager(mLayoutManager);
                coversView.setAdapter(mCoverListAdapter);

                // Any cover in the strip opens the whole mix, and the tapped position is not used.
                coversView.addOnItemTouchListener(new RecyclerItemClickListener(mContext, coversView, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View v, int position) {
                        Intent it = new Intent(v.getContext(), SoundPlayActivity.class);
                        it.putExtra("MixSoundId",mixSound.getId());
                        it.putExtra("MIXFLAG",true);
                        v.getContext().startActivity(it);
                    }

                    @Override
                    public void onItemLongClick(View view, int position) { }
                }));

            }
        });

    }

    /**
     * The type argument is not consulted, so every kind of change rebuilds the first six mixes
     * from the cache.
     */
    public void updateMIXCard(int type) {
        bindData();
    }

    /**
     * Receiver for the mix-change action; it reads the type extra, which defaults to 0, and then
     * rebinds the card.
     */
    class MIXDataUpdateBR extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // An intent with no action is dropped before the string comparison.
            if (null == action) return;

            if (action.equals(MIXDATAUPDATEBR_BUNDLE)) {
                int type = intent.getIntExtra(MIXDATAUPDATEBR_BUNDLE_TYPE,0);
                updateMIXCard(type);
            }
        }
    }

    /**
     * Turns raw touches on a RecyclerView into item tap and long-press callbacks that carry the
     * child view and its position, without consuming any event.
     */
    static class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
        private GestureDetector mGestureDetector;
        private OnItemClickListener mListener;
        public interface OnItemClickListener {
            void onItemClick(View view, int position);
            void onItemLongClick(View view, int position);
        }

        public RecyclerItemClickListener(Context context, final RecyclerView recyclerView, OnItemClickListener listener) {
            mListener = listener;

            // The detector reports whether a gesture is a single tap, while long presses are
            // dispatched from inside the detector callback.
            mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true makes the detector's onTouchEvent return true on the
                    // finger-up of a tap, and onInterceptTouchEvent turns that into an item click.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // The child is looked up again from the press coordinates, so a long press
                    // that started between children does nothing.
                    View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (childView != null && mListener != null) {
                        mListener.onItemLongClick(childView, recyclerView.getChildPosition(childView));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
            View childView = view.findChildViewUnder(e.getX(), e.getY());
            // The child is looked up first; the && stops the detector from seeing events that land
            // between children. Long presses need the detector to see the down event on a child.
            if (childView != null && mListener != null && mGestureDetector.onTouchEvent(e)) {
                mListener.onItemClick(childView, view.getChildPosition(childView));
            }
            // Returning false on every event lets the RecyclerView keep scrolling and lets its
            // children keep their own click handling.
            return false;
        }

        /**
         * Left empty because interception is never claimed, so the RecyclerView routes no events
         * here.
         */
        @Override
        public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    }

}
