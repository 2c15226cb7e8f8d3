/*
 * Ad card item that declares its own title, which hides CardObject.title when accessed through an
 * AdCardObject reference.
 */
package com.garneza.soundclub.cards;

public class AdCardObject extends CardObject {

    public String title;
}
