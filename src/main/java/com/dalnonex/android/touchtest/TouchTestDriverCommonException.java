package com.dalnonex.android.touchtest;

import com.dalnonex.android.touchtest.resources.ErrorMessages;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Generic exception used by the TouchTest runtime.
 */
public class TouchTestDriverCommonException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	// element not found in the current application's view hierarchy
	public static final String c_strElementNotFound = "TouchTestDriverException.ElementNotFound";

    // command not supported
    public static final String c_strCommandNotSupported = "TouchTestDriverException.CommandNotSupported";

    // command not recognized
    public static final String c_strCommandNotRecognized = "TouchTestDriverException.CommandNotRecognized";

	// JSON serialization failure
	public static final String c_strJSONSerializationFailure = "TouchTestDriverException.JSONSerializationFailure";

	// cannot inject the input event
	public static final String c_strErrorInjectingInputEvent = "TouchTestDriverException.ErrorInjectingInputEvent";

	// cannot capture screenshot
	public static final String c_strCannotCaptureScreenshot = "TouchTestDriverException.CannotCaptureScreenshot";

	// cannot initialize TouchTest
	public static final String c_strCannotInitializeTouchTest = "TouchTestDriverException.CannotInitializeTouchTest";

	// not enough memory to capture screenshot
	public static final String c_strNotEnoughMemoryAvailableForScreenshot = "TouchTestDriverException.NotEnoughMemoryAvailableForScreenshot";

    // cannot instantiate TouchLocatorConditionDefault
    public static final String c_strCannotInstanciateTouchLocatorConditionDefault = "TouchTestDriverException.CannotInstanciateTouchLocatorConditionDefault";

    // cannot execute TouchLocatorConditionDefault
    public static final String c_strCannotExecuteTouchLocatorConditionDefault = "TouchTestDriverException.CannotExecuteTouchLocatorConditionDefault";

	// string that identifies the error message in the resource bundle
	private String messageID;



	/**
	 *  Constructor for TouchTestDriverCommonException
	 *  @param strMessageID - the message identifier
	 *  @param oParams - message parameters
	 */
	public TouchTestDriverCommonException(String strMessageID, Object ... oParams)
	{
		// base class
		super(formatMessage(strMessageID, oParams));

		// The raw key is kept so callers can branch on getMessageID() without parsing localized
		// text.
		messageID = strMessageID;
	}



	/**
	 *  Constructor for TouchTestDriverCommonException
	 *  @param strMessageID - the message identifier
	 *  @param oCause - the cause
	 *  @param oParams - message parameters
	 */
	public TouchTestDriverCommonException(String strMessageID, Throwable oCause, Object ... oParams)
	{
		// base class
		super(formatMessage(strMessageID, oParams), oCause);

		messageID = strMessageID;
	}


	/**
	 * Gets the message Identifier
	 * @return message identifier
	 */
	public String getMessageID()
	{
		return messageID;
	}



	/**
	 * Formats an error message using a localized string resource
	 * @param key - the bundle key
	 * @param params - message parameters
	 * @return formatted message
	 */
	private static String formatMessage(String key, Object ... params)
	{
		// The bundle lookup sits outside the try, so only a missing key falls back to the raw key;
		// a missing ErrorMessages bundle propagates out of the constructor.
		ResourceBundle bundle = ResourceBundle.getBundle(ErrorMessages.class.getName());
		try
		{
			String strMsg = bundle.getString(key);

			// format the message with variable arguments
			if (params != null && params.length > 0)
			{
				// Formatting runs only when parameters are given, e.g. "Element {0} not found"
				// with "btn" gives "Element btn not found"; without parameters the bundle text is
				// returned verbatim, quotes and braces included.
				strMsg = MessageFormat.format(strMsg, params);
			}

			return strMsg;
		}
		catch(MissingResourceException ex)
		{
			// The lookup failure is logged rather than rethrown, so building the exception never
			// fails on an unknown key.
			TTLog.log("No localized message for key \"" + key + "\".");
		}

		// Falling back to the key itself means the message reads like
		// "TouchTestDriverException.ElementNotFound" instead of being null.
		return key;
	}
}
