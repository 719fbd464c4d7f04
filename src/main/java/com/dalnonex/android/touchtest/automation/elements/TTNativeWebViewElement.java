/*
 * Drives a WebView for automation in two ways: gestures such as taps and pans go through
 * TTWebToucher or synthesized MotionEvents, while most other actions and every query are sent as
 * JSON to a JavaScript evaluator in the page. Actions are maps built by the buildAction helpers
 * and handed to performAction, which pauses for waitInterval after each one. Queries wrap a
 * command map under the "output" key, and performOutput writes the parsed answer back into that
 * same map under "return", where the getters read it. Readiness is judged from
 * window.ttr_initialized and document.readyState, and webSelect works through the popup held by
 * the current activity.
 */
package com.dalnonex.android.touchtest.automation.elements;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.dalnonex.lib.json.JsonCodec;
import com.dalnonex.android.touchtest.TTAbstractScreenShot;
import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TTCurrentActivity;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriverException;
import com.dalnonex.android.touchtest.TouchTestHelper;
import com.dalnonex.android.touchtest.gesture.MotionEventJson;
import com.dalnonex.android.touchtest.automation.TTAutomation;
import com.dalnonex.android.touchtest.automation.TTAutomationTaskHandler;
import com.dalnonex.android.touchtest.automation.TTWebToucher;
import com.dalnonex.android.touchtest.locator.LocatorPath;
import com.dalnonex.android.touchtest.taskhandler.TTAbstractAutomationTaskHandler;
import com.dalnonex.android.touchtest.touchlocator.TTAUTJavaScriptEvaluator;

import java.io.EOFException;
import java.util.HashMap;
import java.util.Map;

/**
 * Wraps a WebView element so automation steps can target the page inside it instead of the native
 * view tree.
 */
public class TTNativeWebViewElement extends TTNativeElement {

  protected TTNativeWebViewElement(WebView view, boolean mainWindowChild) {
    super(view, mainWindowChild);
  }

  /**
   * Is the web page ready?
   */
  public boolean isReady() {
    String ttrInitializedJsFunction = "window.ttr_initialized";
    String readyStateJsFunction = "document.readyState";
    // Both values come back as strings, and Boolean.valueOf is true only for "true" in any letter
    // case, so null or any other text counts as not initialized.
    String ttrInitialized = TTAUTJavaScriptEvaluator.getInstance().getValue(getView(), ttrInitializedJsFunction);
    String readyState = TTAUTJavaScriptEvaluator.getInstance().getValue(getView(), readyStateJsFunction);
    String debugMsg = "ttrInitialized = " + ttrInitialized + ", readyState=" + readyState;
    TTLog.debug(debugMsg);
    boolean ttrInitializedBool = Boolean.valueOf(ttrInitialized);
    // The page counts as ready only when the page script has set ttr_initialized and the document
    // has fully loaded.
    boolean readyStateBool = "complete".equalsIgnoreCase(readyState);
    boolean ret = ttrInitializedBool && readyStateBool;
    debugMsg = "isReady = " + ret;
    TTLog.debug(debugMsg);
    
    return ret;
  }
  
  /**
   * Check if the webview is ready to run actions.
   */
  public boolean isInteractive() {
    String ttrInitializedJsFunction = "window.ttr_initialized";
    String readyStateJsFunction = "document.readyState";
    String ttrInitialized = TTAUTJavaScriptEvaluator.getInstance().getValue(getView(), ttrInitializedJsFunction);
    String readyState = TTAUTJavaScriptEvaluator.getInstance().getValue(getView(), readyStateJsFunction);
    String debugMsg = "ttrInitialized = " + ttrInitialized + ", readyState=" + readyState;
    TTLog.debug(debugMsg);
    boolean ttrInitializedBool = Boolean.valueOf(ttrInitialized);
    // Only the "interactive" state matches here, so a page that has reached "complete" makes this
    // method return false; isReady covers that state.
    boolean readyStateBool = "interactive".equalsIgnoreCase(readyState);
    boolean ret = ttrInitializedBool && readyStateBool;
    debugMsg = "isInteractive = " + ret;
    TTLog.debug(debugMsg);
    
    return ret;
  }

  @Override
  public WebView getView() {
    // The constructor passes only a WebView to the superclass, so the stored view is narrowed back
    // to WebView for the web calls below.
    return (WebView)super.getView();
  }
  
  public void webOpen(final String url) throws Exception {
    // loadUrl is posted to the UI thread, which is where WebView methods are expected to be
    // called.
    TouchTestHelper.runOnUiThread(new Runnable() {
		public void run() {
          getView().loadUrl(url);
        }
    });
  }
  
  /*
   * Tap element
   */
  public void webClick(String value, Map tapOptions) throws Exception {
    // The web page loaded counter is advanced before the tap goes out; webDoubleClick and
    // webSelect do the same before their taps.
    TTAutomation.nextWebPageLoadedCounter();
    // A value of -1 means no offset was given and is passed to TTWebToucher as it is.
    int offsetX = -1;
    int offsetY = -1;
    int tapCount = 1;
    if(tapOptions != null) {
      String offset = (String)tapOptions.get("tapOffset");
      // For "10,20" the offsets become 10 and 20; "10" has no comma and is ignored; for "a,5" the
      // first parse throws, so both stay -1; for "5,b" offsetX becomes 5 and offsetY stays -1.
      if(offset != null && offset.contains(",")) {
        try {
          String[] offsetArray = offset.split(",");
          offsetX = Integer.valueOf(offsetArray[0]);
          offsetY = Integer.valueOf(offsetArray[1]);
        } catch (Exception e) {
          TTLog.log("Invalid offset, must be x,y : " + offset);
        }
      }
      // tapCount arrives as text; non-numeric text falls back to one tap, while zero or negative
      // numbers are passed on unchanged.
      String intCount = (String)tapOptions.get("tapCount");
      if(intCount != null) {
        try {
          tapCount = Integer.parseInt(intCount);
        } catch (Exception e) {
          TTLog.log("tapCount parsing error ("+intCount+"), taking 1");
          tapCount = 1;
        }
      }
    }
    TTWebToucher.webTap(getView(), value, offsetX, offsetY, tapCount);
  }
  
  public void webPan(String value, String panOffset, String coordinateSystem) throws Exception {
    float offsetX = -1.0F;
    float offsetY = -1.0F;
    // There is no comma check here: "15" sets offsetX to 15, then reading the missing second part
    // throws, the catch logs it, and offsetY stays -1.
    if(panOffset != null) {
      try {
        String[] offsetArray = panOffset.split(",");
        offsetX = Float.parseFloat(offsetArray[0]);
        offsetY = Float.parseFloat(offsetArray[1]);
      } catch (Exception e) {
        TTLog.log("Invalid offset, must be x,y : " + panOffset);
      }
    }
    // A coordinate system starting with "[[[" is handed to TTWebToucher; null or any other value
    // falls through to a plain pixel pan.
    if(coordinateSystem != null && coordinateSystem.startsWith("[[[")) {
      TTWebToucher.webPan(getView(), value, offsetX, offsetY, coordinateSystem);
    }
    else {// just pan by pixels
      this.panByPixels(value, offsetX, offsetY);
    }
  }
  
  private void panByPixels(String locatorValue, float offsetX, float offsetY) throws Exception {
    // Offsets of -1 ask for the element's own point, which becomes the start of the pan.
    PointF point = TTWebToucher.getViewLocationFromJS(this.getView(), locatorValue, -1, -1).point;
    final TTAbstractScreenShot.TTResultHolder scale = new TTAbstractScreenShot.TTResultHolder();
    // The zoom scale is read on the UI thread and carried out through a final holder, because the
    // anonymous Runnable cannot assign a local variable.
    TouchTestHelper.runOnUiThread(new Runnable() {
      public void run() {
          scale.floatValue = getView().getScale();
      }
    });
    // Page offsets are turned into screen pixels by the zoom scale: at scale 2.0 an offset of
    // 30,-10 becomes 60,-20.
    offsetX *= scale.floatValue;
    offsetY *= scale.floatValue;
    // pixelSpeed and gestureInterval are inherited from TTNativeElement and set how the generated
    // move events are spread over time.
    MotionEvent[] panEvents = MotionEventJson.createPanEvents(point.x, point.y, offsetX, offsetY, pixelSpeed, gestureInterval);
    this.dispatchMotionEvents(panEvents);
  }
  
  /*
   * Double-tap Element
   */
  public void webDoubleClick(String value) throws Exception {
    TTAutomation.nextWebPageLoadedCounter();
    // Sends a tap count of 2 at offsets 1.0 and 1.0 through the same tap path that webClick uses.
    TTWebToucher.webTap(getView(), value, 1.0f, 1.0f, 2);
  }
  
  /**
   * Taps the field to focus it, waits, and types the text as key presses; if the text is not empty
   * and the field still reads empty afterwards, a script "type" action sets the value instead.
   */
  public void webType(String value, String withValue) throws Exception {
    TTWebToucher.webTap(getView(), value, 1.0f, 1.0f, 1);
    Thread.sleep(TTAbstractAutomationTaskHandler.waitInterval);
    TTAutomation.keyPress(withValue);
    if(withValue.length() > 0) {
      if(this.getInputValue(value).isEmpty()) { // typing left the input empty, set it through a script action
        this.performAction(this.buildActionWithArgs("type", value, withValue));
        Thread.sleep(TTAbstractAutomationTaskHandler.waitInterval);
      }
    }
  }
  
  /**
   * Follows the same tap, key press and script fallback steps as webType.
   */
  public void webTypePassword(String value, String withValue) throws Exception {
    TTWebToucher.webTap(getView(), value, 1.0f, 1.0f, 1);
    Thread.sleep(TTAbstractAutomationTaskHandler.waitInterval);
    TTAutomation.keyPress(withValue);
    if(withValue.length() > 0) {
      if(this.getInputValue(value).isEmpty()) { // typing left the input empty, set it through a script action
        this.performAction(this.buildActionWithArgs("type", value, withValue));
        Thread.sleep(TTAbstractAutomationTaskHandler.waitInterval);
      }
    }
  }
 
  public void webSelectFrame(String value) throws Exception {
    // Single-argument actions get an empty arg2 through buildActionWithArg.
    this.performAction(this.buildActionWithArg("selectFrame", value));
  }

  public void webDragAndDrop(String from, String where) throws Exception {
    // The source locator goes into arg1 and the target into arg2 of a "dragAndDrop" action.
    this.performAction(this.buildActionWithArgs("dragAndDrop", from, where));
  }
  
  public void webDragAndDropToObject(String from, String where) throws Exception {
    // Sends the same "dragAndDrop" action as webDragAndDrop.
    this.performAction(this.buildActionWithArgs("dragAndDrop", from, where));
  }
  
  public void webRunScript(String script) throws Exception {
    this.performAction(this.buildActionWithArg("runScript", script));
  }
  
  public void webScroll(String value, String stepX, String stepY) throws Exception {
    // The only action that uses a third parameter: the locator, then the two step values as arg1
    // to arg3.
    this.performAction(this.buildActionWithThreeArgs("scroll", value, stepX, stepY));
  }
  
  public void webSelect(String selectName, String option) throws Exception {
    // With no popup open, the select is tapped first and the popup is awaited; the current
    // activity is then fetched again so its popup can be read.
    TTCurrentActivity currentActivity = TTActivityManager.getInstance().getCurrentActivity();
    if(currentActivity.getPopup() == null) {
      // tap the drop-down to open it
      TTAutomation.nextWebPageLoadedCounter();
      TTWebToucher.webTap(getView(), selectName, 1.0f, 1.0f, 1);
      this.waitForPopup();
      currentActivity = TTActivityManager.getInstance().getCurrentActivity();
    }
    TTNativeElement popup = TTNativeElement.elementWithView(currentActivity.getPopup(), false);
    // An option such as "label=Small" is searched as "text=Small"; other locators are used as
    // given.
    TTNativeElement select = popup.findElement(LocatorPath.parse(option.replace("label=", "text=")));
    // in case the select list is not shown, then we need to scroll
    if(select == null) {
      // The option may be outside the visible part of the list, so the popup's list is scrolled to
      // it and searched again.
      select = this.scrollPopupToElement(option.replace("label=", "text="), popup);
    }
    if(select != null) {
      select.tapWithOptions(new HashMap());
      // If the popup is still open after the option is tapped, a "Done" element in the popup is
      // tapped when one is found.
      if(TTActivityManager.getInstance().getCurrentActivity().getPopup() != null) { // click on Done
        if((select = popup.findElement(LocatorPath.parse("text=Done"))) != null) {
          select.tapWithOptions(new HashMap());
        }
      }
    }
    else {
      // Raised when the option is found neither directly nor after scrolling the popup list.
      throw new TouchTestDriverException("TouchTestDriverException.ElementNotFound", option);
    }
  }
  
  /**
   * Scroll to the specified locator in a popup
   */
  private TTNativeElement scrollPopupToElement(String scrollToLocator, TTNativeElement popup) throws Exception {
    // Assume there's one ListView
    if(popup.getView() instanceof ViewGroup) {
      // The first ListView in the popup's view tree is wrapped and asked to scroll from its top to
      // the locator, then the popup is searched again; the result is null if the popup view is not
      // a ViewGroup or holds no ListView.
      ListView lView = this.findListView((ViewGroup) popup.getView());
      if(lView != null) {
        TTNativeElement listView = TTNativeElement.elementWithView(lView, false);
        listView.scrollToVisible(scrollToLocator, "scrollFromTop");
        return popup.findElement(LocatorPath.parse(scrollToLocator));
      }
    }
    return null;
  }
  
  /**
   * Find a listView in a popup
   */
  private ListView findListView(ViewGroup viewGroup) {
    // Search is depth-first in child order: each child is tested as a ListView before its own
    // children are searched, so the first match in that order wins.
    for(int i=0; i<viewGroup.getChildCount(); i++) {
      if(viewGroup.getChildAt(i) instanceof ListView) {
        return (ListView) viewGroup.getChildAt(i);
      }
      if(viewGroup.getChildAt(i) instanceof ViewGroup) {
        ListView lv = this.findListView((ViewGroup) viewGroup.getChildAt(i));
        if(lv != null) {
          return lv;
        }
      }
    }
    return null;
  }

  /**
   * Wait for the popup to load until our timeout has been reached
   */
  private boolean waitForPopup() throws InterruptedException {
    // Polls the current activity until a popup appears, sleeping waitInterval between checks; with
    // a 5000 ms timeout and a 500 ms interval it gives up after about ten checks and returns
    // false.
    long start = System.currentTimeMillis();
    while(TTActivityManager.getInstance().getCurrentActivity().getPopup() == null) {
      if((System.currentTimeMillis()-start) >= TTAutomationTaskHandler.getWaitTimeout()) {
        return false;
      }
      TTLog.log("waiting for webSelect popup dialog...");
      Thread.sleep(TTAbstractAutomationTaskHandler.waitInterval);
    }
    return true;
  }
  
  public void webTouchUp(String value) throws Exception {
    this.performAction(this.buildActionWithArg("touchUp", value));
  }
  
  /////////////////////////////////////////////////////
  // ACTION HELPERS 
  /////////////////////////////////////////////////////
  private void performAction(Map<String, Object> action) throws Exception {
    TTLog.log("TOBY TTNativeWebViewElement.performAction: " + action.get("name"));
    // The action map is serialized to JSON and run in the page, followed by a fixed pause so the
    // page can react before the next step.
    TTAUTJavaScriptEvaluator.getInstance().performAction(getView(), new JsonCodec().toJson(action));
    Thread.sleep(TTAbstractAutomationTaskHandler.waitInterval);
  }
  
  private void performOutput(Map<String, Object> output) throws Exception {
    TTLog.log("TTNativeWebViewElement.performOutput: " + new JsonCodec().toJson(output.get("output")));
    // The reply is a string: "true" or "false" in any case becomes a Boolean, and anything else is
    // parsed as a JSON object whose "value" entry becomes the result, so {"value":"Hello"} yields
    // "Hello".
    String ret = TTAUTJavaScriptEvaluator.getInstance().getOutput(getView(), new JsonCodec().toJson(output.get("output")));
    TTLog.log("TTNativeWebViewElement.performOutput, result: " + ret);
    if(ret.equalsIgnoreCase("true") || ret.equalsIgnoreCase("false")) { // boolean values
      output.put("return", Boolean.valueOf(ret));
    }
    else {
      try {
        JsonCodec jsonCodec = new JsonCodec();
        Map result = jsonCodec.fromJson(ret, Map.class);
        // A reply that parses to null yields an empty string.
        output.put("return", (result != null ? result.get("value") : ""));
      } catch (EOFException eofe) {
        TTLog.log("TTNativeWebViewElement.performOutput not ready (" + new JsonCodec().toJson(output.get("output")) + "), result: " + eofe);
        throw new TouchTestDriverException("TouchTestDriverException.WebViewNotLoaded");
      }
    }
  }
  
  private Map<String, Object> buildActionWithArg(String actionNameValue, String actionValue) {
    // Every action carries two parameters, so the second one is an empty string here.
    return this.buildActionWithArgs(actionNameValue, actionValue, "");
  }
  
  private Map<String, Object> buildActionWithArgs(String actionNameValue, String actionValue, String actionValue2) {
    // Builds {"name": action, "data": {"params": {"arg1": ..., "arg2": ...}}}, the shape that
    // performAction serializes for the page.
    Map<String, Object> params = new HashMap();
    params.put("arg1", actionValue);
    params.put("arg2", actionValue2);
    
    Map<String, Object> data = new HashMap();
    data.put("params", params);
    
    Map<String, Object> action = new HashMap();
    action.put("name", actionNameValue);
    action.put("data", data);
    
    return action;
  }
  
  /**
   * Same shape as buildActionWithArgs with an added arg3.
   */
  private Map<String, Object> buildActionWithThreeArgs(String actionNameValue, String actionValue, String actionValue2, String actionValue3) {
    Map<String, Object> params = new HashMap();
    params.put("arg1", actionValue);
    params.put("arg2", actionValue2);
    params.put("arg3", actionValue3);
    
    Map<String, Object> data = new HashMap();
    data.put("params", params);
    
    Map<String, Object> action = new HashMap();
    action.put("name", actionNameValue);
    action.put("data", data);
    
    return action;
  }
  
  /**
   * Commands that take no argument send an empty arg1.
   */
  private Map<String, Object> buildOutputCommand(String actionNameValue) {
    return this.buildCommandMap(actionNameValue, "");
  }
  
  /**
   * Query commands use a different shape from actions: {"command": name, "params": {"arg1": value,
   * "arg2": ""}}, with no "name" or "data" keys.
   */
  private Map<String, Object> buildCommandMap(String actionNameValue, String actionValue) {
    Map<String, Object> params = new HashMap();
    params.put("arg1", actionValue);
    params.put("arg2", "");
    
    Map<String, Object> webCommandMap = new HashMap();
    webCommandMap.put("command", actionNameValue);
    webCommandMap.put("params", params);

    return webCommandMap;
  }
  
  /////////////////////////////////////////////////////
  // INPUTS 
  /////////////////////////////////////////////////////
  public String getHtmlSource() throws Exception {
    // Each getter follows the same steps: wrap the command under "output", let performOutput fill
    // "return", then read "return"; if the page answers "true" or "false", the value is a Boolean
    // and a String cast would throw ClassCastException.
    Map<String, Object> output = new HashMap();
    output.put("output", this.buildOutputCommand("output-htmlSource"));
    this.performOutput(output);
    return (String) output.get("return");
  }
  
  /**
   * True only when the page answers a Boolean true; any other value, or a page that has not loaded
   * yet, gives false, while other driver exceptions are rethrown.
   */
  public boolean isElementPresent(String value) throws Exception {
    Map<String, Object> output = new HashMap();
    output.put("output", this.buildCommandMap("output-elementPresent", value));
    try {
      this.performOutput(output);
      if(!(output.get("return") instanceof Boolean) || ! (Boolean) output.get("return")) {
        return false;
      }
    } catch (TouchTestDriverException ttde) {
      // A page that has not finished loading is treated as the element being absent, not as an
      // error.
      if("TouchTestDriverException.WebViewNotLoaded" == ttde.getMessageID()) {
        return false;
      }
      throw ttde;
    }
    return true;
  }
  
  /**
   * Follows the same Boolean-only rule and not-loaded handling as isElementPresent.
   */
  public boolean isElementVisible(String value) throws Exception {
    Map<String, Object> output = new HashMap();
    output.put("output", this.buildCommandMap("output-elementVisible", value));
    try {
      this.performOutput(output);
      if(!(output.get("return") instanceof Boolean) || ! (Boolean) output.get("return")) {
        return false;
      }
    } catch (TouchTestDriverException ttde) {
      if("TouchTestDriverException.WebViewNotLoaded" == ttde.getMessageID()) {
        return false;
      }
      throw ttde;
    }
    return true;
  }
  
  /**
   * Follows the same Boolean-only rule and not-loaded handling as isElementPresent.
   */
  public boolean isElementReadyForAction(String value) throws Exception {
    Map<String, Object> output = new HashMap();
    output.put("output", this.buildCommandMap("output-elementReadyForAction", value));
    try {
      this.performOutput(output);
      if(!(output.get("return") instanceof Boolean) || ! (Boolean) output.get("return")) {
        return false;
      }
    } catch (TouchTestDriverException ttde) {
      if("TouchTestDriverException.WebViewNotLoaded" == ttde.getMessageID()) {
        return false;
      }
      throw ttde;
    }
    return true;
  }
  
  /**
   * webType calls this to decide whether its key presses reached the field.
   */
  public String getInputValue(String value) throws Exception {
    Map<String, Object> output = new HashMap();
    output.put("output", this.buildCommandMap("output-inputValue", value));
    this.performOutput(output);
    return (String) output.get("return");
  }
  
  public String getElementText(String value) throws Exception {
    Map<String, Object> output = new HashMap();
    output.put("output", this.buildCommandMap("output-elementText", value));
    this.performOutput(output);
    return (String) output.get("return");
  }
  
  public String getAlert() throws Exception {
    Map<String, Object> output = new HashMap();
    output.put("output", this.buildOutputCommand("output-alert"));
    this.performOutput(output);
    return (String) output.get("return");
  }
  
  public String getConfirmation() throws Exception {
    Map<String, Object> output = new HashMap();
    output.put("output", this.buildOutputCommand("output-confirmation"));
    this.performOutput(output);
    return (String) output.get("return");
  }
  
  public String getPrompt() throws Exception {
    Map<String, Object> output = new HashMap();
    output.put("output", this.buildOutputCommand("output-prompt"));
    this.performOutput(output);
    return (String) output.get("return");
  }
  
  public String getBodyText() throws Exception {
    Map<String, Object> output = new HashMap();
    output.put("output", this.buildOutputCommand("output-bodyText"));
    this.performOutput(output);
    return (String) output.get("return");
  }
  
  /**
   * The result is returned uncast: a Boolean for "true" or "false", otherwise whatever the JSON
   * "value" entry decoded to, or an empty string when the reply parsed to null.
   */
  public Object getEval(String value) throws Exception {
    Map<String, Object> output = new HashMap();
    output.put("output", this.buildCommandMap("output-eval", value));
    this.performOutput(output);
    return output.get("return");
  }
  
  public String getInnerHTML(String value) throws Exception {
    Map<String, Object> output = new HashMap();
    output.put("output", this.buildCommandMap("output-innerHTML", value));
    this.performOutput(output);
    return (String) output.get("return");
  }
  
  public String getLocation() throws Exception {
    Map<String, Object> output = new HashMap();
    output.put("output", this.buildOutputCommand("output-location"));
    this.performOutput(output);
    return (String) output.get("return");
  }
  
  public String getTitle() throws Exception {
    Map<String, Object> output = new HashMap();
    output.put("output", this.buildOutputCommand("output-title"));
    this.performOutput(output);
    return (String) output.get("return");
  }
  
  public String getXpathCount(String value) throws Exception {
    Map<String, Object> output = new HashMap();
    output.put("output", this.buildCommandMap("output-xpathCount", value));
    this.performOutput(output);
    return (String) output.get("return");
  }

  public String getAllElementText(String value) throws Exception {
    Map<String, Object> output = new HashMap();
    output.put("output", this.buildCommandMap("output-allElementText", value));
    this.performOutput(output);
    return (String) output.get("return");
  }
  
  public String getAllAttributeValue(String value) throws Exception {
    Map<String, Object> output = new HashMap();
    output.put("output", this.buildCommandMap("output-allAttributeValue", value));
    this.performOutput(output);
    return (String) output.get("return");
  }

  
  public String getAttributeValue(String value) throws Exception {
    Map<String, Object> output = new HashMap();
    output.put("output", this.buildCommandMap("output-attributeValue", value));
    this.performOutput(output);
    return (String) output.get("return");
  }
  
  /**
   * Follows the same Boolean-only rule and not-loaded handling as isElementPresent.
   */
  public boolean isTextPresent(String value) throws Exception {
    Map<String, Object> output = new HashMap();
    output.put("output", this.buildCommandMap("output-textPresent", value));
    try {
      this.performOutput(output);
      if(!(output.get("return") instanceof Boolean) || ! (Boolean) output.get("return")) {
        return false;
      }
    } catch (TouchTestDriverException ttde) {
      if("TouchTestDriverException.WebViewNotLoaded" == ttde.getMessageID()) {
        return false;
      }
      throw ttde;
    }
    return true;
  }
  
}
