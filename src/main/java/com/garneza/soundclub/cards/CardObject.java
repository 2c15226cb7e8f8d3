/*
 * Plain data item for one card in a list: a title, its list position, a view type taken from the
 * ITEM_TYPE constants, and a flag saying whether the card may be moved.
 */
package com.garneza.soundclub.cards;

public class CardObject {

    /**
     * Values for the type field, from 0 to 3.
     */
    public final static int ITEM_TYPE_COVER = 0;
    public final static int ITEM_TYPE_SOUNDS = 1;
    public final static int ITEM_TYPE_AD = 2;
    public final static int ITEM_TYPE_MIXSOUNDS = 3;

    public String title;
    public int position;
    public int type;
    private boolean isDisableMove;

    public boolean isDisableMove() {
        return isDisableMove;
    }

    public void setDisableMove(boolean disableMove) {
        isDisableMove = disableMove;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public String toString() {
        return "title:" + title + " position:" + position;
    }
}
