/*
 * Supplies the horizontal cover strip for one mix, inflating item_sound_cover cells and passing
 * each Sound to a MIXCoversViewHolder. The list is kept by reference. A null or empty list shows
 * no cells, and unlike the local-sounds adapter this one puts no cap on the count.
 */
package com.garneza.soundclub.cards;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garneza.soundclub.R;
import com.garneza.soundclub.player.Sound;

import java.util.ArrayList;

public class MIXCoversAdapter extends RecyclerView.Adapter {
    private static final String TAG = MIXCoversAdapter.class.getName();

    private ArrayList<Sound> mSoundList;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_sound_cover, parent, false);

        return new MIXCoversViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final MIXCoversViewHolder vh = (MIXCoversViewHolder) holder;
        vh.onBindViewHolder(getItem(position));
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    private Sound getItem(int position) {
        // Returns null only for an empty or unset list, and getItemCount reports size 0 in that
        // case, so a normal bind does not reach it.
        return isEmpty() ? null : mSoundList.get(position);
    }

    @Override
    public int getItemCount(){
        return isEmpty() ? 0 : mSoundList.size();
    }

    public void setData(ArrayList<Sound> list) {
        mSoundList = list;
    }

    public ArrayList<Sound> getData() {
        return mSoundList;
    }

    private boolean isEmpty(){
        return mSoundList == null || mSoundList.size() == 0;
    }

}
