// Stand-in for the materialiconlib icon view (not served here): an ImageView showing the
// placeholder shape of MaterialDrawableBuilder in the colour set.
package net.steamcrafted.materialiconlib;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MaterialIconView extends ImageView {

    private MaterialDrawableBuilder.IconValue icon;
    private int color = Color.WHITE;

    public MaterialIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        update();
    }

    public void setColor(int color) {
        this.color = color;
        update();
    }

    public void setIcon(MaterialDrawableBuilder.IconValue icon) {
        this.icon = icon;
        update();
    }

    private void update() {
        setImageDrawable(MaterialDrawableBuilder.with(getContext()).setIcon(icon).d(color).build());
    }
}
