package com.galrinix.musicplayer.EqualizerPro;

/**
 * A callback for when listeners become active or when no active listeners remain.
 */
public interface StateCallback {
	/**
	 * Fires on every add, even for an already registered listener.
	 */
	void onActive();

	void onInactive();
}
