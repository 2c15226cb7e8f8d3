/*
 * Cover card item that adds a separate covertitle string to the base card fields.
 */
package com.garneza.soundclub.cards;

public class CoverCardObject extends CardObject {

    // Cover标题
    public String covertitle;
}
