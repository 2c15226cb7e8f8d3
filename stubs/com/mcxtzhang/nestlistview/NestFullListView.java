/* Stand-in for the NestFullListView library's NestFullListView: a vertical LinearLayout that
   inflates and binds one row per adapter item (no recycling). */
package com.mcxtzhang.nestlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

public class NestFullListView extends LinearLayout {

    public NestFullListView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public NestFullListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public NestFullListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
    }

    public void setAdapter(NestFullListViewAdapter<?> adapter) {
        removeAllViews();
        if (adapter != null) {
            bindRows(adapter);
        }
    }

    private <T> void bindRows(NestFullListViewAdapter<T> adapter) {
        List<T> datas = adapter.getDatas();
        if (datas == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < datas.size(); i++) {
            View row = inflater.inflate(adapter.getItemLayoutId(), this, false);
            NestFullViewHolder holder = new NestFullViewHolder(row);
            adapter.onBind(i, datas.get(i), holder);
            addView(row);
        }
    }
}
