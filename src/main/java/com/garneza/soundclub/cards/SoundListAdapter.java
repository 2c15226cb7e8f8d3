/*
 * Feeds a RecyclerView from a list of MixSound set from outside, inflating item_sound into a
 * SoundViewHolder for each row and binding the item at its position. setData only swaps the
 * reference and sends no change notice, so the caller must notify the adapter itself; getData
 * hands back that same list.
 */
package com.garneza.soundclub.cards;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.garneza.soundclub.R;
import com.garneza.soundclub.player.MixSound;

import java.util.ArrayList;

public class SoundListAdapter extends RecyclerView.Adapter {
    private static final String TAG = SoundListAdapter.class.getName();
    private ArrayList<MixSound> mSoundList;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new SoundViewHolder(inflater.inflate(R.layout.item_sound, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ((SoundViewHolder) viewHolder).onBindViewHolder(getItem(position));
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    private MixSound getItem(int position) {
        return isEmpty() ? null : mSoundList.get(position);
    }

    @Override
    public int getItemCount() {
        return isEmpty() ? 0 : mSoundList.size();
    }

    public void setData(ArrayList<MixSound> sounds) {
        mSoundList = sounds;
    }

    public ArrayList<MixSound> getData() {
        return mSoundList;
    }

    /**
     * A null or empty list counts as zero rows, so getItem is never asked for a position in it.
     */
    private boolean isEmpty() {
        return mSoundList == null || mSoundList.size() == 0;
    }
}
