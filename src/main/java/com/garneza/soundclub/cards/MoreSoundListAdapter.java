/*
 * Shows a list of online sounds, inflating item_expand_more_sound cards and binding each through
 * MoreSoundViewHolder with a flag for the last row. The list from setData is read in place, and a
 * null or empty list shows no rows.
 */
package com.garneza.soundclub.cards;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garneza.soundclub.R;
import com.garneza.soundclub.jsondata.OnLineSound;

import java.util.List;

public class MoreSoundListAdapter extends RecyclerView.Adapter {
    private static final String TAG = MoreSoundListAdapter.class.getName();
    private List<OnLineSound> mSoundList;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_expand_more_sound, parent, false);
        return new MoreSoundViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Lets the holder treat the final row differently.
        final boolean last = position == getItemCount() - 1;
        ((MoreSoundViewHolder) holder).onBindViewHolder(getItem(position), last);
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    /**
     * Returns null for an empty list. Binding never reaches that case, because getItemCount is 0
     * then.
     */
    private OnLineSound getItem(int position) {
        return isEmpty() ? null : mSoundList.get(position);
    }

    @Override
    public int getItemCount() {
        return isEmpty() ? 0 : mSoundList.size();
    }

    /**
     * Stores the reference without notifying the adapter; callers must call a notify method after
     * setting or changing the list.
     */
    public void setData(List<OnLineSound> list) {
        mSoundList = list;
    }

    public List<OnLineSound> getData() {
        return mSoundList;
    }

    private boolean isEmpty() {
        return mSoundList == null || mSoundList.size() == 0;
    }

}
