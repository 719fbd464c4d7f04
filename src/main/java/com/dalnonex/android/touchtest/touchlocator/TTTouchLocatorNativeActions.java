/*
 * Provides the native-view side of the locator UI: the current activity, its decor view as the
 * root, the JSON of all locators for a touched view, and what happens when a locator is chosen.
 * onUse reads the uid and name, then branches on the locator mode. The two screenshot modes turn
 * the locator off, capture an image and send it with the locator, while any other mode sends the
 * locator alone.
 */
package com.dalnonex.android.touchtest.touchlocator;

import android.view.View;
import android.webkit.WebView;

import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TTCurrentActivity;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TTScreenShot;
import com.dalnonex.android.touchtest.automation.TTAutomationTaskHandler;
import com.dalnonex.android.touchtest.locator.Locator;
import com.dalnonex.android.touchtest.recording.TTRecorder;

public class TTTouchLocatorNativeActions implements TTTouchLocatorActions {

    // --------------------------------------------------
    // Implementation of TTTouchLocatorActions
    // --------------------------------------------------
    
    public TTCurrentActivity getCurrentActivity() {
        return TTActivityManager.getInstance().getCurrentActivity();
    }

    public View getRootView() {
        return TTActivityManager.getInstance().getCurrentActivity().getDecorView();
    }
    
    public String getLocators(View touchedView) {
        // Collects every locator for the touched view relative to the decor view and serialises
        // them as JSON.
        return TTRecorder.getAllLocator(getRootView(), touchedView, false, "LOCATOR", false).toJson();
    }

    public void onUse(View touchedView, Locator locator) {
        String uid  = TTTouchLocator.getUid();
        String name = TTTouchLocator.getName();
        
        switch(TTTouchLocator.getMode()) {
            case TouchTestLocatorValidationScreenshotMode:
                String captureMode = TTTouchLocator.getCaptureMode();
                // The locator is switched off before the capture is tried, so it stays off even
                // when capturing fails.
                TTTouchLocator.setEnabled(false, null, null, null, null, null, null); // Turn the locator off
                
                try {
                    // Frame locators, or the "frameViews" capture mode, are captured by bounds;
                    // any other locator captures just the touched view.
                    if(locator.getValue().startsWith("frame") || captureMode.equals("frameViews")) {
                        TTRecorder.sendScreenshotAndDeactivateTouchTestLocator(TTAutomationTaskHandler.getScreenshotWithBounds(locator.getValue(), captureMode), locator, uid, name);
                    } else {
                        TTRecorder.sendScreenshotAndDeactivateTouchTestLocator(TTScreenShot.screenshot(touchedView), locator, uid, name);
                    }
                } catch(Exception error) {
                    TTLog.logInfo("Cannot capture screenshot", error);
                }
                break;
                
            case TouchTestLocatorValidationWebScreenshotMode:
                TTTouchLocator.setEnabled(false, null, null, null, null, null, null); // Turn the locator off
                
                try {
                    if(!locator.getValue().startsWith("frame")) {
                        // The touched view must be a WebView here; otherwise the cast throws, and
                        // the exception is caught and logged below.
                        TTRecorder.sendScreenshotAndDeactivateTouchTestLocator(TTScreenShot.screenshotWebView((WebView)touchedView, locator.getValue()), locator, uid, name);
                    } else {
                        // Strips "frame=" and the braces, then splits on commas into x, y, width
                        // and height. Example: "frame={{10,20},{300,40}}" becomes 10, 20, 300, 40.
                        // A value without four integers throws, and the error is logged.
                        String values[] = locator.getValue().replaceAll("frame=", "").replace("{", "").replace("}", "").split(",");
                        TTRecorder.sendScreenshotAndDeactivateTouchTestLocator(TTScreenShot.screenshotWebView((WebView)touchedView,
                                                                                                             Integer.parseInt(values[0]),
                                                                                                             Integer.parseInt(values[1]),
                                                                                                             Integer.parseInt(values[2]),
                                                                                                             Integer.parseInt(values[3])),
                                                                               locator, uid, name);
                    }
                } catch(Exception error) {
                    TTLog.logInfo("Cannot capture screenshot", error);
                }
                break;
                
            default:
                // Every other mode sends the locator with no screenshot.
                TTRecorder.sendLocatorsAndDeactivateTouchTestLocator(locator, uid, name);
                break;
        }
    }
}
