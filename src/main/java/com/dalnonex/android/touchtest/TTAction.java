/*
 * Gathers action names as string constants, grouped into control settings, orientation values,
 * taps, gestures, keyboard keys and navigation actions, plus UNKNOWN.
 */
package com.dalnonex.android.touchtest;

/**
 * The TTAction interface defines the constants of all supported actions.
 */
public interface TTAction {
	/**
	 * Fields of an interface are implicitly public, static and final. These are compile-time
	 * constants that javac copies into every class that uses them, so changing a value needs those
	 * classes to be recompiled.
	 */
	public final static String TYPE         = "type";
	public final static String SET_ORIENTATION = "setOrientation";
	public final static String SET_SLIDER = "setSlider";
	public final static String SET_STEPPER = "setStepper";
	public final static String SET_SWITCH = "setSwitch";
	public final static String SELECT_ITEM = "selectItem";
	public final static String SELECT_DATE = "selectDate";
	public final static String SET_MAP_REGION = "setMapRegion";

	/**
	 * These four are orientation names, kept apart from the action names above them.
	 */
	public final static String SET_PORTRAIT = "portrait";
	public final static String SET_PORTRAIT_UPSIDEDOWN = "portraitUpsideDown";
	public final static String SET_LANDSCAPE_LEFT = "landscapeLeft";
	public final static String SET_LANDSCAPE_RIGHT = "landscapeRight";

	public final static String TAP          = "tap";
	public final static String DOUBLE_TAP   = "doubleTap";
	public final static String LONG_PRESS   = "longPress";

	public final static String PAN            = "pan";
	public final static String TAPPAN		="tapPan";
	public final static String SWIPE          = "swipe";
	public final static String PINCH 		= "pinch";
	public final static String PRECISION_PINCH 		= "precisionPinch";
	public final static String ROTATE 		= "rotate";
	public final static String PRECISION_ROTATE 		= "precisionRotate";
	public final static String SCROLL         = "scroll";
	public final static String SCROLL_TO_VISIBLE = "scrollToVisible";

	public final static String MULTI_TOUCH    = "multiTouch";

	public final static String KEYBOARD_TAB = "keyboardTab";
	public final static String KEYBOARD_RETURN = "keyboardReturn";


	public final static String BACK		="back";
	public final static String FORWARD 	="forward";
	public final static String REFRESH	="refresh";
	public final static String MENU		="menu";
	public final static String SHAKE    = "shake";
	public final static String DISMISS  ="dismiss";

	public final static String UNKNOWN  = "unknown";

}
