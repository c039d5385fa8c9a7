// Stand-in for the materialiconlib icon library (not served here): builds a plain placeholder
// shape per icon, in the colour and size set, instead of the library's vector icons.
package net.steamcrafted.materialiconlib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.PathShape;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;

public class MaterialDrawableBuilder {

    // One shape per icon, so the states of a button (repeat off / one / all) look different.
    public enum IconValue {
        SHUFFLE, REPEAT, REPEAT_ONCE, REPEAT_OFF
    }

    private final Context context;
    private IconValue icon;
    private int color = Color.BLACK;
    private int sizePx = -1;

    private MaterialDrawableBuilder(Context context) {
        this.context = context;
    }

    public static MaterialDrawableBuilder with(Context context) {
        return new MaterialDrawableBuilder(context);
    }

    public MaterialDrawableBuilder setIcon(IconValue icon) {
        this.icon = icon;
        return this;
    }

    // colour of the icon
    public MaterialDrawableBuilder d(int color) {
        this.color = color;
        return this;
    }

    // size of the icon in dp
    public MaterialDrawableBuilder b(int sizeDp) {
        this.sizePx = Math.round(sizeDp * context.getResources().getDisplayMetrics().density);
        return this;
    }

    public Drawable build() {
        ShapeDrawable drawable = new ShapeDrawable(shapeFor(icon));
        drawable.getPaint().setColor(color);
        drawable.setIntrinsicWidth(sizePx);
        drawable.setIntrinsicHeight(sizePx);
        return drawable;
    }

    private static Shape shapeFor(IconValue icon) {
        if (icon == null) {
            return new OvalShape();
        }
        switch (icon) {
            case REPEAT:
                return new RectShape();
            case REPEAT_ONCE: {
                Path diamond = new Path();
                diamond.moveTo(50, 0);
                diamond.lineTo(100, 50);
                diamond.lineTo(50, 100);
                diamond.lineTo(0, 50);
                diamond.close();
                return new PathShape(diamond, 100, 100);
            }
            case REPEAT_OFF: {
                Path bar = new Path();
                bar.addRect(0, 40, 100, 60, Path.Direction.CW);
                return new PathShape(bar, 100, 100);
            }
            default:
                return new OvalShape();
        }
    }
}
