/* Stand-in for the NestFullListView library's view holder: one inflated row plus a cache of
   the views found in it. */
package com.mcxtzhang.nestlistview;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

public class NestFullViewHolder {

    private final SparseArray<View> views = new SparseArray<>();
    private final Context context;
    private final View convertView;

    public NestFullViewHolder(Context context, View convertView) {
        this.context = context;
        this.convertView = convertView;
    }

    public View getConvertView() {
        return convertView;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = convertView.findViewById(viewId);
            if (view != null) {
                views.put(viewId, view);
            }
        }
        return (T) view;
    }

    public NestFullViewHolder setText(int viewId, String text) {
        TextView textView = getView(viewId);
        textView.setText(text);
        return this;
    }

    public NestFullViewHolder setOnClickListener(int viewId, View.OnClickListener listener) {
        View view = getView(viewId);
        view.setOnClickListener(listener);
        return this;
    }
}
