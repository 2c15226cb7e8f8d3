/* Stand-in for the NestFullListView library's view holder: one inflated row and the views in it. */
package com.mcxtzhang.nestlistview;

import android.view.View;
import android.widget.TextView;

public class NestFullViewHolder {

    private final View convertView;

    public NestFullViewHolder(View convertView) {
        this.convertView = convertView;
    }

    public View getView(int viewId) {
        return convertView.findViewById(viewId);
    }

    public NestFullViewHolder setText(int viewId, String text) {
        ((TextView) getView(viewId)).setText(text);
        return this;
    }

    public NestFullViewHolder setOnClickListener(int viewId, View.OnClickListener listener) {
        getView(viewId).setOnClickListener(listener);
        return this;
    }
}
