/*
 * Base view holder for card lists: binding passes through a synchronized onBindViewHolder into the
 * subclass's onBindView, and the item view is dimmed to 70% opacity while selected and restored to
 * full opacity when cleared.
 */
package com.garneza.soundclub.cards;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class AbstractCardListViewHolder extends RecyclerView.ViewHolder{

    private static final String TAG = AbstractCardListViewHolder.class.getSimpleName();

    public AbstractCardListViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void onBindView(CardObject o);

    public synchronized void onBindViewHolder(CardObject o){
        onBindView(o);
    }
    
    private static final  float SELECTED_STATE_ALPHA = 0.7f;
    private static final float NORMAL_STATE_ALPHA = 1f;

    public void onItemSelected() {
        itemView.setAlpha(SELECTED_STATE_ALPHA);
    }

    public void onItemClear() {
        itemView.setAlpha(NORMAL_STATE_ALPHA);
    }

    @Override
    public String toString() {
        // Shows only the identity hash code, so two holders print differently even when bound to
        // equal data.
        return "{" + this.hashCode() + "}";
    }
}
