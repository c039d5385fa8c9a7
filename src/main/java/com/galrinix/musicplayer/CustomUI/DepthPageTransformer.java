package com.galrinix.musicplayer.CustomUI;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * The page leaving to the left slides away as usual; the page coming in from the right fades in
 * and grows from 75% size, as if rising from below.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View page, float position) {
        int pageWidth = page.getWidth();

        if (position < -1 || position > 1) {
            // Off screen on either side.
            page.setAlpha(0f);
        } else if (position <= 0) {
            page.setAlpha(1f);
            page.setTranslationX(0f);
            page.setScaleX(1f);
            page.setScaleY(1f);
        } else {
            page.setAlpha(1 - position);
            // Counters the default slide so the page stays in place while it scales.
            page.setTranslationX(pageWidth * -position);
            float scale = MIN_SCALE + (1 - MIN_SCALE) * (1 - position);
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }
}
