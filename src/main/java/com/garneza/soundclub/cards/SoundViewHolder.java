/*
 * Shows one locally held MixSound as a title and a cover and opens it in SoundPlayActivity on a
 * tap. The cover comes from the cover path of the item's first Sound: a bare name is read from the
 * app's assets, a path with a slash from the file system. The decoded bitmap is stored on the
 * MixSound, so later binds of the same item reuse it instead of reading again.
 */
package com.garneza.soundclub.cards;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garneza.soundclub.R;
import com.garneza.soundclub.SoundPlayActivity;
import com.garneza.soundclub.player.Category;
import com.garneza.soundclub.player.MixSound;
import com.garneza.soundclub.player.Sound;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SoundViewHolder extends RecyclerView.ViewHolder {
    private static final String TAG = SoundViewHolder.class.getSimpleName();
    private ImageView mCover;
    private TextView mTitle;

    public SoundViewHolder(View itemView) {
        super(itemView);
        mTitle = (TextView) itemView.findViewById(R.id.title);
        mCover = (ImageView) itemView.findViewById(R.id.cover);
    }

    public synchronized void onBindViewHolder(final MixSound item) {
        onBindView(item);
    }

    public void onBindView(final MixSound item) {
        mTitle.setText(item.getTitle());
        // The item needs at least one sound; only the first one's cover path is used.
        Sound s = item.getSounds().get(0);
        String path = s.getCoverPath();

        // A failed decode leaves the stored bitmap null, so the read is tried again on the next
        // bind.
        if (item.getCoverBitmap() == null) {
            // a bare file name refers to a bundled asset, a path to a downloaded file
            if (!path.contains("/")) {
                try {
                    InputStream is = new BufferedInputStream(mCover.getResources().getAssets().open(path));
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                    item.setCoverBitmap(bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    InputStream in = new BufferedInputStream(new FileInputStream(path));
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    item.setCoverBitmap(bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // A null bitmap clears the image, so a recycled row does not keep the previous item's
        // cover.
        mCover.setImageBitmap(item.getCoverBitmap());
        // Set on every bind so the listener captures the item now shown, not one from an earlier
        // bind of this recycled holder.
        mCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mCover.getContext(), SoundPlayActivity.class);
                intent.putExtra("MixSoundId", item.getId());
                // MIXFLAG is true only for items in the mix category.
                intent.putExtra("MIXFLAG", item.getCategory() == Category.CATEGORY_MIXSOUND);
                mCover.getContext().startActivity(intent);
            }
        });
    }

}
