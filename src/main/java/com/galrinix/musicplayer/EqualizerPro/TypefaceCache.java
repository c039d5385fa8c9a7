/*
 * A lazily created single instance that maps font family names to Typeface objects. It creates
 * each typeface the first time it is asked for and then returns the stored copy.
 */
package com.galrinix.musicplayer.EqualizerPro;

import android.graphics.Typeface;
import android.support.v4.util.ArrayMap;

import com.galrinix.musicplayer.helper.MusicUtils;

import java.util.Map;

public class TypefaceCache {

	private final String defaultFontName = "Roboto-Medium.ttf";

	private static TypefaceCache instance;
	private final Map<String, Typeface> typefaces;

	private TypefaceCache() {
		this.typefaces = new ArrayMap<>();
	}

	public static TypefaceCache getInstance() {
		if (instance == null) {
			instance = new TypefaceCache();
		}

		return instance;
	}

	public Typeface getTypeface(String typeface) {
		Typeface tf = this.typefaces.get(typeface);
		// A cached null looks the same as a miss here. So "sans-serif-medium" before Lollipop is
		// looked up again on every call and still returns null.
		if (tf == null) {
			// Not cached yet: create it and remember it.
			switch (typeface) {
				case "sans-serif-medium":
					if (MusicUtils.isAtLeastLollipop()) {
						tf = Typeface.create("sans-serif-medium", Typeface.NORMAL);
					}
					break;
				case "sans-serif-light":
					tf = Typeface.create("sans-serif-light", Typeface.NORMAL);
					break;
				case "sans-serif":
					tf = Typeface.create("sans-serif", Typeface.NORMAL);
					break;
				// Any other name, for example "serif", gets plain sans-serif, which is then stored
				// under the name that was asked for.
				default:
					tf = Typeface.create("sans-serif", Typeface.NORMAL);
					break;
			}
			this.typefaces.put(typeface, tf);
		}
		return tf;
	}
}
