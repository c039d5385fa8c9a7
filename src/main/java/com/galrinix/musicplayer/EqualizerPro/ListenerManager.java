package com.galrinix.musicplayer.EqualizerPro;

import java.util.ArrayList;
import java.util.List;

/**
 * A module for managing listeners.
 */
public class ListenerManager {

	public interface Listener {
	}

	private static ListenerManager instance;

	private List<Listener> listeners = new ArrayList<>();
	private StateCallback callback;

	private ListenerManager() {
	}

	/**
	 * The single instance is created on first call.
	 */
	public static ListenerManager getInstance() {
		if (instance == null) {
			instance = new ListenerManager();
		}

		return instance;
	}

	/**
	 * Add a new listener to the list.
	 */
	public void addListener(Listener listener) {
		// Duplicates are skipped, so each listener is held at most once.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}

		// onActive is sent on every add, duplicate or not.
		if (callback != null) {
			callback.onActive();
		}
	}

	/**
	 * Remove a listener from the listener list.  If the removal leaves no listeners left,
	 * the callback is notified that it is inactive.
	 */
	public void removeListener(Listener listener) {
		if (listeners.contains(listener)) {
			listeners.remove(listener);
		}

		// Also fires when removing an unknown listener while the list is empty.
		if (listeners.isEmpty() && callback != null) {
			callback.onInactive();
		}
	}
}
