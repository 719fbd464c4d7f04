package com.dalnonex.android.touchtest.taskhandler;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is an abstract base class that defines wait timing properties and utility methods
 * for inspecting automation commands.
 */
public abstract class TTAbstractAutomationTaskHandler {

    /**
     * This is the maximum number of milliseconds that will elapse for the application to finish action.
     */
    private static int waitTimeout = 30000;

    /**
     * This is the interval in milliseconds that launching will wait between checking the status of command.
     * Defaults to 500 ms.
     */
    public static int waitInterval = 500;

    /**
     * This property is the amount of time in milliseconds that the tool will wait for a command to finish
     * when launching interactive tests.
     */
    private static int waitInteractiveTimeout = 10000;

    /**
     * Setter for the amount of time that should elapse for the application to finish
     * executing any action.
     * @param waitTimeout the amount of time in milliseconds that the launching will wait
     * for an application to finish executing any action.
     */
    protected static void setWaitTimeout(int waitTimeout) {
        // The timeout is static and shared by all handlers, so setting it from one handler affects
        // every other. The value is stored unchecked, so zero or negative values pass through.
        TTAbstractAutomationTaskHandler.waitTimeout = waitTimeout;
    }

    /**
     * Getter for the amount of time to wait for an application to finish any action.
     * @return the amount of time to wait for an application to finish executing any action.
     */
    public static int getWaitTimeout() {
        return TTAbstractAutomationTaskHandler.waitTimeout;
    }

    /**
     * Setter for the amount of time to wait for between repeated calls or operations.
     * @param waitInterval the amount of time to wait for between repeated calls.
     */
    protected void setWaitInterval(int waitInterval) {
        // Although this is an instance method, it writes the static field, so the interval changes
        // for every handler at once. There is no range check: zero or negative values are stored
        // as given.
        TTAbstractAutomationTaskHandler.waitInterval = waitInterval;
    }

    /**
     * Getter for the amount of time, in milliseconds, between repeated calls or operations.
     * @return the amount of time to wait for between repeated calls.
     */
    protected int getWaitInterval() {
        // waitInterval is also public, so code outside this class can assign it directly without
        // going through the setter. This getter sees such writes as well.
        return TTAbstractAutomationTaskHandler.waitInterval;
    }

    /**
     * Getter for the amount of time, in milliseconds, that launching will wait for interactive commands
     * to finish executing.
     * @return the maximum number of milliseconds that will elapse for interactive commands to finish.
     */
    public static int getWaitInteractiveTimeout() {
        // The field is private and nothing in this class assigns it, so this always returns 10000
        // ms.
        return TTAbstractAutomationTaskHandler.waitInteractiveTimeout;
    }

    /**
     * Whether or not the command is interactive. An interactive command is an output command
     * that checks a boolean state of the app, an element or a web page.
     *
     * @param command the command, output or interactive
     * @return true if given command is an interactive command, otherwise false
     */
    protected boolean isInteractiveCommand(Map<String, Object> command) {
        // Only output command names resolve here. An action name such as "tap" or a missing
        // "command" key gives null, so it counts as not interactive. A "command" value that is not
        // a String throws ClassCastException.
        TTAppActionOutput output = TTAppActionOutput.getAppActionOutputFromString(
                (String) command.get("command"));
        if (output == null)
            return false;

        switch (output) {
            case IS_ELEMENT_EXCLUSIVE_TOUCH:
            case IS_ELEMENT_MULTIPLE_TOUCH_ENABLED:
            case IS_ELEMENT_OPAQUE:
            case IS_ELEMENT_USER_INTERACTION_ENABLED:
            case IS_GESTURE_COMPLETE:
            case IS_ELEMENT_PRESENT:
            case IS_ELEMENT_VISIBLE:
            case IS_ELEMENT_ENABLED:
            case IS_DEVICE_PORTRAIT:
            case IS_DEVICE_LANDSCAPE:
            case IS_INTERFACE_PORTRAIT:
            case IS_INTERFACE_LANDSCAPE:
            case HYBRID_WEB_IS_ELEMENT_PRESENT:
            case HYBRID_WEB_IS_ELEMENT_VISIBLE:
            case HYBRID_WEB_IS_TEXT_PRESENT:
            // The lookup returns IS_ELEMENT_PRESENT and IS_ELEMENT_VISIBLE for the names these two
            // share with it. So the cases listed above also decide the result for those TTW names,
            // and removing them would change the answer for both forms.
            case TTW_IS_ELEMENT_PRESENT:
            case TTW_IS_ELEMENT_VISIBLE:
            case TTW_IS_TEXT_PRESENT:
                return true;

            default:
                return false;
        }
    }

    /**
     * Whether or not the given action is a wait-forTimeDelay action.
     * @param action the given action
     * @return whether or not the given action is a wait-forTimeDelay action
     */
    protected final boolean isWaitForTimeDelay(Map<String, Object> action) {
        // Matching is exact and case-sensitive, so "wait-ForTimeDelay" would not count.
        return this.matchesCommand(action, "wait-forTimeDelay");
    }

    /**
     * Whether or not the command of the given action equals the given command name.
     *
     * @param action the given action
     * @param commandName the command name to compare with
     * @return whether or not the command of the given action equals the given command name
     */
    protected final boolean matchesCommand(Map<String, Object> action, String commandName) {
        // Calling equals on commandName lets a missing or null "command" value yield false instead
        // of throwing. For this to hold, commandName itself must not be null. A "command" value
        // that is not a String throws ClassCastException.
        return commandName.equals(((String) action.get("command")));
    }

    /**
     * Whether or not the given action is a wait-forViewChange action.
     * @param action the given action
     * @return whether or not the given action is a wait-forViewChange action
     */
    protected final boolean isWaitForViewChange(Map<String, Object> action) {
        return this.matchesCommand(action, "wait-forViewChange");
    }

    /**
     * Whether or not the given action is a wait-forWebPageToLoad or wait-ForPageToLoad action.
     *
     * @param action the given action
     * @return whether or not the given action is a wait-forWebPageToLoad action
     */
    protected final boolean isWaitForPageToLoad(Map<String, Object> action) {
        // Both spellings are accepted. Because matching is exact, they must be written as shown,
        // including the capital "F" in the second one.
        return this.matchesCommand(action, "wait-forWebPageToLoad") ||
                this.matchesCommand(action, "wait-ForPageToLoad");
    }

    /**
     * Whether or not the given action is a wait-forAlertDismissed action.
     * @param action the given action
     * @return whether or not the given action is a wait-forAlertDismissed action
     */
    protected final boolean isWaitForAlertDismissed(Map<String, Object> action) {
        return this.matchesCommand(action, "wait-forAlertDismissed");
    }

    /**
     * Wraps a String argument in a nested Map of a Map, so the map holds
     * {"key": {"value": value}}.
     *
     * @param map the map to update
     * @param key the key to use
     * @param value the value to wrap in a map
     */
    protected void putNestedValue(Map<String, Object> map, String key, String value) {
        Map<String, Object> nestedValue = new HashMap<String, Object>();
        nestedValue.put("value", value);

        // Any existing entry under key is replaced. A fresh inner map is built on each call, so
        // separate calls never share one. For example, key "text" with value "abc" stores {"text":
        // {"value": "abc"}}.
        map.put(key, nestedValue);
    }

    /**
     * Commands that are used for actions, such as tap, swipe, type, etc.
     */
    public static enum TTAppAction {
        SET_MAP_REGION("setMapRegion"),
        HUD_ON("hudOn"),
        HUD_OFF("hudOff"),
        TAP("tap"),
        BACK("back"),
        FORWARD("forward"),
        REFRESH("refresh"),
        DOUBLE_TAP("doubleTap"),
        LONG_PRESS("longPress"),
        PINCH("pinch"),
        PRECISION_PINCH("precisionPinch"),
        PINCH_OPEN("pinchOpen"),
        PINCH_CLOSED("pinchClosed"),
        TYPE("type"),
        KEY_PRESS("keyPress"),
        CAPS_LOCK_ON("capsLockOn"),
        KEYBOARD_RETURN("keyboardReturn"),
        SWIPE("swipe"),
        SCROLL("scroll"),
        SCROLL_TO_VISIBLE("scrollToVisible"),
        MULTI_TOUCH("multiTouch"),
        PAN("pan"),
        TAPPAN("tapPan"),
        ROTATE("rotate"),
        PRECISION_ROTATE("precisionRotate"),
        ROTATE_LEFT("rotateLeft"),
        ROTATE_RIGHT("rotateRight"),
        SHAKE("shake"),
        SELECT_SEGMENT("selectSegment"),
        SELECT_PAGE("selectPage"),
        SET_SWITCH("setSwitch"),
        SET_SLIDER("setSlider"),
        SET_STEPPER("setStepper"),
        SET_ORIENTATION("setOrientation"),
        SET_PORTRAIT("portrait"),
        SET_PORTRAIT_UPSIDEDOWN("portraitUpsideDown"),
        SET_LANDSCAPE_LEFT("landscapeLeft"),
        SET_LANDSCAPE_RIGHT("landscapeRight"),
        NO_OP("noOp"),
        RESET_APP_STATE("resetAppState"),
        TERMINATE("terminate"),
        MENU("menu"),
        DISMISS("dismiss"),
        SELECT_DATE("selectDate"),
        SELECT_ITEM("selectItem"),
        HYBRID_WEB_CLICK("webClick"),
        HYBRID_WEB_TYPE("webType"),
        HYBRID_WEB_TOUCH_UP("webTouchUp"),
        HYBRID_WEB_SELECT_FRAME("webSelectFrame"),
        HYBRID_WEB_TYPE_PASSWORD("webTypePassword"),
        HYBRID_WEB_DOUBLE_CLICK("webDoubleClick"),
        HYBRID_WEB_DRAG_AND_DROP("webDragAndDrop"),
        HYBRID_WEB_DRAG_AND_DROP_TO_OBJECT("webDragAndDropToObject"),
        HYBRID_WEB_RUN_SCRIPT("webRunScript"),
        HYBRID_WEB_SCROLL("webScroll"),
        HYBRID_WEB_SELECT("webSelect"),
        HYBRID_WEB_KEYBOARD_TAB("webKeyboardTab"),
        HYBRID_WEB_KEYBOARD_RETURN("webKeyboardReturn"),
        HYBRID_WEB_PAN("webPan"),
        HYBRID_WEB_OPEN("webOpen"),
        TTW_WEB_CLICK("click"),
        TTW_WEB_CLICK_AT("clickAt"),
        TTW_WEB_DOUBLE_CLICK("doubleClick"),
        TTW_WEB_TOUCH_UP("touchUp"),
        TTW_WEB_TYPE("type"),
        TTW_WEB_TYPE_PASSWORD("typePassword"),
        TTW_WEB_SELECT_FRAME("selectFrame"),
        TTW_WEB_DRAG_AND_DROP("dragAndDrop"),
        TTW_WEB_DRAG_AND_DROP_TO_OBJECT("dragAndDropToObject"),
        TTW_WEB_SCROLL("scroll"),
        TTW_WEB_SELECT("select"),
        TTW_WEB_SET_ORIENTATION("setOrientation"),
        TTW_WEB_ADD_SELECTION("addSelection"),
        TTW_WEB_REMOVE_SELECTION("removeSelection"),
        TTW_WEB_CHECK("check"),
        TTW_WEB_UNCHECK("uncheck"),
        TTW_WEB_CONTEXT_MENU("contextMenu"),
        TTW_WEB_PAN("pan"),
        TTW_WEB_OPEN("open"),
        UNSUPPORTED("unsupported");

        private String actionName;

        private TTAppAction(String actionName) {
            this.actionName = actionName;
        }

        /**
         * Returns the TTAppAction from the given app action name.
         *
         * @param appActionName the application action name
         * @return TTAppAction type, or UNSUPPORTED if no action has the given name
         */
        public static TTAppAction getAppActionFromString(String appActionName) {
            TTAppAction[] appActions = TTAppAction.values();
            for (TTAppAction action : appActions) {
                // Several names belong to two constants: "type", "scroll", "setOrientation" and
                // "pan". This scan returns whichever is declared first, so TYPE, SCROLL,
                // SET_ORIENTATION and PAN win over their TTW_WEB_ twins. Reordering the constants
                // changes what these names resolve to.
                if (action.actionName.equals(appActionName)) {
                    return action;
                }
            }
            // Unknown or null names fall back to UNSUPPORTED, never null, so the result can be
            // switched on without a null check. The name "unsupported" itself resolves here too.
            return TTAppAction.UNSUPPORTED;
        }
    }

    /**
     * Output commands, which are used to get UI information from the app.
     */
    public static enum TTAppActionOutput {
        ALL_ELEMENT_TEXT("output-allElementText"),
        ALL_ELEMENT_PROPERTY_VALUE("output-allElementPropertyValue"),
        ELEMENT_TEXT("output-elementText"),
        ELEMENT_INNERTEXT("output-elementInnerText"),
        ELEMENT_TEXT_LENGTH("output-elementTextLength"),
        ELEMENT_COUNT("output-elementCount"),
        CAPTURE_SCREENSHOT("output-captureScreenshot"),
        ELEMENT_VALUE("output-elementValue"),
        ELEMENT_NAME("output-elementName"),
        ELEMENT_LABEL("output-elementLabel"),
        ELEMENT_PROPERTY_VALUE("output-elementPropertyValue"),
        ELEMENT_RECT("output-elementRect"),
        ELEMENT_HITPOINT("output-elementHitpoint"),
        ELEMENT_ALPHA("output-elementAlpha"),
        ELEMENT_BACKGROUND_COLOR("output-elementBackgroundColor"),
        ELEMENT_COLOR("output-elementColor"),
        ELEMENT_CENTER("output-elementCenter"),
        ELEMENT_BOUNDS("output-elementBounds"),
        ELEMENT_CONTENT_MODE("output-elementContentMode"),
        ELEMENT_CONTENT_SCALE_FACTOR("output-elementContentScaleFactor"),
        ELEMENT_CONTENT_STRETCH("output-elementContentStretch"),
        ELEMENT_FRAME("output-elementFrame"),
        ELEMENT_TAG("output-elementTag"),
        ELEMENT_CLASSNAME("output-elementClassname"),
        IS_ELEMENT_EXCLUSIVE_TOUCH("output-isElementExclusiveTouch"),
        IS_ELEMENT_MULTIPLE_TOUCH_ENABLED("output-isElementMultipleTouchEnabled"),
        IS_ELEMENT_OPAQUE("output-isElementOpaque"),
        IS_ELEMENT_USER_INTERACTION_ENABLED("output-isElementUserInteractionEnabled"),
        LOG_ELEMENT("output-logElement"),
        VIEW_HIERARCHY("output-viewHierarchy"),
        XML_HIERARCHY("output-xmlHierarchy"),
        IS_GESTURE_COMPLETE("output-isGestureComplete"),
        IS_ELEMENT_PRESENT("output-isElementPresent"),
        IS_ELEMENT_VISIBLE("output-isElementVisible"),
        IS_ELEMENT_ENABLED("output-isElementEnabled"),
        DEVICE_MODEL("output-deviceModel"),
        DEVICE_MODEL_SHORT("output-deviceModelShort"),
        DEVICE_ORIENTATION("output-deviceOrientation"),
        INTERFACE_ORIENTATION("output-interfaceOrientation"),
        IS_DEVICE_PORTRAIT("output-isDevicePortrait"),
        IS_DEVICE_LANDSCAPE("output-isDeviceLandscape"),
        IS_INTERFACE_PORTRAIT("output-isInterfacePortrait"),
        IS_INTERFACE_LANDSCAPE("output-isInterfaceLandscape"),
        SELECTED_SEGMENT_LABEL("output-selectedSegmentLabel"),
        SELECTED_SEGMENT_INDEX("output-selectedSegmentIndex"),
        APP_INTERNAL_VALUE("output-appInternalValue"),
        OS_NAME("output-operatingSystemName"),
        OS_VERSION("output-operatingSystemVersion"),
        HYBRID_WEB_ALERT("output-webAlert"),
        HYBRID_WEB_ALL_ELEMENT_TEXT("output-webAllElementText"),
        HYBRID_WEB_ALL_ATTRIBUTE_VALUE("output-webAllAttributeValue"),
        HYBRID_WEB_ATTRIBUTE_VALUE("output-webAttributeValue"),
        HYBRID_WEB_BODY_TEXT("output-webBodyText"),
        HYBRID_WEB_CONFIRMATION("output-webConfirmation"),
        HYBRID_WEB_ELEMENT_TEXT("output-webElementText"),
        HYBRID_WEB_EVAL("output-webEval"),
        HYBRID_WEB_ELEMENT_INNERHTML("output-webInnerHTML"),
        HYBRID_WEB_HTML_SOURCE("output-webHtmlSource"),
        HYBRID_WEB_INPUT_VALUE("output-webInputValue"),
        HYBRID_WEB_IS_ELEMENT_PRESENT("output-webIsElementPresent"),
        HYBRID_WEB_IS_ELEMENT_VISIBLE("output-webIsElementVisible"),
        HYBRID_WEB_LOCATION("output-webLocation"),
        HYBRID_WEB_PROMPT("output-webPrompt"),
        HYBRID_WEB_IS_TEXT_PRESENT("output-webIsTextPresent"),
        HYBRID_WEB_TITLE("output-webTitle"),
        HYBRID_WEB_XPATH_COUNT("output-webXpathCount"),
        HYBRID_WEB_CAPTURE_SCREENSHOT("output-webCaptureScreenshot"),
        TTW_ALERT("output-alert"),
        TTW_ALL_ELEMENT_TEXT("output-allElementText"),
        TTW_ALL_ATTRIBUTE_VALUE("output-allAttributeValue"),
        TTW_ATTRIBUTE_VALUE("output-attributeValue"),
        TTW_BODY_TEXT("output-bodyText"),
        TTW_CONFIRMATION("output-confirmation"),
        TTW_ELEMENT_TEXT("output-elementText"),
        TTW_EVAL("output-eval"),
        TTW_ELEMENT_INNERHTML("output-innerHTML"),
        TTW_HTML_SOURCE("output-htmlSource"),
        TTW_INPUT_VALUE("output-inputValue"),
        TTW_IS_ELEMENT_PRESENT("output-isElementPresent"),
        TTW_IS_ELEMENT_VISIBLE("output-isElementVisible"),
        TTW_LOCATION("output-location"),
        TTW_PROMPT("output-prompt"),
        TTW_IS_TEXT_PRESENT("output-isTextPresent"),
        TTW_TITLE("output-title"),
        TTW_XPATH_COUNT("output-xpathCount");

        private String outputName;

        private TTAppActionOutput(String outputName) {
            this.outputName = outputName;
        }

        /**
         * Returns a TTAppActionOutput from a given output name.
         * @param outputName the name of the output action.
         * @return the TTAppActionOutput from a given output name, or null if none matches.
         */
        public static TTAppActionOutput getAppActionOutputFromString(String outputName) {
            TTAppActionOutput[] appOutputs = TTAppActionOutput.values();

            for (TTAppActionOutput output : appOutputs) {
                // The same first-declared rule applies here. "output-allElementText",
                // "output-elementText", "output-isElementPresent" and "output-isElementVisible"
                // each also belong to a TTW_ constant, and the earlier non-TTW constant is the one
                // returned. Matching is exact and case-sensitive.
                if (output.outputName.equals(outputName)) {
                    return output;
                }
            }

            // Unknown or null names give null here, unlike TTAppAction, which falls back to
            // UNSUPPORTED. Callers must check for null before switching on the result, since a
            // switch on null throws NullPointerException.
            return null;
        }
    }

}
