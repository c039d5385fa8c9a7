/*
 * A rounded rectangle view filled with one fixed opaque color and drawn at half opacity. The
 * corner radius is passed to the constructor.
 */
package com.galrinix.musicplayer.views;

import android.content.Context;
import android.graphics.Color;
import android.widget.RelativeLayout;

public class ColorBlock extends RelativeLayout {

    private Context context;
    private float radius;

    public ColorBlock(Context con, float radius){
        super(con);
        context = con; this.radius = radius;
        applyStyle();
    }
    public void applyStyle()
    {
        setBackground(ShapeFactory.createRoundedDrawable(Color.argb(255, 0, 150, 136), radius));
        // This sets the view's opacity to 0.5. LoadingIndicator later changes it on each frame.
        setAlpha(0.5f);
    }
}
