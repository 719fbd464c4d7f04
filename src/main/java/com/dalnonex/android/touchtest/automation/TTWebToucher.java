package com.dalnonex.android.touchtest.automation;

import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import com.dalnonex.android.touchtest.TTAbstractScreenShot;
import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriverException;
import com.dalnonex.android.touchtest.TouchTestHelper;
import com.dalnonex.android.touchtest.automation.elements.TTNativeElement;
import com.dalnonex.android.touchtest.touchlocator.TTAUTJavaScriptEvaluator;

import java.util.LinkedList;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The touch injection facility used when the user interacts with WebViews.
 * @exclude
 */
public class TTWebToucher {

    /**
     * Taps the web element found by the given locator.
     * @param webView the WebView containing the element.
     * @param locator A TouchTest locator
     * @param offsetX The x offset from the element top left edge. If -1 the center will be targeted.
     * @param offsetY The y offset from the element top left edge. If -1 the center will be targeted.
     * @param count the number of taps
     * @exclude
     */
    public static void webTap(final WebView webView, final String locator, final float offsetX, final float offsetY, final int count){
        // Must be called off the main thread, because getViewLocationFromJS throws
        // TouchTestDriverException there.
        TTToucher.tap(1.0f, webView, getViewLocationFromJS(webView, locator, offsetX, offsetY).point, 20l, count);
    }

    /**
     * Pans starting at the web element found by the given locator.
     * @param webView the WebView containing the element.
     * @param locator A TouchTest locator
     * @param offsetX The x offset from the element top left edge. If -1 the center will be targeted.
     * @param offsetY The y offset from the element top left edge. If -1 the center will be targeted.
     * @param panData the precision data describing the pan
     * @throws java.lang.Exception
     * @exclude
     */
    public static void webPan(final WebView webView, final String locator, final float offsetX, final float offsetY, final String panData) throws Exception{

        final TTAbstractScreenShot.TTResultHolder resultHolder = getViewLocationFromJS(webView, locator, offsetX, offsetY);
        final TTAbstractScreenShot.TTResultHolder invokeResultsOnMainThread = new TTAbstractScreenShot.TTResultHolder();

        // The WebView scale is read on the UI thread and handed back through the holder. It is
        // then used to scale the pan data.
        TouchTestHelper.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                invokeResultsOnMainThread.floatValue = webView.getScale();
            }
        });

        LinkedList<TTToucher.TTMotionEventPlayer> frames = TTNativeElement.parsePrecisionData(panData, invokeResultsOnMainThread.floatValue);
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		Rect visibleFrame = new Rect();
		
		TTActivityManager.getInstance().getCurrentActivity().getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		webView.getWindowVisibleDisplayFrame(visibleFrame);

		// Ratio of the visible window width to the full display width. For example, a 540-pixel
		// visible frame on a 1080-pixel display gives 0.5.
		float scale = (float) visibleFrame.width() / displayMetrics.widthPixels;

        TTToucher.pan(scale, webView, resultHolder.point, frames);
    }

    /**
     * Parses the element bounds (JSON with x, y, w and h) returned by the TouchTest locator
     * and computes the touch point, scaled by the given WebView scale.
     * An offset of -1 targets the center of the element.
     * @param jsonData the String containing the data provided by the Touch Locator Android side library
     */
    private static PointF computeLocatorPoint(String jsonData, float scale, float offsetX, float offsetY) throws Exception{
        // The locator bounds are multiplied by the WebView scale before the offset is added. With
        // scale 2, x 10, w 40 and offsetX -1: x becomes 20, w becomes 80, and the point is 20 + 40
        // = 60. With offsetX 5 it is 20 + 10 = 30. A missing key throws JSONException.
        JSONTokener jsonTokener =
                new JSONTokener(jsonData);

        JSONObject jsonObject =
                new JSONObject(jsonTokener);

         // Scroll offsets stay zero, so no scroll correction is added to the reported bounds.
         float scrollX = 0;
         float scrollY = 0;

        float h =
                (float)(scale * (jsonObject.getDouble("h")));

        float w =
                (float)(scale * (jsonObject.getDouble("w")));

        float x =
                (float)(scale * (jsonObject.getDouble("x")));

        float y =
                (float)(scale * (jsonObject.getDouble("y")));

        // Only exactly -1 means the center. Any other value, including other negatives, is an
        // offset scaled like the bounds.
        float pixelsToAddToX =
                (offsetX == -1) ?
                        (w/2) :
                        (scale * offsetX);

        float pixelsToAddToY =
                (offsetY == -1) ?
                        (h/2) :
                        (scale * offsetY);

        float computedX = scrollX + x + pixelsToAddToX;
        float computedY = scrollY + y + pixelsToAddToY;


        return new PointF(computedX, computedY);
    }

    // Runs the locator JavaScript on the UI thread; must not be called from the main thread.
    public static TTAbstractScreenShot.TTResultHolder getViewLocationFromJS(final WebView webView, final String locator, final float offsetX, final float offsetY){
        final TTAbstractScreenShot.TTResultHolder resultHolder = new TTAbstractScreenShot.TTResultHolder();

        Runnable r = new Runnable() {

            @Override
            public void run() {
                // The locator is placed inside a double-quoted JavaScript string. Backslashes are
                // escaped first, so the backslashes added before quotes are not doubled again: a"b
                // becomes a\"b.
                resultHolder.string = TTAUTJavaScriptEvaluator.getInstance().execute(webView, "javascript:window.TouchTestLocator.inspectWithLocator(\""+locator.replace("\\", "\\\\").replace("\"", "\\\"")+"\");");
                TTLog.log("webTap element bounded by rect " + resultHolder.string);
                // A null result means the locator gave nothing, and point stays null.
                if (resultHolder.string != null) {
                    float scale = webView.getScale();
                    try {
                        TTLog.debug("Webview scale at " + scale);
                        TTLog.debug("Webview scrolled at " + webView.getScrollX() + ", " + webView.getScrollY());

                        PointF p = computeLocatorPoint(resultHolder.string, scale, offsetX, offsetY);

                        TTLog.debug("Action starting at " + p.x + ", " +p.y);

                        TTDebugHudView.show(
                                TTActivityManager.getInstance().getCurrentActivity().getActivity(),
                                p,
                                webView);
                        resultHolder.point = p;
                    } catch(Exception e) {
                        TTLog.log("Caught Exception: ", e);
                    }
                } else {
                    TTLog.log("No result from TouchTestLocator");
                }
            }

        };

        // The check runs before anything is posted. This exception reaches the caller directly
        // instead of being stored in the holder.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new TouchTestDriverException("This should not run on the main thread", new RuntimeException("This should not run on the main thread"));
        }
        try {
            TouchTestHelper.runOnUiThread(r);
        } catch (Exception e) {
            // Failures while posting are stored in the holder rather than thrown, so callers must
            // check exception as well as point.
            resultHolder.exception = e;
        }
        return resultHolder;
    }

}
