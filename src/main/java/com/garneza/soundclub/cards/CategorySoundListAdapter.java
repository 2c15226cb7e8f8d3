/*
 * Feeds a list of online sounds into a RecyclerView, inflating item_category_sound for every row
 * and handing each sound to a CategorySoundViewHolder.
 */
package com.garneza.soundclub.cards;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garneza.soundclub.R;
import com.garneza.soundclub.jsondata.OnLineSound;

import java.util.List;

public class CategorySoundListAdapter extends RecyclerView.Adapter{

    private static final String TAG = CategorySoundListAdapter.class.getName();

    private List<OnLineSound> mSoundList;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new CategorySoundViewHolder(inflater.inflate(R.layout.item_category_sound,parent,false));
    }

    /**
     * The cast holds because onCreateViewHolder only creates CategorySoundViewHolder instances.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((CategorySoundViewHolder)holder).onBindViewHolder(getItem(position));
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    /**
     * Returns null when the list is null or empty; onBindViewHolder is not reached in that case
     * because getItemCount reports 0.
     */
    private OnLineSound getItem(int position){
        return isEmpty()? null : mSoundList.get(position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so the adapter can be attached before setData is
        // called.
        return isEmpty()? 0 : mSoundList.size();
    }

    /**
     * Keeps the given list itself; no change notification is sent here, so callers must notify the
     * adapter after swapping data.
     */
    public void setData(List<OnLineSound> list){
        mSoundList = list;
    }

    public List<OnLineSound> getData(){
        return mSoundList;
    }

    private boolean isEmpty(){
        return mSoundList == null || mSoundList.size() == 0;
    }
}
