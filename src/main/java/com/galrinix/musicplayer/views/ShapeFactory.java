/*
 * Builds a solid filled ShapeDrawable shaped as a rectangle with the same corner radius on all
 * four corners, in the given color.
 */
package com.galrinix.musicplayer.views;

import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

public class ShapeFactory {

    public static ShapeDrawable createRoundedDrawable(int color, float radius){
        // The eight values are x and y radius pairs for the four corners, in order from top left
        // clockwise.
        float[] radii = {radius, radius, radius,radius, radius, radius, radius, radius};
        // Null inset and inner radii give a filled shape with no hole.
        RoundRectShape roundRect = new RoundRectShape(radii, null, null);

        ShapeDrawable roundedShapeDrawable = new ShapeDrawable();
        roundedShapeDrawable.getPaint().setColor(color);
        roundedShapeDrawable.setShape(roundRect);

        return roundedShapeDrawable;

    }
}
