/*
 * LinearLayout that ignores requests to scroll it into view: requestRectangleOnScreen returns
 * false without passing the request to its parents.
 */
package com.galrinix.musicplayer.CustomUI;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class NonScrollLayout extends LinearLayout {

    public NonScrollLayout(final Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean requestRectangleOnScreen(Rect rectangle, boolean immediate) {
        return false;
    }

}
