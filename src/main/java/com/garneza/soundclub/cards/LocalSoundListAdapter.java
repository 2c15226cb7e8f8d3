/*
 * Adapts a list of mixes to the local-sounds grid, inflating item_local_sound cells and handing
 * each bound mix to a LocalSoundViewHolder. The list is held by reference and not copied, so the
 * caller changes it and then notifies the adapter, and at most twelve items are shown.
 */
package com.garneza.soundclub.cards;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garneza.soundclub.R;
import com.garneza.soundclub.player.MixSound;

import java.util.List;

public class LocalSoundListAdapter extends RecyclerView.Adapter {
    private static final String TAG = LocalSoundListAdapter.class.getName();

    private List<MixSound> mSoundList;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_local_sound, parent, false);

        return new LocalSoundViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final LocalSoundViewHolder vh = (LocalSoundViewHolder) holder;
        vh.onBindViewHolder(getItem(position));
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    private MixSound getItem(int position) {
        // Returns null for an empty or unset list; otherwise the position indexes the list
        // directly.
        return isEmpty() ? null : mSoundList.get(position);
    }

    @Override
    public int getItemCount(){
        int count = isEmpty() ? 0 : mSoundList.size();
        // Cap on the number of shown items: a list of 20 sounds reports 12, a list of 5 reports 5,
        // and a null or empty list reports 0.
        int maxsize = 12;
        count = count<=maxsize ? count : maxsize;
        return count;
    }

    public void setData(List<MixSound> list) {
        mSoundList = list;
    }

    public List<MixSound> getData() {
        return mSoundList;
    }

    private boolean isEmpty(){
        return mSoundList == null || mSoundList.size() == 0;
    }

}
