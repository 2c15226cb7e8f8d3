/*
 * Home page built from cards for local content: saved sounds, saved sound mixes, marked videos and
 * an ad card. onFinishInflate looks the cards up and takes the shared content cache. refresh binds
 * each content card and hides the mix and video cards when they have nothing to show, and destroy
 * forwards onDestroy to the sounds, mix and video cards.
 */
package com.garneza.soundclub;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.garneza.soundclub.cards.LocalCardAD;
import com.garneza.soundclub.cards.LocalCardMarkVideo;
import com.garneza.soundclub.cards.LocalCardMixSound;
import com.garneza.soundclub.cards.LocalCardSounds;

public class PageLocal extends AbstractHomeSubPage implements View.OnClickListener {

    private static final String TAG = PageLocal.class.getSimpleName();

    private LocalCardAD adCard;
    private LocalCardSounds soundsCard;
    private LocalCardMarkVideo markVideoCard;
    private LocalCardMixSound mixSoundsCard;
    private ContentCache dataStore;

    public PageLocal(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageLocal(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        dataStore = ContentCache.getInstance();

        mixSoundsCard = (LocalCardMixSound) findViewById(R.id.local_card_mixsounds);
        markVideoCard = (LocalCardMarkVideo) findViewById(R.id.local_card_markvideo);
        soundsCard = (LocalCardSounds) findViewById(R.id.local_card_sounds);
        adCard = (LocalCardAD) findViewById(R.id.local_card_ad);
    }

    @Override
    public void refresh() {
        // Each refresh rebinds all three content cards from the current cache.
        bindSounds();
        bindMixSounds();
        bindMarkVideos();
    }


    @Override
    public void onPageSelected(boolean selected) {
    }

    @Override
    public void destroy() {
        soundsCard.onDestroy();
        mixSoundsCard.onDestroy();
        markVideoCard.onDestroy();
    }

    @Override
    public void onClick(View v) {
    }

    private void bindMixSounds() {

        // The mix card is bound and shown only when saved mixes exist; otherwise it is hidden.
        if (dataStore.getSavedMixSounds().size() != 0) {
            mixSoundsCard.bindData();
            mixSoundsCard.setVisibility(VISIBLE);
        } else {
            mixSoundsCard.setVisibility(GONE);
        }


    }

    private void bindSounds() {
        // The sounds card is bound with the activity field inherited from the base page and is
        // never hidden here.
        soundsCard.bindData(activity);
    }

    private void bindMarkVideos() {
        // The card's own bindData result decides visibility: true shows it, and false removes it
        // from the layout with GONE.
        if (markVideoCard.bindData()) {
            markVideoCard.setVisibility(VISIBLE);
        } else {
            markVideoCard.setVisibility(GONE);
        }
    }
}
