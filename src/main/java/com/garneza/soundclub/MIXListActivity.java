package com.garneza.soundclub;

import com.garneza.soundclub.player.MixSound;

import java.util.ArrayList;

/**
 * Lists all saved mixes; a tap opens the player in mix mode.
 */
public class MIXListActivity extends MoreLocalSoundsActivity {

    /**
     * Same screen as the local list, with only the title and the data swapped.
     */
    @Override
    protected int getTitleRes() {
        return R.string.all_mix;
    }

    @Override
    protected ArrayList<MixSound> loadSounds() {
        // A new list holding the cache's own mixes.
        return new ArrayList<>(ContentCache.getInstance().getSavedMixSounds());
    }
}
