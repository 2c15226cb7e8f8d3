/*
 * Adapter for the vertical recommended-sound list that shows at most six sounds. Each row is bound
 * through RecommendSoundViewHolder, which is told whether the row is the last one shown. setData
 * keeps the caller's list by reference, so the caller may add to that list and then notify.
 */
package com.garneza.soundclub.cards;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garneza.soundclub.R;
import com.garneza.soundclub.jsondata.OnLineSound;

import java.util.List;

public class RecommendSoundListAdapter extends RecyclerView.Adapter {
    private static final String TAG = RecommendSoundListAdapter.class.getName();

    private List<OnLineSound> mSoundList;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recommend_sound, parent, false);
        return new RecommendSoundViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RecommendSoundViewHolder viewHolder = (RecommendSoundViewHolder) holder;
        // Measured against the capped count: with ten sounds, rows 0 to 5 are shown and row 5
        // counts as the last.
        boolean isLastLine = position == (getItemCount() - 1);
        viewHolder.onBindViewHolder(getItem(position), isLastLine);
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    private OnLineSound getItem(int position) {
        // Returns null for an empty list; getItemCount is then 0, so no row asks for an item.
        return isEmpty() ? null : mSoundList.get(position);
    }

    @Override
    public int getItemCount() {
        int count = isEmpty() ? 0 : mSoundList.size();
        // Upper bound on the rows shown, whatever the size of the list.
        int countMax = 6;
        return (count > countMax) ? countMax : count;
    }

    public void setData(List<OnLineSound> mSoundList) {
        this.mSoundList = mSoundList;
    }

    public List<OnLineSound> getData() {
        return mSoundList;
    }

    private boolean isEmpty() {
        return mSoundList == null || mSoundList.size() == 0;
    }

}
