/*
 * Adapts a list of online sounds to a RecyclerView, inflating item_online_sound cells and passing
 * each item to a MainOpSoundViewHolder to bind. The list is held by reference with no copy and no
 * cap, so callers must notify the adapter after changing it. A null or empty list shows nothing.
 */
package com.garneza.soundclub.cards;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garneza.soundclub.R;
import com.garneza.soundclub.jsondata.OnLineSound;

import java.util.List;

public class MainOpSoundListAdapter extends RecyclerView.Adapter {
    private static final String TAG = MainOpSoundListAdapter.class.getName();

    private List<OnLineSound> mSoundList;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_online_sound, parent, false);

        return new MainOpSoundViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final MainOpSoundViewHolder vh = (MainOpSoundViewHolder) holder;
        vh.onBindViewHolder(getItem(position));
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    private OnLineSound getItem(int position) {
        // Returns null only for an unset or empty list; any other position comes straight from the
        // list.
        return isEmpty() ? null : mSoundList.get(position);
    }

    @Override
    public int getItemCount(){
        return isEmpty() ? 0 : mSoundList.size();
    }

    public void setData(List<OnLineSound> list) {
        mSoundList = list;
    }

    public List<OnLineSound> getData() {
        return mSoundList;
    }

    private boolean isEmpty(){
        return mSoundList == null || mSoundList.size() == 0;
    }

}
