/*
 * Shows one sound's cover in a mix's cover strip, loading the bitmap on its first bind and caching
 * it on the Sound so that later binds reuse it.
 */
package com.garneza.soundclub.cards;

import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.garneza.soundclub.R;
import com.garneza.soundclub.SoundStore;
import com.garneza.soundclub.player.Sound;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MIXCoversViewHolder extends RecyclerView.ViewHolder{
    private static final String TAG = MIXCoversViewHolder.class.getSimpleName();

    private ImageView mCover;

    public MIXCoversViewHolder(View itemView) {
        super(itemView);

        mCover = (ImageView) itemView.findViewById(R.id.cover);
    }

    public synchronized void onBindViewHolder(Sound sound) {
        onBindView(sound);
    }

    public void onBindView(Sound sound) {
        if(sound.getCoverBitmap()==null){
            try {
                String path = sound.getCoverPath();
                // A path with a slash is cut down to its last segment and loaded through
                // SoundStore, so a path ending in /covers/a.png passes a.png. A path without a
                // slash is opened as an asset and decoded here, and its stream is closed after the
                // decode.
                if(path.contains("/")){
                    sound.setCoverBitmap(SoundStore.loadCoverBitmap(mCover.getContext(),
                            path.substring(path.lastIndexOf("/")+1)));
                }else{
                    InputStream in = new BufferedInputStream(mCover.getContext().getAssets().open(sound.getCoverPath()));
                    sound.setCoverBitmap(BitmapFactory.decodeStream(in));
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // On a load failure the image view is cleared, so a recycled cell does not keep
                // showing the previous cover.
                mCover.setImageBitmap(null);
                return;
            }
        }
        // Reached with a cached bitmap or right after a load; if the decode returned null, this
        // clears the view as well.
        mCover.setImageBitmap(sound.getCoverBitmap());
    }

}
