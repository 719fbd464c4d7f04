/*
 * Executes automation tasks against the running Android app or, in web mode, against a web view,
 * and builds a result map for each task. handleTask runs each task through pre-action waits, one
 * driver action, post-action waits and then three lists of outputs. Two IntHolder counters are
 * passed through every phase, so a fatal wait error can skip the action and error-only outputs can
 * react to earlier failures. performDriverAction and readOutputValue each switch on an enum twice:
 * first to resolve the target element, web view or TTAutomation helper, then to act or read. The
 * static finder and wait helpers do locator and XPath lookups, polling within the inherited wait
 * timeout and interval.
 */
package com.dalnonex.android.touchtest.automation;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.Xml;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;

import com.dalnonex.lib.json.JsonCodec;
import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TTClassHelper;
import com.dalnonex.android.touchtest.TTLaunchDeviceAgent;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TTScreenShot;
import com.dalnonex.android.touchtest.TouchTestApi;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.TouchTestDriverException;
import com.dalnonex.android.touchtest.TouchTestHelper;
import com.dalnonex.android.touchtest.automation.elements.TTNativeElement;
import com.dalnonex.android.touchtest.automation.elements.TTNativeWebViewElement;
import com.dalnonex.android.touchtest.automation.hud.TTAutomationHud;
import com.dalnonex.android.touchtest.locator.Locator;
import com.dalnonex.android.touchtest.locator.LocatorPath;
import com.dalnonex.android.touchtest.taskhandler.TTAbstractAutomationTaskHandler;
import com.dalnonex.android.touchtest.taskhandler.TTSessionDictionary;
import com.dalnonex.android.touchtest.taskhandler.TTTaskHandler;
import com.dalnonex.android.touchtest.taskhandler.TTViewChange;
import com.dalnonex.android.touchtest.taskhandler.Task;
import com.dalnonex.android.utils.BeanUtils;
import com.dalnonex.android.utils.TTViewChangeListener;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlSerializer;

/**
 * Holds per-handler state: the settings map, the web views chosen for web commands and a listener
 * that flags view changes. The element lookup and wait helpers are static and read their timeouts
 * from the inherited static getters.
 */
public class TTAutomationTaskHandler extends TTAbstractAutomationTaskHandler
    implements TTTaskHandler
{
  /**
   * Session settings given at construction. WaitTimeout and WaitInterval are read once in the
   * constructor, while SessionID and the whole map are used again in handleTerminate.
   */
  private Map<String,String> settings;
  
  /**
   * Sets TTAutomation's view-change flag whenever TTViewChange reports a change. handleTask
   * registers it only around the driver action and the post-action waits, so view-change waits in
   * the post phase see changes raised while the action ran.
   */
  private TTViewChangeListener viewChangeListener = new TTViewChangeListener() {
    @Override
    public void onViewChange() {
      TTAutomation.setViewChange(true);
    }
  };
  
  /**
   * The WebView that will be selected for subsequent actions and outputs
   * that do not explicitly specify which WebView to use.
   */
  private TTNativeWebViewElement preferredWebView;
  
  /** The most recently selected web view. */
  private TTNativeWebViewElement selectedWebView;
  
  /**
   * Start time of the current value-polling wait in performWaits. It is public and static. Each
   * polling wait resets it before its first read and measures elapsed time and its timeout against
   * it.
   */
  public static long lastAliveTimeForGesture;
  
  /**
   * Empty or missing WaitTimeout and WaitInterval entries leave the inherited defaults in place. A
   * non-numeric value makes Integer.parseInt throw NumberFormatException out of the constructor.
   * Values are milliseconds, so WaitTimeout "30000" allows 30 s for each wait.
   */
  public TTAutomationTaskHandler(Map<String,String> settings)
  {
    this.settings = settings;
    String value = settings.get("WaitTimeout");
    
    if ((value != null) && !value.isEmpty()) {
      setWaitTimeout(Integer.parseInt(value));
    }
        
    value = settings.get("WaitInterval");
    
    if ((value != null) && !value.isEmpty()) {
      setWaitInterval(Integer.parseInt(value));
    }
  }

  @Override
  public void initWithSessionAttributes(String sessionAttributes)
  {
    // Not used.
  }
  
  /**
   * Runs one task in a fixed order: pre-action waits, the driver action, post-action waits, then
   * outputs, validations and propSets. All three result lists go through performOutputs, which
   * records its errors as record-only, so only waits and the driver action can raise fatalErrors.
   * The returned map is the driver action's result, extended with each phase's result list, the
   * error counts as strings and a statistics map.
   */
  @Override
  @SuppressWarnings("unchecked")
  public Map<String, Object> handleTask(String taskName, Task task)
  {
    TTLog.log("handleTask name=" + taskName + ", task=" + task);
    
    // The task data must be a map. Each phase key is optional, and a missing key just skips that
    // phase.
    Map<String,Object> taskSpec = (Map<String, Object>)task.getData();
    
    Collection<Map<String,Object>> preWaits = (Collection<Map<String,Object>>)taskSpec.get("preActionWaits");
    Collection<Map<String,Object>> postWaits = (Collection<Map<String,Object>>)taskSpec.get("postActionWaits");
    Collection<Map<String,Object>> validations = (Collection<Map<String,Object>>)taskSpec.get("validations");
    Collection<Map<String,Object>> outputs = (Collection<Map<String,Object>>)taskSpec.get("outputs");
    Collection<Map<String,Object>> propSets  = (Collection<Map<String,Object>>)taskSpec.get("propSets");
    
    
    TTLog.log("driverAction=" + taskSpec);
    TTLog.log("preWaits=" + preWaits);
    TTLog.log("postWaits=" + postWaits);
    TTLog.log("validations=" + validations);
    TTLog.log("outputs=" + outputs);
    TTLog.log("propSets=" + propSets);
    
    Map<String,Object> response = null;
    
    Collection<Map<String,Object>> preActionWaits = null;
    Collection<Map<String, Object>> postActionWaits = null;
    Collection<Map<String, Object>> currentValidations = null;
    Collection<Map<String,Object>> currentOutputs = null;
    Collection<Map<String, Object>> currentPropSets = null;
    
    // These counters are passed by reference to every phase, so each phase sees the errors of
    // earlier ones. performOutputs reads totalErrors to decide whether error-only outputs run.
    IntHolder totalErrors = new IntHolder();
    IntHolder fatalErrors = new IntHolder();
    long driverActionTime = 0;
    long validationsTime = 0;
    long outputsTime = 0;
    long propSetsTime = 0;
    long postWaitDelay = 0;
    // Start of the whole task. totalTime therefore includes the pre-action waits, which have no
    // timing entry of their own.
    long startTime = System.currentTimeMillis();

    // Perform wait phases.
    if (preWaits != null) {
      preActionWaits = performWaits(preWaits, totalErrors, fatalErrors);
    }
    
    // Perform the driver action.
    if (fatalErrors.value == 0) {
      // Both flags are cleared before the action, so view-change and page-load waits after it only
      // see events raised from this point on.
      TTAutomation.setViewChange(false);
      TTAutomation.setWebPageLoad(false);
      // The listener is added just before the action and removed after the post-action waits; this
      // is the only window in which view changes set the flag through it.
      TTViewChange.getInstance().addListener(viewChangeListener);
      
      long startOfDriverAction = System.currentTimeMillis();

      response = performDriverAction(taskName, taskSpec, totalErrors, fatalErrors);

      driverActionTime = (System.currentTimeMillis() - startOfDriverAction);

      // Post-action waits run only if neither the pre-action waits nor the action itself recorded
      // a fatal error.
      if ((postWaits != null) && (fatalErrors.value == 0)) {
        TTLog.logInfo("ROBIN postWaits " + postWaits);
        postActionWaits = performWaits(postWaits, totalErrors, fatalErrors);
        TTLog.logInfo("ROBIN postWaits passed");
      }

      TTViewChange.getInstance().removeListener(viewChangeListener);
    } else {
      response = new HashMap<String,Object>();
    }
    // Perform validations and outputs.
    if (outputs != null) {
      long startOfOutputs = System.currentTimeMillis();
      // Outputs run before validations and propSets. A failed output increments totalErrors, so
      // error-only entries in the later lists may run because of it.
      currentOutputs = performOutputs(outputs, totalErrors, fatalErrors);
      outputsTime = (System.currentTimeMillis() - startOfOutputs);
    }
    if (validations != null) {
      long startOfvalidations = System.currentTimeMillis();
      currentValidations = performOutputs(validations, totalErrors, fatalErrors);
      validationsTime = (System.currentTimeMillis() - startOfvalidations);
    }
    
    if (propSets != null) {
      long start = System.currentTimeMillis();
      currentPropSets = performOutputs(propSets, totalErrors, fatalErrors);
      propSetsTime = (System.currentTimeMillis() - start);
    }
    
    
    long totalTime = System.currentTimeMillis() - startTime;
    // All timings are milliseconds stored as strings. A phase that did not run reports 0.
    Map<String,String>statistics = new HashMap<String,String>();
    statistics.put("actionTime",  Long.toString(driverActionTime) );
    statistics.put("validationsTime", Long.toString(validationsTime) );
    statistics.put("outputsTime", Long.toString(outputsTime) );
    statistics.put("propSetsTime", Long.toString(propSetsTime));
    statistics.put("totalTime", Long.toString(totalTime) );
    
    // These keys are written unconditionally, with null for any phase that was not run, so the
    // response has the same shape in every case.
    response.put("preActionWaits", preActionWaits);
    response.put("postActionWaits", postActionWaits);
    response.put("validations", currentValidations);
    response.put("outputs", currentOutputs);
    response.put("propSets", currentPropSets);
    response.put("totalErrors", Integer.toString(totalErrors.value));
    response.put("fatalErrors", Integer.toString(fatalErrors.value));
    response.put("statistics", statistics);
    
    // Hides the on-screen display that the wait, action and output steps updated during the task.
    TTAutomationHud.hide();
      
    // The @class entry depends only on whether the driver runs in web mode, choosing between the
    // browser and app response type names.
    if (TouchTestDriver.getInstance().isTouchTestWeb()){
      response.put("@class","com.dalnonex.common.conductor.driveractions.BrowserActionResponse");     
    }else{
      response.put("@class","com.dalnonex.common.conductor.driveractions.AppActionResponse");

    }
    
    return response;
  }

  /**
   * Removes this session from the shared session dictionary using the SessionID setting. It then
   * passes the settings and the activity of the current activity record to TTLaunchDeviceAgent to
   * launch the device agent.
   */
  @Override
  public void handleTerminate()
  {
    String sessionId = settings.get("SessionID");
    TTSessionDictionary.getSharedManager().removeObjectForKey(sessionId);
    TTLog.log("Terminating the automation session. This may cause the app to exit.");
    TTLaunchDeviceAgent.launchDeviceAgentOnSessionTerminate(settings, TTActivityManager.getInstance().getCurrentActivity().getActivity());
  }

  /**
   * Attempts to find the WebView that will be the target of "hybrid web"
   * actions and outputs. This method can be overriden to specify which WebView
   * to use.
   * 
   * @param mustBeVisible <code>true</code> if the element must be visible;
   *   <code>false</code> otherwise.
   * 
   * @return  A TTNativeWebViewElement instance that represents the preferred
   *   WebView.
   *   
   * @throws Exception  If the selected WebView can not be found.
   */
  public TTNativeWebViewElement getSelectedWebView(boolean mustBeVisible) throws Exception
  {    
    // A non-null preferredWebView is returned as is, with no visibility or readiness check, and
    // mustBeVisible is ignored in that case.
    if (preferredWebView != null)
    {
      // A preferred WebView takes precedence.
      selectedWebView = preferredWebView;
      return preferredWebView;
    }
    
    // Without a preferred WebView, use the generic WebView locator.
    TTNativeWebViewElement webView = (TTNativeWebViewElement) findWebViewWithWait("kindof=android.webkit.WebView", 5000L, mustBeVisible);
    
    // The 5000 passed above is the three-argument overload's retry interval, not its timeout; the
    // timeout comes from getWaitTimeout. The result is kept in selectedWebView so
    // HYBRID_WEB_SELECT can reuse it while a popup is showing.
    selectedWebView = webView;
    return webView;
  }

  
  /*
   * Start TT Actions
   */
  @SuppressWarnings("unchecked")
  private Map<String, Object> performDriverAction(String driverAction, Map<String, Object> task, IntHolder totalErrors, IntHolder fatalErrors)
  {
    
    // Works in two passes over the same enum. The first switch resolves what the action operates
    // on: a native element found with waiting, the selected web view once it is ready, or a
    // TTAutomation helper. The second switch performs the action. Any exception from either pass,
    // including unsupported commands, is caught, shown on the display and recorded with the task's
    // failureAction. The returned map is empty on success or holds only that error entry.
    TTLog.log("performDriverAction [actionName=" + driverAction + "]");

    TTAppAction action = TTAppAction.getAppActionFromString(driverAction);

    // In web mode three generic commands are swapped for their web counterparts, so a web task can
    // use the TYPE, SCROLL or HYBRID_WEB_OPEN names and still reach the web branches below.
    if (TouchTestDriver.getInstance().isTouchTestWeb()){
      /* If there is a web command defined, override it with the web (TTW_) command. */
      if (action == TTAppAction.TYPE) action = TTAppAction.TTW_WEB_TYPE;
      else if (action == TTAppAction.SCROLL) action = TTAppAction.TTW_WEB_SCROLL;
      else if (action == TTAppAction.HYBRID_WEB_OPEN) action = TTAppAction.TTW_WEB_OPEN;
      
    }
    
    TTNativeElement targetElement = null;    
    TTNativeWebViewElement targetWebElement = null;
    TTAutomation auto = null;

    String failureAction = (String) task.get("failureAction");
    Map<String, String> params = (Map<String, String>) task.get("params");
    TTLog.log("params=" + params);

    // Arguments arrive as arg1 to arg4. arg1 is always parsed as a locator. The other three are
    // read per action as JSON options, coordinates, degrees or gesture strings.
    String p1 = params.get("arg1");
    String p2 = params.get("arg2");
    String p3 = params.get("arg3");
    String p4 = params.get("arg4");
    
    // selector is the locator's value part. It serves both for element lookup and as a raw
    // argument for actions such as KEY_PRESS, SET_ORIENTATION and SELECT_ITEM.
    Locator locator = Locator.fromString(p1);

    String selector = locator.getValue();
    HashMap<String, Object> result = new HashMap<String, Object>();

    TTAutomationHud.search(selector);
    
    try {
      switch (action) {
      case SET_MAP_REGION:
      case TAP:
      case DOUBLE_TAP:
      case LONG_PRESS:
      case PINCH:
      case PRECISION_PINCH:
      case SWIPE:
      case MULTI_TOUCH:
      case PAN:
      case TAPPAN:
      case ROTATE:
      case TTW_WEB_PAN:
        // A task named Pan in web mode targets the web view instead of a native element, and the
        // locator is waited for inside the page only when one is given. The test is on the raw
        // task name, not on the enum, so TTW_WEB_PAN takes the web path only when its name is Pan.
        if (driverAction.equalsIgnoreCase("Pan") && TouchTestDriver.getInstance().isTouchTestWeb()) {
          targetWebElement = getSelectedWebView(true);
          waitForWebView(targetWebElement, getWaitInterval());
          if (selector != null && selector.length() > 0) {
            waitForWebElement(selector, targetWebElement);
          }
          
        } else if (selector != null && !selector.equals("")) {
          // With a locator, the element must be found and pass the accessibility check within the
          // wait timeout. Without one, the gesture targets the root element of the view tree.
          targetElement = findElementWithWait(selector, getWaitInterval(), true);
        } else
          targetElement = TTNativeElement.rootElement();
        break;
      case PINCH_OPEN:
      case PINCH_CLOSED:
      case TYPE:
      case SCROLL:
      case SCROLL_TO_VISIBLE:
      case PRECISION_ROTATE:
      case ROTATE_LEFT:
      case ROTATE_RIGHT:
      case SELECT_SEGMENT:
      case SELECT_PAGE:
      case SET_SWITCH:
      case SET_SLIDER:
      case SET_STEPPER:
        {
          targetElement = findElementWithWait(selector, getWaitInterval(), true);
          TouchTestDriver driver = TouchTestDriver.getInstance();
  
          // dismiss the keyboard if another element was tapped.
          if ((targetElement != null) && (driver.getKeyboardOwner() != null) && !(targetElement.getView() == driver.getKeyboardOwner())) {
            // When the soft keyboard belongs to a view other than the target, it is toggled from
            // the owner's window before acting. The owner is then cleared, so the next action does
            // not toggle the keyboard again.
            Activity activity = TTActivityManager.getInstance().getCurrentActivity().getActivity();
            InputMethodManager mgr = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            
            mgr.toggleSoftInputFromWindow(driver.getKeyboardOwner().getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
            
            driver.setKeyboardOwner(null);
          }
        }
        break;
        
      // The locator is optional here. Without it targetElement stays null and keyboardReturn
      // receives null.
      case KEYBOARD_RETURN:
        if (selector != null && !selector.equals(""))
          targetElement = findElementWithWait(selector, getWaitInterval(), true);

        auto = new TTAutomation();
        
        break;
       
      // These actions need no element, only a TTAutomation helper for the second pass. NO_OP needs
      // neither.
      case BACK:      
      case FORWARD:
      case REFRESH:
      case KEY_PRESS:
      case CAPS_LOCK_ON:
      case SHAKE:
      case RESET_APP_STATE:
      case SET_ORIENTATION:
      case SET_PORTRAIT:
      case SET_PORTRAIT_UPSIDEDOWN:
      case SET_LANDSCAPE_LEFT:
      case SET_LANDSCAPE_RIGHT:
      case MENU:
      case DISMISS:
      case SELECT_DATE:
      case SELECT_ITEM:
      case HYBRID_WEB_KEYBOARD_TAB:
      case HYBRID_WEB_KEYBOARD_RETURN:
      case TTW_WEB_SET_ORIENTATION: 
        
        auto = new TTAutomation();
        
        break;
      case NO_OP:
        break;
      // Hybrid and web actions first wait for the selected visible web view to become ready. When
      // a locator is present, they then wait for that element to exist in the page and be ready
      // for action.
      case HYBRID_WEB_CLICK:
      case HYBRID_WEB_TYPE:
      case HYBRID_WEB_TOUCH_UP:
      case HYBRID_WEB_SELECT_FRAME:
      case HYBRID_WEB_TYPE_PASSWORD:         
      case HYBRID_WEB_DOUBLE_CLICK:
      case HYBRID_WEB_DRAG_AND_DROP:
      case HYBRID_WEB_DRAG_AND_DROP_TO_OBJECT:
      case HYBRID_WEB_RUN_SCRIPT:
      case HYBRID_WEB_SCROLL:
      case HYBRID_WEB_PAN:
        
      case TTW_WEB_CLICK:
      case TTW_WEB_DOUBLE_CLICK:
      case TTW_WEB_TOUCH_UP:        
      case TTW_WEB_TYPE:         
      case TTW_WEB_TYPE_PASSWORD:        
      case TTW_WEB_SELECT_FRAME:
      case TTW_WEB_DRAG_AND_DROP:
      case TTW_WEB_DRAG_AND_DROP_TO_OBJECT:      
      case TTW_WEB_SCROLL:
        
        targetWebElement = getSelectedWebView(true);
        waitForWebView(targetWebElement, getWaitInterval());
        if (selector != null && selector.length() > 0) {
          waitForWebElement(selector, targetWebElement);
        }

        break;
      // After a 500 ms pause, if a popup is showing on the current activity, the previously
      // selected web view is reused, because a fresh lookup requires a visible web view. Otherwise
      // the web view is resolved and awaited as for the other web actions.
      case HYBRID_WEB_SELECT:
      case TTW_WEB_SELECT:
        Thread.sleep(500);
        
        if (selectedWebView != null && TTActivityManager.getInstance().getCurrentActivity().getPopup() != null) {
          targetWebElement = selectedWebView;
        } else {
          
          targetWebElement = getSelectedWebView(true);
          waitForWebView(targetWebElement, getWaitInterval());
          if (selector != null && selector.length() > 0) {
            waitForWebElement(selector, targetWebElement);
          }
        }
        
        break;
          
      default:
        
        break;
      }

      // Reached only after the target was resolved. A lookup failure jumps to the catch block
      // without showing the action on the display.
      TTAutomationHud.action(driverAction);
      
      TTLog.log("Action: " + action + "[locator=" + selector + "param2=" + p2 + ", param3=" + p3 + ", param4=" + p4 + "]");

      switch (action) {
      case SET_MAP_REGION:
        targetElement.setMapRegion(p2, p3);
        break;
      case TAP:
        {
          Map<String,String> tapOptions;
          
          // arg3 is an optional JSON object of tap options, decoded into a map. Without it, an
          // empty map gives a plain tap.
          if (p3 != null && !p3.isEmpty())
            tapOptions = new JsonCodec().decode(p3, Map.class);
          else
            tapOptions = new HashMap<String,String>();
          
          targetElement.tapWithOptions(tapOptions);
        }
        break;
      case BACK:      
        // In web mode, going back is posted to the UI thread against the web view. Otherwise the
        // TTAutomation helper built in the first pass performs a device back.
        if (TouchTestDriver.getInstance().isTouchTestWeb()) {
          targetWebElement = getSelectedWebView(true);
          
          TouchTestHelper.runOnUiThread(new WebViewGoBackTask(this, targetWebElement));
          
        } else 
          auto.back();
        
        
        break;
        
      case FORWARD:    
        // Forward and reload act only in web mode; in native mode these cases perform nothing.
        if (TouchTestDriver.getInstance().isTouchTestWeb()) {
          targetWebElement = getSelectedWebView(true);
          
          TouchTestHelper.runOnUiThread(new WebViewGoForwardTask(this, targetWebElement));

        }
        
        break;
        
      case REFRESH:
        if (TouchTestDriver.getInstance().isTouchTestWeb()) {
          targetWebElement = getSelectedWebView(true);
          
          TouchTestHelper.runOnUiThread(new WebViewReloadTask(this, targetWebElement));

        }
               
        break;
        
      case DOUBLE_TAP:        
        // An arg2 that starts with "[2,[[" is treated as a multitouch specification and replayed
        // as is. Any other value gives two taps through the tapCount option "2".
        if (p2 != null && p2.startsWith("[2,[[")) {
          targetElement.multitouch(p2);
        } else {
          int multitap = 2;
          Map<String,String> tapOptions = new HashMap<String,String>();
          tapOptions.put("tapCount", String.valueOf(multitap));
          targetElement.tapWithOptions(tapOptions);
        }
        break;
      case LONG_PRESS:
        
        /*
         * Hold for 1.1x the long-press timeout.
         */
        final float iosFuzzinessFactor = 1.1f;
        // Converts the platform timeout from milliseconds to seconds for the duration option. A
        // 500 ms long-press timeout gives 500 × 1.1 / 1000 = 0.55, sent as the string "0.55".
        float duration = (ViewConfiguration.getLongPressTimeout() * iosFuzzinessFactor) / 1000;
        Map<String,String> options = new HashMap<String,String>();
        
        options.put("duration", String.valueOf(duration));
        targetElement.tapWithOptions(options);
        break;
        
      case MULTI_TOUCH:

        targetElement.multitouch(p2);
        
        break;
        
      case PINCH_OPEN:
      case PINCH_CLOSED:
        targetElement.pinch(p2);
        break;
      case SCROLL:
        targetElement.scroll(p2);
        break;
      case SCROLL_TO_VISIBLE:
        targetElement.scrollToVisible(p2, p3);
        break;

      case TTW_WEB_PAN:

      case PAN:
        
        // The prefix of arg3 picks the web form. A "[2,[" value is replayed as multitouch on the
        // web view. An unprefixed value becomes a web pan on the selector, using arg2 as the pan
        // location and arg3 as the touch location.
        if (driverAction.equalsIgnoreCase("Pan") && TouchTestDriver.getInstance().isTouchTestWeb()) {
          
          String panLocation = p2;

          if (p3.startsWith("[0,[")) {
            // The offsets are computed but not applied.
            int where = p3.indexOf("],");
            p3.substring("[0,[".length(), where);
            new StringBuilder("[").append(p3.substring(where + 2, p3.length())).toString();

          } else if (p3.startsWith("[1,[")) {
            // No gesture is performed for this format.
          } else if (p3.startsWith("[2,[")) {
            
            targetWebElement.multitouch(p3);

          } else {
            targetWebElement.webPan(selector, panLocation, p3);
          }

        } else if (p3 != null && p3.startsWith("[2,[[")) {
          targetElement.multitouch(p3);
        } else {
          String panLocation = p2;
          String touchLocation = p3;
  
          // arg4, when given, is a JSON object of extra gesture options. Only offsetMode is read
          // from it here.
          Map<String,String> panOpts;
  
          // p4 will contain JSON hash data containing all the additional gesture parameters if provided
          if (p4 != null && !p4.isEmpty())
            panOpts = new JsonCodec().decode(p4, Map.class);
          else
            panOpts = new HashMap<String,String>();
  
          // A non-blank arg3 takes the touch-location path. Otherwise arg2 alone describes the
          // pan, and offsetMode decides how it is read.
          if (touchLocation != null && !touchLocation.trim().isEmpty())
          {
            if (touchLocation.startsWith("[0,[")) {
              // The offsets are computed but not applied.
              int where = touchLocation.indexOf("],");
              touchLocation.substring("[0,[".length(), where);
              new StringBuilder("[").append(touchLocation.substring(where + 2, touchLocation.length())).toString();
  
            }else if (touchLocation.startsWith("[1,[")) {
              // No gesture is performed for this format.
            }else if (touchLocation.startsWith("[2,[")) {
  
              targetElement.multitouch(touchLocation);
  
            } else {
              targetElement.pan(panLocation, touchLocation);
            }
              
  
          }
          else
          {
            String offsetMode = panOpts.get("offsetMode");
            
            // offsetMode defaults to relative, in which case arg2 goes to pan unchanged. The
            // ABSOLUTE test below ignores case.
            if ((offsetMode == null) || offsetMode.isEmpty())
              offsetMode = "relative";
            
            if (offsetMode.equalsIgnoreCase("ABSOLUTE"))
            {
              // ABSOLUTE turns an absolute x,y into an offset from the centre of the view's
              // drawing rect. For an unscrolled 200x100 view the rect is (0,0,200,100) with centre
              // (100,50). An arg2 of "150.7,20" is truncated to (150,20) and becomes the pan
              // offset "50,-30".
              Rect rect = new Rect();
              targetElement.getView().getDrawingRect(rect);
              
              String[] xyOffsets = panLocation.split(",");
              Point dest = new Point((int)Float.parseFloat(xyOffsets[0]), (int)Float.parseFloat(xyOffsets[1])); 
              
              panLocation = (dest.x - rect.centerX()) + "," + (dest.y - rect.centerY());
            }
            
            targetElement.pan(panLocation);
          }
        }
        break;
      case TYPE:
        targetElement.type(p2);
        break;
      case TAPPAN:

        // TAPPAN sends arg2 straight to multitouch; the pan and touch parsing above does not
        // apply.
        targetElement.multitouch(p2);
        break;
      case KEY_PRESS:
        // A non-empty locator value is sent as a key name to TTAutomation.keyPress. Without one,
        // only arg2 values Return-Key and Tab-Key act, and they receive a null targetElement
        // because the first pass located none. Any other arg2 does nothing.
        if(selector != null && ! selector.isEmpty()){
          TTAutomation.keyPress(selector);          
        }else{
          if(p2.equals("Return-Key")){
            auto.keyboardReturn(targetElement, p2);        
          }else if(p2.equals("Tab-Key")){
            auto.keyboardTab(targetElement, p2);       
          }
        }
        break;
      case CAPS_LOCK_ON:
        auto.capsLockOn();
        break;
      case KEYBOARD_RETURN:
      // For HYBRID_WEB_KEYBOARD_RETURN, targetElement is always null, because the first pass only
      // built the helper for it.
      case HYBRID_WEB_KEYBOARD_RETURN:
        auto.keyboardReturn(targetElement, p2);        
        break;
      case SWIPE:
        // Non-empty arg3 options take precedence and are passed along with the pattern. With no
        // options, a non-empty arg2 pattern is swiped alone. With neither, the action does nothing
        // and records no error.
        String swipePattern = p2;
        String swipeOptions = p3;

        /*
         * If a swipe pattern and an options hash are provided, use them.
         */
        if (swipeOptions != null && !swipeOptions.isEmpty()) {
          targetElement.swipe(swipePattern, swipeOptions);
        } else if (swipePattern != null && !swipePattern.isEmpty())
        {
          targetElement.swipe(swipePattern);
        }
        break;
      case PINCH:
      case PRECISION_PINCH:      
        {
          // Unlike swipe, the pattern is always passed, even when empty or null. The options are
          // added only when arg3 is non-empty.
          String pinchPattern = p2;
          String pinchOptions = p3;
  
          /*
           * If an options hash is provided, use it.
           */
          if ((pinchOptions != null) && !pinchOptions.isEmpty())
          {
            targetElement.pinch(pinchPattern, pinchOptions);
          }
          else
          {
            targetElement.pinch(pinchPattern);
          }
        }
        break;
      case ROTATE:
      case PRECISION_ROTATE:
        {
          // arg2 must parse as a float number of degrees. A bad value throws
          // NumberFormatException, which is recorded like any other action failure.
          String rotateDegrees = p2;
          String rotateOptions = p3;
  
          /*
           * If an options hash is provided, use it.
           */
          if ((rotateOptions != null) && !rotateOptions.isEmpty())
          {
            targetElement.rotate(Float.parseFloat(rotateDegrees), rotateOptions);
          }
          else
          {
            targetElement.rotate(Float.parseFloat(rotateDegrees));
          }
        }
        break;
      case ROTATE_LEFT:
        // Left and right take the magnitude of arg2 and set the sign themselves. An arg2 of "-30"
        // rotates by 30 for left and by -30 for right.
        targetElement.rotate(Math.abs(Float.parseFloat(p2)));
        break;
      case ROTATE_RIGHT:
        targetElement.rotate(-1.0f * Math.abs(Float.parseFloat(p2)));
        break;
      case TTW_WEB_SET_ORIENTATION:
      case SET_ORIENTATION:
        // The orientation name is taken from the locator value in arg1, not from arg2.
        auto.setOrientation(selector);
        break;
  
      case SET_PORTRAIT:
        auto.setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        break;
  
      case SET_PORTRAIT_UPSIDEDOWN:
        // Upside-down portrait maps to REVERSE_PORTRAIT, landscape left to REVERSE_LANDSCAPE and
        // landscape right to LANDSCAPE.
        auto.setOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        break;
  
      case SET_LANDSCAPE_LEFT:
        auto.setOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        break;
  
      case SET_LANDSCAPE_RIGHT:
        auto.setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        break;
  
      case SHAKE:
        auto.shake();
        break;
                
      // Segment and page selection perform nothing further once the first pass has located their
      // element; a failed lookup is still recorded.
      case SELECT_SEGMENT:
      case SELECT_PAGE:
      case NO_OP:
        break;
      case SET_SWITCH:
        targetElement.setSwitch(p2);
        break;
      case SET_SLIDER:
        targetElement.setSlider(p2);
        break;
      case SET_STEPPER:
        targetElement.setStepper(p2);
        break;
      case RESET_APP_STATE:
        TTAutomation.resetAppState();
        break;
  
      case MENU:
        auto.menu();
        break;
  
      case DISMISS:
        auto.dismiss();
        break;
  
      case SELECT_DATE:
        // Date selection is rejected with CommandNotSupported, which the catch block records as an
        // error with the task's failureAction.
        throw new TouchTestDriverException("TouchTestDriverException.CommandNotSupported", driverAction);
  
      case SELECT_ITEM:
        
        // The item to select is passed to the helper as the locator value itself.
        auto.selectItem(selector);
        break;
  
      case HYBRID_WEB_CLICK:
        {
          Map<String,String> clickOptions;
          
          if (p3 != null && !p3.isEmpty())
            clickOptions = new JsonCodec().decode(p3, Map.class);
          else
            clickOptions = new HashMap<String,String>();
          
          targetWebElement.webClick(selector, clickOptions);
          // Only the hybrid click pauses 500 ms after clicking; the otherwise identical
          // TTW_WEB_CLICK case below returns at once.
          Thread.sleep(500);
        }
        break;
  
      case TTW_WEB_CLICK:
        {
          Map<String,String> clickOptions;
          
          if (p3 != null && !p3.isEmpty())
            clickOptions = new JsonCodec().decode(p3, Map.class);
          else
            clickOptions = new HashMap<String,String>();
          
          targetWebElement.webClick(selector, clickOptions);
        }
        break;
  
      case HYBRID_WEB_TYPE:        
      case TTW_WEB_TYPE:        
        targetWebElement.webType(selector, p2);
        break;
  
      case HYBRID_WEB_TOUCH_UP:
      case TTW_WEB_TOUCH_UP:

        targetWebElement.webTouchUp(selector);
        break;
  
      case HYBRID_WEB_SELECT_FRAME:
      case TTW_WEB_SELECT_FRAME:
        targetWebElement.webSelectFrame(selector);
        break;
  
      case HYBRID_WEB_TYPE_PASSWORD:        
      case TTW_WEB_TYPE_PASSWORD:        
        targetWebElement.webTypePassword(selector, p2);
        break;
  
      case HYBRID_WEB_DOUBLE_CLICK:
      case TTW_WEB_DOUBLE_CLICK:
        targetWebElement.webDoubleClick(selector);
        break;
  
      case HYBRID_WEB_DRAG_AND_DROP:
      case TTW_WEB_DRAG_AND_DROP:
        targetWebElement.webDragAndDrop(selector, p2);
        break;
  
      case HYBRID_WEB_DRAG_AND_DROP_TO_OBJECT:
      case TTW_WEB_DRAG_AND_DROP_TO_OBJECT:
        targetWebElement.webDragAndDropToObject(selector, p2);
        break;
  
      case HYBRID_WEB_RUN_SCRIPT:
        // The script text is taken from the locator value.
        targetWebElement.webRunScript(selector);
        break;
  
      case HYBRID_WEB_SCROLL: 
      case TTW_WEB_SCROLL:
        targetWebElement.webScroll(selector, p2, p3);
        break;
        
      case HYBRID_WEB_SELECT:
      case TTW_WEB_SELECT:
        targetWebElement.webSelect(selector, p2);
        break;
        
      case HYBRID_WEB_KEYBOARD_TAB:
        auto.keyboardTab(targetElement, p2);
        break;      
      case HYBRID_WEB_PAN:
        targetWebElement.webPan( selector, p2, p3);
        break;
        
      case TTW_WEB_OPEN:
      case HYBRID_WEB_OPEN:
        // Open resolves the web view itself, because the first pass has no case for it, and it
        // does not call waitForWebView. Nothing is opened when the locator value is empty.
        targetWebElement = getSelectedWebView(true);
        if (targetWebElement != null && selector != null && selector.length() > 0)
        {
          targetWebElement.webOpen(selector);
        }
        break;
        
      default:
        // Any enum value without a case here is reported as CommandNotRecognized through the catch
        // block.
        TTLog.log("Unsupported action " + driverAction);
        throw new TouchTestDriverException("TouchTestDriverException.CommandNotRecognized", driverAction);
  
      }
    } catch (Exception ex) {
      // Catching Exception keeps one failed action from ending the task. The message is stored
      // under "error" in the result map and counts toward fatalErrors unless failureAction is
      // record-only.
      TTLog.logInfo("Failed to perform driver action.", ex);
      TTAutomationHud.error(ex.getMessage());
      
      recordError(result, ex.getMessage(), failureAction, totalErrors, fatalErrors);
    }

    return result;
  }
  
  /**
   * Polls the page until the locator matches an element that is also ready for action, sleeping
   * getWaitInterval between checks and measuring time from entry. Once getWaitTimeout has passed,
   * it throws AutomationWebElementNotReady if the element exists but is not ready, or
   * ElementNotFound if it does not exist. An interrupted sleep is logged and polling goes on.
   * Whenever the method returns, it returns true.
   */
  private boolean waitForWebElement(String selector, TTNativeWebViewElement targetWebElement) throws Exception  {
    boolean elementFound = false;
    long startTime = System.currentTimeMillis();
    
    TTLog.log("implicitWaitForWebElement <start>");
    
    while (!elementFound)
    {
      if(targetWebElement.isElementPresent(selector)){
        if(targetWebElement.isElementReadyForAction(selector)){
          TTLog.log("implicitWaitForWebElement READY! (" + selector + ")");
          elementFound = true;
        }else{
          long elapsed = System.currentTimeMillis() - startTime;
          
          if (elapsed < getWaitTimeout())
          {
            TTLog.log("implicitWaitForWebElement not ready (" + selector + "), waiting........");
            
            try {
              Thread.sleep(getWaitInterval());            
            }     
            catch (InterruptedException e) {   
              TTLog.logInfo("Interrupted while implicitWaitForWebElement (" + selector + ")");
            }
          }
          else
            throw new TouchTestDriverException("TouchTestDriverException.AutomationWebElementNotReady", selector);
        }        
      }else{
        long elapsed = System.currentTimeMillis() - startTime;
        
        if (elapsed < getWaitTimeout())
        {
          TTLog.log("implicitWaitForWebElement not present (" + selector + "), waiting........");
          
          try {
            Thread.sleep(getWaitInterval());            
          }     
          catch (InterruptedException e) {   
            TTLog.logInfo("Interrupted while implicitWaitForWebElement (" + selector + ")");
          }
        }else
          throw new TouchTestDriverException("TouchTestDriverException.ElementNotFound", selector);
      }
    }
    return elementFound;
  }
  
  /**
   * Performs a set of wait actions.
   * 
   * @param waits   The waits to perform.
   * @param totalErrors    An IntHolder to receive the total number of errors encountered.
   * @param fatalErrors    An IntHolder to receive the total number of fatal errors encountered.
   * 
   * @return  The results for each wait action.
   */
  @SuppressWarnings("unchecked")
  private Collection<Map<String,Object>> performWaits(Collection<Map<String, Object>> waits, IntHolder totalErrors, IntHolder fatalErrors)
  {
    // One result map is added per wait, in input order, including an empty map for each disabled
    // wait, so results line up with the request.
    Collection<Map<String,Object>> result = new ArrayList<Map<String,Object>>();
    
    for (Map<String,Object> wait : waits)
    {
      Map<String,Object> waitResult = new HashMap<String,Object>();
      
      String waitName = (String)wait.get("name");
      // disabled and negate are unboxed directly, so every wait map must carry both as Boolean
      // values.
      boolean disabled = (Boolean)wait.get("disabled");
      String failureAction = (String)wait.get("failureAction");
      boolean negate = (Boolean)wait.get("negate");
      Map<String,String> waitParams = (Map<String,String>)wait.get("params");
      
      if (disabled)
      {
        TTLog.log("Wait \"" + waitName + "\" is disabled; ignoring.");
      }
      else
      {
        TTLog.log(" ROBIN Performing Wait [name=" + waitName + ", failureAction=" + failureAction + ", negate=" + negate + "]...");
      
        TTAutomationHud.wait(waitName);
        
        waitResult.put("name", waitName);
        
        // Time-delay waits sleep for arg1 milliseconds and record that string as the time. arg1
        // must be a whole number such as "2000".
        if (isWaitForTimeDelay(wait))
        {
          String res = waitParams.get("arg1");
          
          try
          {
            Thread.sleep(Long.parseLong(res));
          }
          catch (InterruptedException ex)
          {
            TTLog.logInfo("Interrupted while performing time delay \"" + waitName + "\".", ex);
          }
          
          waitResult.put("time", res);
        }
        else
        if (isWaitForViewChange(wait)) {
          
          // handleTask clears this flag just before the driver action and viewChangeListener sets
          // it, so as a post-action wait this detects a view change caused by the action. Each
          // pass sleeps before checking the timeout. If the flag is already set, the loop is
          // skipped and no time is recorded.
          long startTime = System.currentTimeMillis();
          
          while (!TTAutomation.didViewChange())
          {
            try {
              
              Thread.sleep(getWaitInterval());
            }
            catch (InterruptedException ex)
            {
              TTLog.logInfo("Interrupted while performing wait \"" + waitName + "\".", ex);
            }
            
            long elapsed = System.currentTimeMillis() - startTime;
            waitResult.put("time", String.valueOf(elapsed));
  
            // The test is strictly greater than. With a 10000 ms timeout and a 500 ms interval,
            // the loop gives up at the first check past 10000 ms and records the error with this
            // wait's failureAction.
            if (elapsed > getWaitTimeout())
            {
              TTLog.log("An activity onCreate was not received; timeout exceeded.");
              
              recordError(waitResult, "AutomationWaitTimeExceeded", failureAction, totalErrors, fatalErrors);
              
              
              break;
            }
          }
        }
        else
        if (isWaitForPageToLoad(wait))
        {  
          // Same loop as the view-change wait, but polling TTAutomation's web-page-load flag,
          // which handleTask also clears before the action.
          long startTime = System.currentTimeMillis();
          
          while (!TTAutomation.didWebPageLoad())
          {
            try {
              
              Thread.sleep(getWaitInterval());
            }
            catch (InterruptedException ex)
            {
              TTLog.logInfo("Interrupted while performing wait \"" + waitName + "\".", ex);
            }
            
            long elapsed = System.currentTimeMillis() - startTime;
            waitResult.put("time", String.valueOf(elapsed));
  
            if (elapsed > getWaitTimeout())
            {
              TTLog.log("An activity onCreate was not received; timeout exceeded.");
              
              recordError(waitResult, "AutomationWaitTimeExceeded", failureAction, totalErrors, fatalErrors);
              
              
              break;
            }
          }
        }
        else if (isWaitForAlertDismissed(wait))
        {
          // No wait is performed for dismissed alerts.
        }
        else
        {
          TTWaitComparison comparison = null;
          
          // Interactive commands compare against "true" whatever negate says; negate is still
          // applied by the polling loop below.
          if (isInteractiveCommand(wait))
          {
            TTLog.log("Wait \"" + waitName + "\" is a known boolean operation.");
            
            comparison = TTWaitComparison.comparisonWithExactValue("true");
          }
          else
          {
            // The comparison value is the highest-numbered argument: params arg1 and arg2 give
            // size 2 and key arg2. The keys must run from arg1 without gaps for this to pick the
            // last one.
            int paramCount = waitParams.size();
            String key = "arg" + paramCount;
            
            // The last param contains the comparison value (if there is one).
            String param = waitParams.get(key);
            
            if ((param == null) || param.isEmpty())
            {
              /*
               * If this wait has no comparison value, treat it as a boolean
               * operation with negation support.
               */
              TTLog.log("Wait \"" + waitName + "\" has no comparison value; treating as a boolean operation.");
              
              comparison = TTWaitComparison.comparisonWithExactValue(negate ? "false" : "true");
            }
            else
            {
              // This wait is comparing to a specific value.
              TTLog.log("Wait \"" + waitName + "\" comparing to \"" + param + "\"");
              
              comparison = TTWaitComparison.comparisonWithSpecification(param);
            }
          }

          // Start the timeout timer.
          lastAliveTimeForGesture = System.currentTimeMillis();
          
          // Each pass reads the current value with readOutputValue. It then ends if the match
          // result differs from negate, fails once elapsed time passes getWaitTimeout, or sleeps
          // getWaitInterval and tries again. A read that throws ElementNotFound counts as a null
          // observed value, so a wait for an element to be absent can still be met. Any other
          // exception ends the wait with a recorded error.
          while (true)
          {
            String observedValue = null;
            
            try
            {
              // See what the current value is.  
              observedValue = readOutputValue(wait);
            }
            catch (Exception ex)
            {
              if ((ex instanceof TouchTestDriverException) && ((TouchTestDriverException)ex).getMessageID().equals("TouchTestDriverException.ElementNotFound")){
                observedValue = null;
              }else{
                // There was an exception while testing the value.
                TTLog.logInfo("Unexpected exception during wait.", ex);
                
                recordError(waitResult, ex.getMessage(), failureAction, totalErrors, fatalErrors);
                
                break;
              }
            }
            
            // Elapsed time is measured from lastAliveTimeForGesture on every pass and stored as
            // this wait's time, so the result holds the latest figure.
            long elapsedMilliseconds = System.currentTimeMillis() - lastAliveTimeForGesture;
            waitResult.put("time", Long.toString(elapsedMilliseconds));
            
            // This is an exclusive-or of negate and the match result: a negated wait ends as soon
            // as the value stops matching.
            if ((!negate && comparison.matchesValue(observedValue)) || (negate && !comparison.matchesValue(observedValue)))
            {
              TTLog.log("Wait \"" + waitName + "\" has been satisfied.");
              
              // The actual value matches the expected value.
              break;
            }
            else if (elapsedMilliseconds > getWaitTimeout())
            {
              TTLog.log("Actual value \"" + observedValue + "\" does not match expected value \"" + comparison.getExpectedValue() + "\" for wait \"" + waitName + "\"; timeout exceeded.");
              
              // Timed out.
              recordError(waitResult, "AutomationWaitTimeExceeded", failureAction, totalErrors, fatalErrors);
              
                            
              // On timeout, the expected and observed values are stored next to the error through
              // putNestedValue, so the result shows what was compared.
              putNestedValue(waitResult, "expectedValue", comparison.getExpectedValue());
              putNestedValue(waitResult, "observedValue", observedValue);
                            
              
              break;
            }
            else
            {
              TTLog.log("Actual value \"" + observedValue + "\" does not match expected value \"" + comparison.getExpectedValue() + "\"  for wait \"" + waitName + "\"; will re-try.");
              
              try
              {
                // Wait before re-trying the value check.
                Thread.sleep(getWaitInterval());
              }
              catch (InterruptedException ex)
              {
                TTLog.logInfo("Interrupted while performing wait \"" + waitName + "\".", ex);
              }
            }  
          }
        }
      }
      
      result.add(waitResult);
    }
    
    return result;
  }
  
  /**
   * Performs a set of output actions.
   * 
   * @param outputs         The outputs to execute.
   * @param totalErrors     An IntHolder to receive the number of total errors encountered.
   * @param fatalErrors     An IntHolder to receive the number of fatal errors encountered.
   * 
   * @return  A collection containing output results.
   */
  private Collection<Map<String,Object>> performOutputs(Collection<Map<String,Object>> outputs, IntHolder totalErrors, IntHolder fatalErrors)
  {
    // Each output is evaluated on its own. A failure is caught and recorded in that output's
    // result, and the loop goes on with the next entry. Each result carries name and command even
    // on error, plus value when the read returned non-null.
    Collection<Map<String,Object>> result = new ArrayList<Map<String,Object>>();
    
    for (Map<String,Object> output : outputs)
    {
      // Gather essential output parameters.
      String name = (String)output.get("name");
      // errorOnly is unboxed in the test below, so every output map needs it.
      Boolean errorOnly = (Boolean)output.get("errorOnly");
      String command = (String)output.get("command");
      
      /*
       *  Skip error-only commands if no errors have occurred.
       */
      if (errorOnly && (totalErrors.value <= 0))
      {
        // The count includes errors from earlier outputs in this same call and from every earlier
        // phase of the task. A skipped output adds nothing to the result list.
        TTLog.log("Skipping error-only output \"" + name + "\" since no errors have occurred.");
        
        continue;
      }
      
      TTAutomationHud.output(name);
      Map<String,Object> outputResult = new HashMap<String,Object>();
      
      try
      {
        String outputValue = readOutputValue(output);
        
        if (outputValue != null)
        {
          outputResult.put("value", outputValue);
        }
      }
      catch (Exception ex)
      {
        // A null exception message is replaced by the exception's class name, so the recorded
        // error always has text.
        TTLog.logInfo("Output failed.", ex);
        
        /*
         * Output errors are recorded with the "record-only" failure action
         * so that they are not counted as fatal.
         */
        recordError(outputResult, (ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage()), 
                                                  "record-only", 
                                                  totalErrors, fatalErrors);
      }
      
      outputResult.put("name", name);
      outputResult.put("command", command);
      
      result.add(outputResult);
    }
      
    return result;
  }
  
  /**
   * Reads the value specified by an output definition.
   * 
   * @param output  The output definition.
   * 
   * @return  The value.
   * 
   * @throws Exception  If unsupported output is required.
   */
  @SuppressWarnings("unchecked")
  private String readOutputValue(Map<String, Object> output) throws Exception
  {
    // Resolves the command through TTAppActionOutput and, like performDriverAction, runs two
    // switches. The first locates what the output reads: one native element, all matches, or a
    // ready web view. The second reads the value and formats it as a string. Lookup and read
    // failures go to the caller, which records them as output errors or, in waits, treats
    // ElementNotFound as a null value.
    String command = (String)output.get("command");
    Map<String,String> params = (Map<String,String>)output.get("params");
    
    TTAppActionOutput action = TTAppActionOutput.getAppActionOutputFromString(command);
    
    if (action == null)
    {
      TTLog.log("Unsupported output " + command);
      throw new TouchTestDriverException("TouchTestDriverException.CommandNotRecognized", command);      
    }
    
    // Only four outputs have web versions. In web mode any other command is logged and used
    // unchanged.
    if (TouchTestDriver.getInstance().isTouchTestWeb()){
      /* If there is a web command defined, override it with the web command. */
      if (action == TTAppActionOutput.ELEMENT_TEXT) action = TTAppActionOutput.TTW_ELEMENT_TEXT;
      else if (action == TTAppActionOutput.CAPTURE_SCREENSHOT) action = TTAppActionOutput.HYBRID_WEB_CAPTURE_SCREENSHOT;
      else if (action == TTAppActionOutput.IS_ELEMENT_PRESENT) action = TTAppActionOutput.TTW_IS_ELEMENT_PRESENT;
      else if (action == TTAppActionOutput.IS_ELEMENT_VISIBLE) action = TTAppActionOutput.TTW_IS_ELEMENT_VISIBLE;
      else TTLog.log("Unexpected output action: " + action );
            
    }   
    
    String p1 = params.get("arg1");
    
    Locator locator = Locator.fromString(p1);
    
    String selector = locator.getValue();
    TTNativeElement element = null;
    List<TTNativeElement> elements = null;
    TTNativeWebViewElement targetWebElement = null;
     
    
    /*
     * If necessary, find the element to return.
     */    
    switch (action)
    {
      case VIEW_HIERARCHY:
        // View hierarchy works without a locator; the second switch then falls back to the root
        // element.
        if (selector != null && !selector.isEmpty()) {
          element = findElement(selector);
        }
        break;
      case ALL_ELEMENT_TEXT:
      case ALL_ELEMENT_PROPERTY_VALUE:
        // All matches are collected here. findAllElements throws ElementNotFound when no element
        // or XPath node matches the locator.
        elements = findAllElements(selector);
        
        break;    
      case ELEMENT_VALUE:
      case ELEMENT_NAME:
      case ELEMENT_LABEL:
      case ELEMENT_PROPERTY_VALUE:
      case ELEMENT_RECT:
      case ELEMENT_HITPOINT:
      case ELEMENT_ALPHA:
      case ELEMENT_BACKGROUND_COLOR:
      case ELEMENT_COLOR:
      case ELEMENT_CENTER:
      case ELEMENT_TEXT:
      case ELEMENT_INNERTEXT:
      case ELEMENT_TEXT_LENGTH:
      case ELEMENT_BOUNDS:
      case ELEMENT_CONTENT_MODE:
      case ELEMENT_CONTENT_SCALE_FACTOR:
      case ELEMENT_CONTENT_STRETCH:
      case ELEMENT_FRAME:
      case ELEMENT_TAG:
      case ELEMENT_CLASSNAME:
      case IS_ELEMENT_EXCLUSIVE_TOUCH:
      case IS_ELEMENT_MULTIPLE_TOUCH_ENABLED:
      case IS_ELEMENT_OPAQUE:
      case IS_ELEMENT_USER_INTERACTION_ENABLED:
      case LOG_ELEMENT:

      case IS_ELEMENT_VISIBLE:
      case IS_ELEMENT_ENABLED:
      case SELECTED_SEGMENT_LABEL:
      case SELECTED_SEGMENT_INDEX:
      
        // findElement does not wait. Outputs read the tree as it is at call time, and the retrying
        // comes from performWaits when an output is polled as a wait.
        element = findElement(selector);
        
        break;
      case IS_ELEMENT_PRESENT:
        // Presence is answered here without reaching the second switch. A successful lookup gives
        // "true", ElementNotFound gives "false", and any other lookup failure is rethrown.
        try {
          findElement(selector);
          return "true";
        } catch (TouchTestDriverException ex) {
          if (ex.getMessageID().equals("TouchTestDriverException.ElementNotFound"))
            return "false";
          throw ex;
        }
      case HYBRID_WEB_ALERT:
      case HYBRID_WEB_ALL_ELEMENT_TEXT:
      case HYBRID_WEB_ALL_ATTRIBUTE_VALUE:
      case HYBRID_WEB_ATTRIBUTE_VALUE:
      case HYBRID_WEB_BODY_TEXT:
      case HYBRID_WEB_CONFIRMATION:
      case HYBRID_WEB_ELEMENT_TEXT:
      case HYBRID_WEB_EVAL:
      case HYBRID_WEB_ELEMENT_INNERHTML:
      case HYBRID_WEB_HTML_SOURCE:
      case HYBRID_WEB_INPUT_VALUE:
      case HYBRID_WEB_IS_ELEMENT_PRESENT:
      case HYBRID_WEB_IS_ELEMENT_VISIBLE:
      case HYBRID_WEB_LOCATION:
      case HYBRID_WEB_PROMPT:
      case HYBRID_WEB_IS_TEXT_PRESENT:
      case HYBRID_WEB_TITLE:
      case HYBRID_WEB_XPATH_COUNT:
      case HYBRID_WEB_CAPTURE_SCREENSHOT:
      
      case TTW_ALERT:
      case TTW_ALL_ELEMENT_TEXT:
      case TTW_ALL_ATTRIBUTE_VALUE:
      case TTW_ATTRIBUTE_VALUE:
      case TTW_BODY_TEXT:
      case TTW_CONFIRMATION:
      case TTW_ELEMENT_TEXT:
      case TTW_EVAL:
      case TTW_ELEMENT_INNERHTML:
      case TTW_HTML_SOURCE:
      case TTW_INPUT_VALUE:
      case TTW_IS_ELEMENT_PRESENT:
      case TTW_IS_ELEMENT_VISIBLE:
      case TTW_LOCATION:
      case TTW_PROMPT:
      case TTW_IS_TEXT_PRESENT:
      case TTW_TITLE:
      case TTW_XPATH_COUNT:
        // Web outputs do not require a visible web view, so they also work while the view is
        // hidden, but they still wait for it to be ready.
        targetWebElement = getSelectedWebView(false);
        waitForWebView(targetWebElement, getWaitInterval());
        
        break;
        
      default:
    	break;
    }
    
    switch (action)
    {
      case ALL_ELEMENT_TEXT:
        // Joins the text of each match with commas, after replacing commas inside a text with
        // CSV_COMMA: texts "a,b" and "c" give "aCSV_COMMAb,c".
        String r = "";
	      	
      
      	if (!elements.isEmpty()){
      		boolean first = true;
      		for (TTNativeElement e : elements){
      			if(first){
      				r = escapeCsvComma(e.getText());
      				first = false; 
      			}
  			else{
  				r = r + "," +  escapeCsvComma(e.getText());
  			}
      		}      
              
      	}

      	return r;
            
      case ALL_ELEMENT_PROPERTY_VALUE:
    	
      	String res = "";
      	// arg2 names the bean property read from each element. Its value is cast to String, so the
      	// property must hold a String or null.
      	String propertyName = params.get("arg2");
      	
      	if (!elements.isEmpty()){
      		boolean first = true;
      		for (TTNativeElement e : elements){    		
      			if (first){
      				res = escapeCsvComma((String)BeanUtils.getPropertyValue(e, propertyName));
      				first = false; 
      			}else{
      				res = res + "," + escapeCsvComma((String)BeanUtils.getPropertyValue(e, propertyName));
      			}
      		}
      	}
      	return res;
    	  
      case ELEMENT_TEXT:
        return element.getText();
  
      case ELEMENT_INNERTEXT:
        return element.getInnerText();
        
      case ELEMENT_TEXT_LENGTH:
        {
          String text = element.getText();
          // A null text counts as length 0, so the output is "0" and never fails on missing text.
          return Integer.toString(text == null ? 0 : text.length());
        }
          
      case ELEMENT_COUNT:
        // Counting skips the first switch's lookup and goes straight to the root element's
        // counter. An empty locator value gives "0".
        int count = 0;
        
        if (selector != null && !selector.isEmpty())
        	count = findElementCount(selector);           

        return Integer.toString(count);
        
      case CAPTURE_SCREENSHOT:
    	  // Without a locator value the whole screen is captured. With one, a frame= locator or
    	  // frameViews targeting captures a screen rectangle, and any other targeting captures the
    	  // matched view alone.
    	  TouchTestApi touchTestApi = TouchTestDriver.getInstance().getTouchTestApi();        
          
          if ((selector != null) && (!selector.isEmpty()))
          {
            // Targeting is read from arg4 when that key is present, even if its value is null, and
            // otherwise from arg2. A null result means viewOnly.
            String elementTargeting = params.containsKey("arg4") ? params.get("arg4") : params.get("arg2");
            
            if (elementTargeting == null)
              elementTargeting = "viewOnly";
            
            if (elementTargeting.equals("frameViews") 
            	|| selector.startsWith("frame="))
            {
              // The selector is a "frame=" locator or the targeting is "frameViews".
              int[] frame = new int[4];
              
              // Given the enclosing test, this holds exactly when the selector starts with frame=.
              // "frame={10,20,300,400}" becomes "10,20,300,400" and then the array [10, 20, 300,
              // 400]. Any count other than four parts is an InvalidFrameLocator.
              if (selector.startsWith("frame=") || 
                  !elementTargeting.equals("frameViews"))
              {
                // An explicit frame was specified; attempt to parse it.
                String elementFrame = selector.replaceAll("frame=", "").replace("{", "").replace("}", "");
                String[] split = elementFrame.split("\\,");
                
                if (split.length != frame.length)
                  throw new TouchTestDriverException("TouchTestDriverException.InvalidFrameLocator", selector);
                
                for (int i = 0; i < frame.length; i++)
                  frame[i] = Integer.parseInt(split[i]);
              }
              else
              {
                // Just capture the bounds for a single view.
                getViewBounds(selector, frame);
              }            
              
              try {
                if (touchTestApi != null) {
                  // When a TouchTestApi is registered, tasks built with it are posted to the UI
                  // thread before and after the capture.
                  TouchTestHelper.runOnUiThread(new BeforeCaptureScreenshotTask(this, touchTestApi));
                }          
                
                String base64image = TTScreenShot.screenshot(frame[0], frame[1], frame[2], frame[3]);
                
                if (touchTestApi != null) {
                  TouchTestHelper.runOnUiThread(new AfterCaptureScreenshotTask(this, touchTestApi));
                }             
                return base64image;
              } catch (NumberFormatException nfe) {
                throw new TouchTestDriverException("TouchTestDriverException.InvalidFrameLocator", selector);
              }      
            }
          
            else
            {
              // Captures the matched view itself, using the view-specific before and after tasks
              // when an API is registered.
              View v = findElement(selector).getView();   
              if (touchTestApi != null) {
                TouchTestHelper.runOnUiThread(new BeforeCaptureViewScreenshotTask(this, touchTestApi, v));
              }          
              
              String base64image = TTScreenShot.screenshot(v);
              
              if (touchTestApi != null) {
                TouchTestHelper.runOnUiThread(new AfterCaptureViewScreenshotTask(this, touchTestApi, v));
              }
              
              return base64image;
            } 
          }  
          else
          {
            return TTScreenShot.screenshot();
          }
          
             		
      case ELEMENT_VALUE:

        return element.getValue();
        
      case ELEMENT_NAME:
        // The element's ID is turned into its resource name, in the package:type/entry form. An ID
        // with no resource, such as View.NO_ID, makes getResourceName throw
        // Resources.NotFoundException.
        int elementID = element.getID();  
    	return TTActivityManager.getInstance().getCurrentActivity().getActivity().getResources().getResourceName(elementID);
      case ELEMENT_LABEL:
        return getElementText(element);
         	  
      case ELEMENT_PROPERTY_VALUE:
        {
          propertyName = params.get("arg2");
   
          Object result = BeanUtils.getPropertyValue(element, propertyName);

          /*
           * The BeanUtil bean manipulator uses introspection to pull the property value out of the
           * bean.  This means that the return type will be whatever the getter returns.  If the 
           * result is a boolean, we need to process the return as a string.
           */
          if(result instanceof Boolean){
            return String.valueOf(result);
          }  
          else
            return (String)result;
        }
      
      case ELEMENT_RECT:
        return element.getRect();
        
      case ELEMENT_HITPOINT:
        return element.getHitPoint();
        
      case ELEMENT_ALPHA:
        return Float.toString(element.getAlpha());
      
      case ELEMENT_BACKGROUND_COLOR:
        return element.getBackgroundColor();
        
      case ELEMENT_COLOR:
    	return element.getColor();
        
      case ELEMENT_CENTER:
        return element.getCenter();
        
        
      case ELEMENT_BOUNDS:
        return element.getBounds();
          
      // These three content outputs are recognised but are always rejected with
      // CommandNotSupported.
      case ELEMENT_CONTENT_MODE:
      case ELEMENT_CONTENT_SCALE_FACTOR:
      case ELEMENT_CONTENT_STRETCH:
        throw new TouchTestDriverException("TouchTestDriverException.CommandNotSupported", command);
        
      case ELEMENT_FRAME:
        return element.getFrame();
        
      case ELEMENT_TAG:
        return element.getTag();
        
      case ELEMENT_CLASSNAME:
    	// Reports the runtime class of the element's view, which can be an app subclass rather
    	// than a framework widget class.
    	return element.getView().getClass().getName();      
        
      case IS_ELEMENT_EXCLUSIVE_TOUCH:
        return Boolean.toString(element.isExclusiveTouch());
        
      case IS_ELEMENT_MULTIPLE_TOUCH_ENABLED:
        return Boolean.toString(element.isMultipleTouchEnabled());
        
      case IS_ELEMENT_OPAQUE:
        return Boolean.toString(element.isOpaque());
        
      case IS_ELEMENT_USER_INTERACTION_ENABLED:
        return Boolean.toString(element.isUserInteractionEnabled());
        
      case LOG_ELEMENT:
    	  
        return element.logElement();

      case VIEW_HIERARCHY:
        // element is set only when the first switch had a locator. Otherwise the root element is
        // used, and with no root either the output is empty text.
        if (element == null)
            element = TTNativeElement.rootElement();
        
        if (element != null)
            return element.getViewHierarchy();
        
        return "";
        
      case XML_HIERARCHY:
        // The first switch has no case for this output, so element is still null here.
        // getFilteredXmlHierarchy therefore serialises from the root, with arg2 as the filter.
        return getFilteredXmlHierarchy(params.get("arg2"),element);

      case IS_GESTURE_COMPLETE:
        return Boolean.toString(TTAppActionStatus.isAppActionComplete());
        
      case IS_ELEMENT_VISIBLE:
        return Boolean.toString(element.isDisplayed());
      
      case IS_ELEMENT_ENABLED:
        return Boolean.toString(element.isEnabled());
          
      case DEVICE_MODEL:
      case DEVICE_MODEL_SHORT:
        // Avoids repeating the manufacturer: manufacturer "Maker" with model "Maker X1" gives
        // "Maker X1", and with model "X1" also gives "Maker X1". The prefix test is
        // case-sensitive.
        String manufacturerName = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturerName)) {
            return model;
        } else {
            return manufacturerName + " " + model;
        }
      case DEVICE_ORIENTATION:
    	  TTAutomation auto = new TTAutomation();
        return auto.getOrientation();
      case INTERFACE_ORIENTATION:
        
    	  auto = new TTAutomation();
          
    	  return auto.getInterfaceOrientation();
      case IS_DEVICE_PORTRAIT:
    	  auto = new TTAutomation();
    	  
          // The portrait and landscape outputs are substring checks on the orientation names the
          // helper returns, answered as "true" or "false".
          return Boolean.toString(auto.getOrientation().contains("UIDeviceOrientationPortrait"));
      case IS_DEVICE_LANDSCAPE:
    	  auto = new TTAutomation();          
          return Boolean.toString(auto.getOrientation().contains("UIDeviceOrientationLandscape"));
      case IS_INTERFACE_PORTRAIT:
    	  auto = new TTAutomation();         
          return Boolean.toString(auto.getInterfaceOrientation().contains("UIInterfaceOrientationPortrait"));
      case IS_INTERFACE_LANDSCAPE:
    	  auto = new TTAutomation();          
          return Boolean.toString(auto.getInterfaceOrientation().contains("UIInterfaceOrientationLandscape"));
      case APP_INTERNAL_VALUE:
        // arg1 is used here as the raw key rather than through the locator parsed above. arg2 is
        // an optional JSON object of parameters.
        String internalKey = params.get("arg1");
        String p2 = params.get("arg2");
              
        Map<String,String> appValueParams = null;
        
        if (p2 != null && !p2.isEmpty())
          appValueParams = new JsonCodec().decode(p2, Map.class);
        else
          appValueParams = new HashMap<String,String>();
        
        final TouchTestApi touchTest = TouchTestDriver.getInstance().getTouchTestApi();
        
        final Map<String,String> appValueResult = new HashMap<String,String>();
        // The result map is seeded with an empty string, so without a registered TouchTestApi, or
        // if the posted task writes nothing, the output is "".
        appValueResult.put("result", "");
        
        if (touchTest != null) {
          TouchTestHelper.runOnUiThread(new GetAppInternalValueTask(this, touchTest, internalKey, appValueParams, appValueResult));
        }    
        
        return appValueResult.get("result");
        
      case OS_NAME:
    	  return "Android";
      case OS_VERSION:
    	  return Build.VERSION.RELEASE;
    	  
      case HYBRID_WEB_ALERT:
        
        return targetWebElement.getAlert();
          
      case HYBRID_WEB_ALL_ELEMENT_TEXT:
      case TTW_ALL_ELEMENT_TEXT:
    	  
    	return targetWebElement.getAllElementText(selector);
    	  
      case HYBRID_WEB_ALL_ATTRIBUTE_VALUE:
      case TTW_ALL_ATTRIBUTE_VALUE:
        	  
        return targetWebElement.getAllAttributeValue(selector);
          
      case HYBRID_WEB_ATTRIBUTE_VALUE:
      case TTW_ATTRIBUTE_VALUE:
        
        return targetWebElement.getAttributeValue(selector);
          
      case HYBRID_WEB_BODY_TEXT:
      case TTW_BODY_TEXT:
        
        return targetWebElement.getBodyText();
          
      case HYBRID_WEB_CONFIRMATION:
        
        return targetWebElement.getConfirmation();
          
      case HYBRID_WEB_ELEMENT_TEXT:
      case TTW_ELEMENT_TEXT:
        
        return targetWebElement.getElementText(selector);
          
      case HYBRID_WEB_EVAL:
      case TTW_EVAL:
    	  
        // Eval results can be of any type and are turned into text with toString. A null result
        // stays null.
        Object resp = targetWebElement.getEval(selector);
        return (resp == null ? null : resp.toString());
          
      case HYBRID_WEB_ELEMENT_INNERHTML:
        
        return targetWebElement.getInnerHTML(selector);
          
      case HYBRID_WEB_HTML_SOURCE:
      case TTW_HTML_SOURCE:
        
        return targetWebElement.getHtmlSource();
              
      case HYBRID_WEB_INPUT_VALUE:
      case TTW_INPUT_VALUE:
        
        return targetWebElement.getInputValue(selector);
          
      case HYBRID_WEB_IS_ELEMENT_PRESENT:
      case TTW_IS_ELEMENT_PRESENT:
    	  
        return String.valueOf(targetWebElement.isElementPresent(selector));
          
      case HYBRID_WEB_IS_ELEMENT_VISIBLE:
      case TTW_IS_ELEMENT_VISIBLE:
        
        return String.valueOf(targetWebElement.isElementVisible(selector));
          
      case HYBRID_WEB_LOCATION:
      case TTW_LOCATION:
        
        return targetWebElement.getLocation();
          
      case HYBRID_WEB_PROMPT:
        
        return targetWebElement.getPrompt();
          
      case HYBRID_WEB_IS_TEXT_PRESENT:
      case TTW_IS_TEXT_PRESENT:
          
        return String.valueOf(targetWebElement.isTextPresent(selector));
          
      case HYBRID_WEB_TITLE:
      case TTW_TITLE:
        
        return targetWebElement.getTitle();
        
      case HYBRID_WEB_XPATH_COUNT:
      case TTW_XPATH_COUNT:
        
        return targetWebElement.getXpathCount(selector);

      case HYBRID_WEB_CAPTURE_SCREENSHOT:

        // In web mode, CAPTURE_SCREENSHOT arrives here. A non-frame locator value captures that
        // element inside the web view. A frame= value with four integers captures that region of
        // the web view. No locator captures the whole web view.
        if ((selector != null) && (!selector.isEmpty()) && !selector.startsWith("frame=")) {
            return TTScreenShot.screenshotWebView(targetWebElement.getView(), selector);
        }
        else if(selector != null && selector.startsWith("frame=")){
        	
            String elementFrame = selector.replaceAll("frame=", "").replace("{", "").replace("}", "");
            String[] split = elementFrame.split("\\,");
                
            // Exactly four comma-separated integers are accepted. Fewer or more parts, or a
            // non-numeric part, raise InvalidFrameLocator.
            if (split.length == 4){   
                try {
                  return TTScreenShot.screenshotWebView(targetWebElement.getView(), Integer.parseInt(split[0]), Integer.parseInt(split[1]), Integer.parseInt(split[2]), Integer.parseInt(split[3]));
              } catch (NumberFormatException nfe) {
                  throw new TouchTestDriverException("TouchTestDriverException.InvalidFrameLocator", selector);
              }      
            }
            else
              throw new TouchTestDriverException("TouchTestDriverException.InvalidFrameLocator", selector);
          }
      
        else{           
        	
            return TTScreenShot.screenshot(targetWebElement.getView());
              
          }
      default:
        TTLog.log("Unsupported output " + action);
        throw new TouchTestDriverException("TouchTestDriverException.CommandNotRecognized", command);      
    }
  }
  
  /*
   * Escapes commas so that values can be joined into a comma-separated list.
   */
  private String escapeCsvComma(String text)
  {
    // replaceAll treats the comma as a regular expression, which matches only literal commas. A
    // null text is returned as null, and concatenation turns it into the text null.
    return (text != null ? text.replaceAll(",", "CSV_COMMA") : null);
  }
 
  /**
   * Attempts to find a web view matching the provided locator value,
   * waiting for it to load if necessary.
   * 
   * @param locator The locator of the element to find.
   * @param mustBeVisible <code>true</code> if the element must be visible;
   *   <code>false</code> otherwise.
   *   
   * @return  The matching element.
   */
  public static TTNativeElement findWebViewWithWait(String locator, long waitInterval, boolean mustBeVisible) throws Exception
  {
    // Uses the inherited static timeout together with the caller's interval between retries.
    return findWebViewWithWait(locator, TTAbstractAutomationTaskHandler.getWaitTimeout(), waitInterval, mustBeVisible);    
  }


  /**
   * Attempts to find a web view matching the provided locator value, waiting for it to load if necessary.
   * 
   * @param locator        The locator of the element to find.
   * @param waitTimeout    The maximum amount of time to wait (in milliseconds) for the element to appear.
   * @param waitInterval   The interval (in milliseconds) between each check if an element can be found.
   * @param mustBeVisible <code>true</code> if the element must be visible; <code>false</code> otherwise.
   *   
   * @return  The matching element.
   */
  public static TTNativeElement findWebViewWithWait(String locator, long waitTimeout, long waitInterval, boolean mustBeVisible) throws Exception
  {
      // Each pass fetches every element the locator matches and returns the first web view element
      // that passes the checks. A pass with no such element throws ElementNotVisible. The catch
      // below turns that into a retry after waitInterval until waitTimeout is used up.
      long startTime = System.currentTimeMillis();
      
      while (true)
      {
        List<TTNativeElement> elementsList = null;
        
        try
        {
          elementsList =  findElements(locator, false);

          for (Iterator<TTNativeElement> iterator = elementsList.iterator(); iterator.hasNext();)
          {
            TTNativeElement next = iterator.next();
            
            /*
             * The locator has matched an element; now check whether the 
             * match is accessible and visible.
             */
            if (mustBeVisible)
            {
              // With mustBeVisible, a hidden match is skipped only when isMainWindowChild reports
              // true, so hidden matches elsewhere still count. Any match that isAccessible rejects
              // is skipped.
              boolean isVisible = next.getView().isShown();
              boolean isAccessible = next.isAccessible(locator, mustBeVisible);
              
              if (!isVisible){
                if( next.isMainWindowChild()){  // a hidden element in the main window is skipped
                  continue;
                }
              }
              
              // Was the element accessible?
              if (!isAccessible)
                continue;
            }
            
            // Only web view elements are returned. A view for which TTClassHelper.isCordovaWebView
            // is true is skipped whenever any further match follows in the list, so it is chosen
            // only when it is the last match.
            if ((next instanceof TTNativeWebViewElement)){
              if(TTClassHelper.isCordovaWebView(next.getView()) && iterator.hasNext())
                continue;
            else
              return next;
            }else
              continue;
             
          }
          
          // No element matched the locator.
          throw new TouchTestDriverException("TouchTestDriverException.ElementNotVisible", locator);
        }
        catch (TouchTestDriverException ex)
        {
          // Only not-found and not-visible failures are retried. Any other message ID, such as
          // InvalidLocator from findElements, is rethrown at once.
          if (!ex.getMessageID().equals("TouchTestDriverException.ElementNotFound") && !ex.getMessageID().equals("TouchTestDriverException.ElementNotVisible"))
            throw ex;
          
          long elapsed = System.currentTimeMillis() - startTime;
          
          // Elapsed time is checked after each failure, so the last attempt can start just before
          // the timeout, and the total time can exceed it by one interval plus one search.
          if (elapsed < waitTimeout)
          {
            TTLog.log("Locator \"" + locator + "\" did not match any " + (mustBeVisible ? "visible" : "") + " elements; re-trying.");
            Thread.sleep(waitInterval);
          }
          else
          {
            TTLog.log("Locator \"" + locator + "\" did not match any " + (mustBeVisible ? "visible" : "") + " elements; no remaining wait time.");
            
            // Rethrow the exception.
            throw ex;
          }
        }
      }
    }
  
  /**
   * Attempts to find a TTNativeElement applying the provided locator, waiting 
   * for the element if necessary.
   * 
   * @param selector       The fully qualified locator used to find the TTNativeElement.
   * @param mustBeVisible <code>true</code> if the element must be visible; <code>false</code> otherwise.
   *   
   * @return  The matching element.
   */
  public static TTNativeElement findElementWithWait(String selector, long waitInterval, boolean mustBeVisible) throws Exception
  {
    return findElementWithWait(selector,  TTAbstractAutomationTaskHandler.getWaitTimeout(), waitInterval, mustBeVisible);
  }
  
  /**
   * Attempts to find a TTNativeElement applying the provided locator, waiting 
   * for the element if necessary.
   * 
   * @param selector       The fully qualified locator used to find the TTNativeElement.
   * @param waitTimeout    The maximum amount of time to wait (in milliseconds) for the element to appear.
   * @param waitInterval   The interval (in milliseconds) between each check if an element can be found.
   * @param mustBeVisible <code>true</code> if the element must be visible; <code>false</code> otherwise.
   *   
   * @return  The matching element.
   */
  public static TTNativeElement findElementWithWait(String selector, long waitTimeout, long waitInterval, boolean mustBeVisible) throws Exception
  {
    // Unlike the web view search, only the first match is considered and no type filter applies. A
    // hidden match for which isMainWindowChild reports true is rejected whatever mustBeVisible
    // says; mustBeVisible only reaches isAccessible. Retries follow the same rules as
    // findWebViewWithWait.
    long startTime = System.currentTimeMillis();
    
    while (true)
    {
      try
      {
        TTNativeElement element = findElement(selector);
        boolean isVisible = element.getView().isShown();
        boolean isAccessible = element.isAccessible(selector, mustBeVisible);
        
        if (!isVisible){
          if(element.isMainWindowChild()){  // a hidden element in the main window is not usable
            throw new TouchTestDriverException("TouchTestDriverException.ElementNotVisible", selector);
          }
        }
        
        // Was a matching element found?
        if ((isAccessible))
          return element;
        
        throw new TouchTestDriverException("TouchTestDriverException.ElementNotVisible", selector);
      }
      catch (TouchTestDriverException ex)
      {
        if (!ex.getMessageID().equals("TouchTestDriverException.ElementNotFound") && !ex.getMessageID().equals("TouchTestDriverException.ElementNotVisible"))
          throw ex;
        
        long elapsed = System.currentTimeMillis() - startTime;

        if (elapsed < waitTimeout)
        {
          TTLog.log("Locator \"" + selector + "\" did not match any " + (mustBeVisible ? "visible" : "") + " elements; re-trying.");
          Thread.sleep(waitInterval);
        }
        else
        {
          TTLog.log("Locator \"" + selector + "\" did not match any " + (mustBeVisible ? "visible" : "") + " elements; no remaining wait time.");
          
          // Rethrow the exception.
          throw ex;
        }
      }
    }
  }
  
  /**
   * Waits for a native web view to be ready for use.
   * 
   * @param webView   The web view.
   */
  public static void waitForWebView(TTNativeWebViewElement webView, long waitInterval) throws Exception
  {
    // Polls isReady, sleeping waitInterval between checks. A view that is interactive but not
    // ready is accepted once the interactive timeout has passed, counted from entry rather than
    // from when it became interactive. Otherwise WebViewNotFound is thrown once getWaitTimeout has
    // passed. With a 10000 ms interactive timeout and a 30000 ms wait timeout, a page that stays
    // interactive is accepted after about 10 s.
    long startTime = System.currentTimeMillis();
    
    while (!webView.isReady())
    {
      if (webView.isInteractive()) {        
        
        if(System.currentTimeMillis() - startTime > TTAbstractAutomationTaskHandler.getWaitInteractiveTimeout()){
          TTLog.log("WebView has been Interactive for " + String.valueOf((TTAbstractAutomationTaskHandler.getWaitInteractiveTimeout()/1000))  + " seconds, proceeding even though not completely loaded.");
          break;
        }  
      }      
      if(System.currentTimeMillis() - startTime < TTAbstractAutomationTaskHandler.getWaitTimeout()){
        TTLog.log("WebViewNotReady, waiting........");
        Thread.sleep(waitInterval);
      }else
        throw new TouchTestDriverException("TouchTestDriverException.WebViewNotFound");            
    }
  }
  
  /**
   * Creates a frame from the view of the element matching a selector.
   * @param selector   find the node
   * @param bounds     Return the node frame bounds in the provided bounds
   */    
  public static void getViewBounds(String selector,  int[] bounds)throws Exception {
    
    // Writes the view's on-screen left and top, then its width and height, in the same order a
    // parsed frame= locator uses: a 1080x300 view at (0,200) gives [0, 200, 1080, 300]. bounds
    // needs at least four slots, and it is left unchanged when the element has no view.
    TTNativeElement node = findElement(selector);

    if (node != null) {
      if (node.getView() != null){
        int[] loc = new int[2];        
        node.getView().getLocationOnScreen(loc);
        bounds[0] = loc[0];
        bounds[1] = loc[1];
        bounds[2] = node.getView().getWidth();
        bounds[3] = node.getView().getHeight();
      }        
    }      
  }
  
  /**
   * A frame= selector with four integers is captured as that rectangle. Any other selector is
   * captured by its view bounds, but only when elementTargeting is frameViews. A frame= selector
   * with the wrong part count, or any other targeting, logs and returns null. elementTargeting is
   * read only when the selector lacks the frame= prefix.
   */
  public static String getScreenshotWithBounds(String selector,  String elementTargeting)throws Exception
  {
    String response = null;

    int[] frame = new int[4];
    boolean foundValidFrame = false;
    if (selector.startsWith("frame=")) {
      String frameIdentifier = "frame=";

      String elementFrame = selector.replaceAll(frameIdentifier, "").replace("{", "").replace("}", "");
      String[] split = elementFrame.split("\\,");

      if (split.length == frame.length) {
        for (int i = 0; i < frame.length; i++) {
          frame[i] = Integer.parseInt(split[i]);
        }
        foundValidFrame = true;
      }
    }
    else if(elementTargeting.equals("frameViews")){
      getViewBounds(selector,frame);
      foundValidFrame = true;
    }
    
    if(foundValidFrame){          
      response = TTScreenShot.screenshot(frame[0], frame[1], frame[2], frame[3]);
    } else{
      TTLog.log("Invalid frame detected for locator: " + selector);
    }
    return response;    
  }
 
  /**
   * Finds all native elements that match a provided locator.
   * 
   * @param selector    The locator.
   * 
   * @return  A collection containing all of the native elements that match 
   *   the provided locator.
   */
  public static List<TTNativeElement> findAllElements(String selector) throws Exception
  {
    // Asks for every match rather than just the first. A plain locator path that matches nothing
    // throws ElementNotFound instead of returning an empty list.
    return findElements(selector, false);
  }
  
  /**
   * Finds a native element that matches a provided locator.
   * 
   * @param selector    The locator.
   * 
   * @return  The first element that matches the provided locator.
   */
  public static TTNativeElement findElement(String selector) throws Exception
  {
    // Requests only the first match. The null return is reached only when the search returns an
    // empty list, which the XPath path can do when no node resolves back to an element.
    List<TTNativeElement> result = findElements(selector, true);
    
    if (!result.isEmpty())
      return result.get(0);
    
    return null;
  }
  
  /**
   * Finds native elements matching the provided locator, and either returns the
   * first matching element or all matching elements.
   * 
   * @param selector    The locator.
   * @param onlyReturnClickable The flag to return only the first match.
   * 
   * @return  A list containing the elements that match the provided locator.
   */
  public static List<TTNativeElement> findElements(String selector, boolean onlyReturnClickable) throws Exception
  {
    // Searches from the current root element of the view tree.
    return findElements(selector, onlyReturnClickable, TTNativeElement.rootElement());
  }
  
  /**
   * Attempts to find the provided native element view matching the provided 
   * locator.
   * 
   * @param selector    The locator.
   * @param onlyReturnClickable The flag to return only the first match.
   * @param element     The element to start the search with.

   * @return  A list containing the elements that matched the locator.
   */
  public static List<TTNativeElement> findElements(String selector, boolean onlyReturnClickable, TTNativeElement element) throws Exception
  {
    // Absolute locator paths are evaluated as XPath over the element's internal XML hierarchy, and
    // each matched node is resolved back into live elements. Other paths are matched directly
    // against the start element. Both branches throw ElementNotFound when the locator itself
    // matches nothing.
    Collection<TTNativeElement> rootElements = new ArrayList<TTNativeElement>();
    List<TTNativeElement> result = null;
    
    // A null start element leaves the root list empty, so a non-absolute search finds nothing and
    // ends in ElementNotFound.
    if (element != null)
        rootElements.add(element);
    
    LocatorPath locatorPath = LocatorPath.parse(selector);
    
    if (locatorPath.isAbsolute())
    {
      /*
       * Search the XML hierarchy for the element.
       */
      try
      {
        String xmlHierarchy = element.getInternalXmlHierarchy();
        XPathFactory factory = XPathFactory.newInstance();
        XPath xpath = factory.newXPath();
        // The whole selector is compiled as the XPath expression, so an absolute path must be
        // valid XPath exactly as written.
        XPathExpression expression = xpath.compile(selector);
        
        InputSource source = new InputSource(new StringReader(xmlHierarchy));
        NodeList nodeList = (NodeList) expression.evaluate(source, XPathConstants.NODESET);
        List<TTNativeElement> results = new ArrayList<TTNativeElement>();

        if ((nodeList != null) && (nodeList.getLength() > 0))
        {
          // onlyReturnClickable limits resolution to the first node of the result. Otherwise every
          // matched node is resolved and the element lists are concatenated.
          int len = onlyReturnClickable ? 1 : nodeList.getLength();
          
          for (int i = 0; i < len; i++) 
          {
            // Each node is mapped back through an xpath= locator built from its
            // __internal_xpath_id__ attribute. A node whose id resolves to no element adds
            // nothing.
            Node node = nodeList.item(i).getAttributes().getNamedItem("__internal_xpath_id__");
            LocatorPath lp = LocatorPath.parse("xpath=" + node.getNodeValue());
            List<TTNativeElement> tempList = element.findAllElements(lp);
            
            if (!tempList.isEmpty())
              results.addAll(tempList);
          }
        }
        else
        {
          throw new TouchTestDriverException("TouchTestDriverException.ElementNotFound", selector);
        }
        return results;
      }
      finally
      {
        // resetXPathIds runs whether evaluation succeeds or throws, so the driver's XPath id state
        // is cleared after every absolute search.
        TouchTestDriver.getInstance().resetXPathIds();
      }
    }
    else
    {
      result = new ArrayList<TTNativeElement>();
      
      // Find all matching elements.
      for (TTNativeElement rootElement : rootElements)
      {
        /*
         * A locator without segments is invalid.
         */
        if (locatorPath.getSegments().isEmpty()){
          TTLog.log("Returning invalid locator error.");  
          throw new TouchTestDriverException("TouchTestDriverException.InvalidLocator", selector);
        }
        
        // Was only the first match requested?  If so, short circuit the search once one is found.
        if (onlyReturnClickable)
        {
          // In first-match mode the search returns as soon as one root yields a match, skipping
          // any remaining roots.
          TTNativeElement match = rootElement.findElement(locatorPath);
          
          if (match != null)
          {
            result.add(match);
            return result;
          }
        }
        else
        {
          // Apply the locator against the current root element.
          result.addAll(rootElement.findAllElements(locatorPath));
        }
      }
      
      if (result.size() > 0)
        return result;
      else{  // no matched elements were found
        throw new TouchTestDriverException("TouchTestDriverException.ElementNotFound", selector);
      }
    }
  }
  
  /**
   * Counts native elements that match a provided locator.
   * 
   * @param selector    The locator.
   * 
   * @return  The number of elements matching the specified locator.
   */
  public static int findElementCount(String selector) throws Exception
  {
    // Delegates to the root element's own counter with the raw selector. With no root element the
    // count is 0.
    int count = 0;
    
    TTNativeElement element = TTNativeElement.rootElement();
    
    if (element != null) {
        count = element.findElementCount(selector);
    }
 
    return count;
  }
  
  /**
   * Gets the XML view hierarchy of an element, or of the root element
   * wrapped in an "XmlHierarchy" tag when no element is given.
   * 
   * @param filter    A comma-delimited list of element names passed on to the
   *   hierarchy writer.
   *                                  
   * @return  The filtered view hierarchy.
   */
  private static String getFilteredXmlHierarchy(String filter, TTNativeElement element) throws Exception
  {
    // The filter is split on commas with any surrounding whitespace, so "Button, TextView" gives
    // [Button, TextView], and a null or blank filter gives an empty list. With an element, that
    // element's hierarchy is returned. Otherwise the root's hierarchy is written inside an
    // XmlHierarchy element of a standalone UTF-8 document.
    List<String> filteredNames = new ArrayList<String>();
    
    // Parse the filter values.
    if ((filter != null) && (filter.trim().length() > 0))
      filteredNames = Arrays.asList(filter.split("\\s*,\\s*"));
    
    if (element != null) {
        return element.getXmlHierarchy(filteredNames);
    }
    else {    
        XmlSerializer  serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        
        serializer.setOutput(writer);  
        serializer.startDocument("UTF-8", true);
        serializer.startTag("", "XmlHierarchy");

        TTNativeElement.rootElement().writeXmlHierarchy(serializer, filteredNames);
          
        serializer.endTag("", "XmlHierarchy");
        serializer.endDocument();
        
        return writer.toString();
    }
  }
  
  /**
   * 
   * @param result          The result map to add the error to.
   * @param message         The error message identifier.
   * @param failureAction   The result action.
   * @param totalErrors     An IntHolder to receive the total error count.
   * @param fatalErrors     An IntHolder to receive the total fatal error count.
   */
  private void recordError(Map<String,Object> result, String message, String failureAction, IntHolder totalErrors, IntHolder fatalErrors)
  {
    // Any value other than exactly record-only, including a null failureAction, makes the error
    // fatal. The error is stored under the single key error, replacing an earlier error in the
    // same result map, while both counters count every call: two failures with a null
    // failureAction add 2 to each.
    boolean fatal = ((failureAction == null) || !failureAction.equals("record-only"));
    Map<String,Object> error = new HashMap<String,Object>();
    
    error.put("fatal", Boolean.toString(fatal));
    error.put("message", message);

    result.put("error", error);

    totalErrors.value++;
    
    if (fatal)
      fatalErrors.value++;
  }
  
  /**
   * A container used to receive integer values from a method.
   */
  static final class IntHolder
  {
    /**
     * Mutable counter shared by the phases of one handleTask call. The private constructor still
     * lets the outer class create instances, because the holder is nested in it.
     */
    public int value;

    private IntHolder() {}
  }
  
  /**
   * ELEMENT_LABEL is served by this helper, so it returns the same text as ELEMENT_TEXT.
   */
  private String getElementText(TTNativeElement element)
  {
    return element.getText();  
  }
  
  /**
   * Bean holding pan values as strings: the pan location, two touch locations and the number of
   * touches, each with a getter and a setter.
   */
  static class PanParams{
    
    String panLocation;
    String touchLocation1;
    String numberOfTouches;
    String touchLocation0;
    
    public String getPanLocation() {
      return panLocation;
    }
    public void setPanLocation(String panLocation) {
      this.panLocation = panLocation;
    }
    public String getTouchLocation1() {
      return touchLocation1;
    }
    public void setTouchLocation1(String touchLocation1) {
      this.touchLocation1 = touchLocation1;
    }
    public String getNumberOfTouches() {
      return numberOfTouches;
    }
    public void setNumberOfTouches(String numberOfTouches) {
      this.numberOfTouches = numberOfTouches;
    }
    public String getTouchLocation0() {
      return touchLocation0;
    }
    public void setTouchLocation0(String touchLocation0) {
      this.touchLocation0 = touchLocation0;
    }
    
    
  }
  
  /**
   * Bean holding swipe values as strings: the swipe location, two touch locations and the number
   * of touches, each with a getter and a setter.
   */
  static class SwipeParams{
    
    String swipeLocation;
    String touchLocation1;
    String numberOfTouches;
    String touchLocation0;
    
    public String getSwipeLocation() {
      return swipeLocation;
    }
    public void setSwipeLocation(String swipeLocation) {
      this.swipeLocation = swipeLocation;
    }
    public String getTouchLocation1() {
      return touchLocation1;
    }
    public void setTouchLocation1(String touchLocation1) {
      this.touchLocation1 = touchLocation1;
    }
    public String getNumberOfTouches() {
      return numberOfTouches;
    }
    public void setNumberOfTouches(String numberOfTouches) {
      this.numberOfTouches = numberOfTouches;
    }
    public String getTouchLocation0() {
      return touchLocation0;
    }
    public void setTouchLocation0(String touchLocation0) {
      this.touchLocation0 = touchLocation0;
    }
    
    
  }
}
