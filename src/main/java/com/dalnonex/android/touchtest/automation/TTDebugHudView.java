/*
 * Transparent overlay laid over a WebView that marks a touch point with a translucent red 20-pixel
 * square while TTLog.s_debugHud is set. show() keeps one overlay per WebView in a static map,
 * creating and attaching it on first use and then moving the highlight. Detaching the overlay
 * removes its map entry, so a later show() builds a fresh one. onTouchEvent returns false, so
 * touches reach the views beneath.
 */
package com.dalnonex.android.touchtest.automation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;

import com.dalnonex.android.touchtest.TTLog;

import java.util.HashMap;
import java.util.Map;

public class TTDebugHudView extends View
{
    private static Map<WebView, TTDebugHudView> hudViews = new HashMap<WebView, TTDebugHudView>();

    private Paint paint;
    private Rect highlightRect;
    private WebView webView;

    public static void show(Context context, PointF position, WebView parentView)
    {
        TTDebugHudView hud = hudViews.get(parentView);
        if (hud == null)
        {
            hud = new TTDebugHudView(context);
            // Sized to the WebView's width and height at creation, placed at offset 0,0.
            ViewGroup.LayoutParams params = new AbsoluteLayout.LayoutParams(parentView.getWidth(), parentView.getHeight(), 0, 0);
            hud.setLayoutParams(params);
            parentView.addView(hud);
            hudViews.put(parentView, hud);
        }

        hud.positionHighlight(position);
        // Remembered so onDetachedFromWindow() removes the matching map entry.
        hud.webView = parentView;
    }

    private TTDebugHudView(Context context)
    {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);
        if (TTLog.s_debugHud)
        {
            paint = new Paint();
            if (TTLog.s_debugHud)
            {
                paint.setColor(Color.RED);
                // Alpha 90 of 255 keeps the content underneath visible.
                paint.setAlpha(90);
            }
            else
            {
                paint.setAlpha(0);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Never consume touches; they pass through to the views below.
        return false;
    }

    private void positionHighlight(PointF position)
    {
        if (TTLog.s_debugHud)
        {
            Rect oldHighlightRect = highlightRect;
            // A square centred on the point. For (100.7, 50.2) the casts give 100 and 50, so the
            // rect is 90,40 to 110,60.
            highlightRect = new Rect((int)position.x - 10, (int)position.y - 10,
                                     (int)position.x + 10, (int)position.y + 10);
            // Both new and old rects are invalidated, so the square draws at its new place and is
            // erased from the old one.
            invalidate(highlightRect);
            if (oldHighlightRect != null)
            {
                invalidate(oldHighlightRect);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (TTLog.s_debugHud)
        {
            canvas.drawRect(highlightRect, paint);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        hudViews.remove(webView);
        super.onDetachedFromWindow();
    }
};
