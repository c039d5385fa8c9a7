// Stand-in for the materialscrollbar library (not served here): the indicator bubble that a
// TouchScrollBar shows beside itself while it is dragged, holding the adapter's character.
package com.turingtechnologies.materialscrollbar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

public class a extends TextView {

    final int sizePx;

    public a(Context context) {
        super(context);
        sizePx = Math.round(56 * context.getResources().getDisplayMetrics().density);
        ShapeDrawable bubble = new ShapeDrawable(new OvalShape());
        bubble.getPaint().setColor(0xFF455A64);
        setBackground(bubble);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
    }
}
