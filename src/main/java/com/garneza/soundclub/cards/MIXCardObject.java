/*
 * Card data that adds a title string to CardObject and appends it to the parent's toString output.
 */
package com.garneza.soundclub.cards;

public class MIXCardObject extends CardObject {

    public String title;

    @Override
    public String toString() {
        String str = super.toString();
        str += " title:"+title;
        return str;
    }
}
