/*
 * Icon view that never asks its scrolling ancestors to bring it on screen:
 * requestRectangleOnScreen returns false without passing the request up.
 */
package com.galrinix.musicplayer.CustomUI;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import net.steamcrafted.materialiconlib.MaterialIconView;

public class NonScrollImageView extends MaterialIconView {

    public NonScrollImageView(final Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean requestRectangleOnScreen(Rect rectangle, boolean immediate) {
        return false;
    }

}
