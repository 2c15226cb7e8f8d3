/*
 * Binds one mix to a grid cell: its title, a cover decoded from the first sound's cover path, and
 * a tap on the cover that opens SoundPlayActivity. The decoded bitmap is stored on the mix itself,
 * so later binds of the same mix skip the decode. The holder keeps the last bound mix in a field,
 * and the click listener reads that field when the cover is tapped.
 */
package com.garneza.soundclub.cards;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garneza.soundclub.ContentCache;
import com.garneza.soundclub.R;
import com.garneza.soundclub.SoundPlayActivity;
import com.garneza.soundclub.SoundStore;
import com.garneza.soundclub.player.MixSound;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LocalSoundViewHolder extends RecyclerView.ViewHolder{
    private static final String TAG = LocalSoundViewHolder.class.getSimpleName();

    private ContentCache mSoundClubModel;
    private ImageView mCover;
    private TextView mTitle;
    private MixSound mixSound;

    public LocalSoundViewHolder(View itemView) {
        super(itemView);

        mSoundClubModel = ContentCache.getInstance();
        mTitle = (TextView) itemView.findViewById(R.id.title);
        mCover = (ImageView) itemView.findViewById(R.id.cover);
        // The listener is set once per holder and reads the mixSound field at tap time, so it
        // follows whichever mix was bound last.
        mCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoSoundPlayActivity(mixSound);
            }
        });
    }

    /**
     * Synchronized on the holder; it forwards straight to onBindView.
     */
    public synchronized void onBindViewHolder(MixSound mixSound) {
        onBindView(mixSound);
    }

    public void onBindView(MixSound item) {

        mixSound = item;
        mTitle.setText(mixSound.getTitle());

        // The mix must hold at least one sound, because the cover path is read from its first
        // sound.
        String imgpath = mixSound.getSounds().get(0).getCoverPath();
        if(mixSound.getCoverBitmap()==null){
            // Paths without a slash are treated as asset names; anything else is treated as a file
            // path. The stream is closed after decoding.
            if(!imgpath.contains("/")){
                try {
                    InputStream in = new BufferedInputStream(mTitle.getResources().getAssets().open(imgpath));
                    mixSound.setCoverBitmap(BitmapFactory.decodeStream(in));
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }else{
                try {
                    InputStream in = new BufferedInputStream(new FileInputStream(imgpath));
                    mixSound.setCoverBitmap(BitmapFactory.decodeStream(in));
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // If the open threw or decoding returned null, the stored bitmap is still null and this
        // clears the view.
        mCover.setImageBitmap(mixSound.getCoverBitmap());

        // A title background colour of 0 triggers SoundStore.applyPaletteColor on this mix, and
        // any non-zero value is left as it is.
        if(mixSound.getTitlebgcolor()==0)
            SoundStore.applyPaletteColor(mixSound);
    }

    private void gotoSoundPlayActivity(MixSound mixSound) {
        // A tap that comes before any mix has been bound does nothing.
        if(mixSound!=null){
            Intent it = new Intent(mTitle.getContext(), SoundPlayActivity.class);
            it.putExtra("MixSoundId",mixSound.getId());
            // MIXFLAG false sets this launch apart from the mix card, which sends true; the
            // SendFrom value is passed as it is.
            it.putExtra("SendFrom",16);
            it.putExtra("MIXFLAG",false);
            mTitle.getContext().startActivity(it);
        }
    }

}
