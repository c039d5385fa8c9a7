/*
 * A seek bar built on AppCompatSeekBar. It keeps a scale value that starts at 1 and holds an
 * accelerate-decelerate interpolator.
 */
package com.galrinix.musicplayer.EqualizerPro;

import android.content.Context;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;

public class SizableSeekBar extends AppCompatSeekBar {
	
	private float scale = 1.f;
	private AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
	
	public SizableSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SizableSeekBar(Context context) {
		// With null attributes, no XML values are applied.
		this(context, null);
	}
}
