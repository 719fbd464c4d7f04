package com.dalnonex.android.utils;

import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * View helpers shared by hit testing, the touch locator and automation.
 */
public final class TTUtils {

    /** Returned by getAndroidBackgroundColor when the view has no visible background. */
    public static final int NO_BACKGROUND = PixelFormat.TRANSPARENT;

    private TTUtils() {
    }

    /**
     * @return the bounds of the view in window coordinates
     */
    public static Rect getBounds(View view) {
        int[] loc = new int[2];
        view.getLocationInWindow(loc);
        // Uses the measured size, not the laid-out size. A location of (10, 20) with a 100x50
        // measure gives Rect(10, 20, 110, 70).
        return new Rect(loc[0], loc[1], loc[0] + view.getMeasuredWidth(), loc[1] + view.getMeasuredHeight());
    }

    public static float getAlpha(View view) throws Exception {
        return view.getAlpha();
    }

    /**
     * @return the background color of the view as #AARRGGBB, or null when the view has no color background
     */
    public static String getBackgroundColor(View view) throws Exception {
        Drawable background = view.getBackground();
        if (background instanceof ColorDrawable) {
            // %08X keeps leading zeros, so 0x80FF0000 gives #80FF0000 and 0x0000FF00 gives
            // #0000FF00.
            return String.format("#%08X", ((ColorDrawable) background).getColor());
        }
        return null;
    }

    /**
     * @return the color of a color background, -2 (NO_BACKGROUND) when the view has no background or a
     *         fully transparent one, else the background drawable's opacity (a PixelFormat constant)
     */
    public static int getAndroidBackgroundColor(View view) throws Exception {
        Drawable background = view.getBackground();
        if (background == null) {
            return NO_BACKGROUND;
        }
        if (background instanceof ColorDrawable) {
            int color = ((ColorDrawable) background).getColor();
            // A color with alpha 0 counts as no background.
            return Color.alpha(color) == 0 ? NO_BACKGROUND : color;
        }
        // Other drawables yield their opacity, which can itself be PixelFormat.TRANSPARENT, the
        // same value as NO_BACKGROUND.
        return background.getOpacity();
    }
}
