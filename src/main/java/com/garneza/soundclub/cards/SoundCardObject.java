/*
 * Card data pairing one Category with its list of MixSound items; toString adds the category title
 * and the list to the parent's text, so category must be set.
 */
package com.garneza.soundclub.cards;

import com.garneza.soundclub.player.Category;
import com.garneza.soundclub.player.MixSound;

import java.util.ArrayList;

public class SoundCardObject extends CardObject {

    public Category category;
    public ArrayList<MixSound> mixSounds;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(super.toString());
        sb.append(" category:" + category.getTitle());
        sb.append(" mixSounds:" + mixSounds);
        return sb.toString();
    }
}
