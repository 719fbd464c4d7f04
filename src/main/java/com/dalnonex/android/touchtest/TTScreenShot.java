/*
 * Captures the current activity's popup view as a bitmap for screenshots and exposes the current
 * activity's decor view.
 */
package com.dalnonex.android.touchtest;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Stack;

/**
 * TouchTest screen shot
 */
public final class TTScreenShot extends TTAbstractScreenShot {


    private static int windowOffsetY = 0;
    
    public static void getTopDialog(ArrayList<View> drawingCacheToDestroy,
            Stack<TTBitmapDataHolder> popoverBitmap) {
        final TTCurrentActivity currentActivity = TTActivityManager.getInstance().getCurrentActivity();
        // Nothing is captured without a current activity or popup, and only ViewGroup popups are
        // captured.
        if (currentActivity == null || currentActivity.getPopup() == null)
            return;
        final View view = currentActivity.getPopup();
        if (view instanceof ViewGroup) {
            // The cast relies on the popup being attached as a window, since its layout params
            // must be WindowManager.LayoutParams.
            final WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) view.getLayoutParams();
            if (view != null) {
                final int[] locationOnScreen = new int[2];
                view.getLocationInWindow(locationOnScreen);
                // The location is taken within the window, and its y is shifted up by
                // windowOffsetY.
                locationOnScreen[1] -= windowOffsetY;
                popoverBitmap.push(new TTBitmapDataHolder(captureView(view, false),
                        locationOnScreen, layoutParams));
                drawingCacheToDestroy.add(view);
            }
        }
    }

    /**
     * Returns null when there is no current activity.
     */
    public static View getCurrentActivityRootView() {
        if (TTActivityManager.getInstance().getCurrentActivity() != null) {
            return TTActivityManager.getInstance().getCurrentActivity().getActivity().getWindow()
                    .getDecorView();
        }
        return null;
    }

}
