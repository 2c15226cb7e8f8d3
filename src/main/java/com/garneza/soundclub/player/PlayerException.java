/*
 * Checked exception whose toString returns the message given to its constructor.
 */
package com.garneza.soundclub.player;

public class PlayerException extends Exception {

	private String message;

	public PlayerException(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return message;
	}

}
