package com.dalnonex.android.touchtest;

import com.dalnonex.android.touchtest.resources.ErrorMessages;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Custom exception used by the driver.
 */
public class TouchTestDriverException extends TouchTestDriverCommonException
{
    private static final long serialVersionUID = 1L;

    // JSON MotionEvent is invalid or unparseable
    public static final String c_strInvalidMotionEventJSON = "TouchTestDriverException.InvalidMotionEventJSON";

    // library command that needs the element to be visible on the screen is called on an invisible element (when visible property is false)
    public static final String c_strElementNotVisible = "TouchTestDriverException.ElementNotVisible";

    // invalid automation element locator
    public static final String c_strInvalidLocator = "TouchTestDriverException.InvalidLocator";

    // web view not found in the current application's view hierarchy, based on the WebView url
    public static final String c_strWebViewNotFound = "TouchTestDriverException.WebViewNotFound";

    // automation web element is not ready
    public static final String c_strAutomationWebElementNotReady = "TouchTestDriverException.AutomationWebElementNotReady";

    // automation call to web element timed out
    public static final String c_strAutomationWaitTimeExceeded = "TouchTestDriverException.AutomationWaitTimeExceeded";

    // web view not loaded
    public static final String c_strWebViewNotLoaded = "TouchTestDriverException.WebViewNotLoaded";

    // invalid frame locator
    public static final String c_strInvalidFrameLocator = "TouchTestDriverException.InvalidFrameLocator";

    // cannot inject the input event
    public static final String c_strErrorInjectingInputEvent = "TouchTestDriverException.ErrorInjectingInputEvent";

    // string that identifies the error message in the resource bundle
    private String messageID;



    /**
     *  Constructor for TouchTestDriverException
     *  @param strMessageID - the message identifier
     *  @param oParams - message parameters
     */
    public TouchTestDriverException(String strMessageID, Object ... oParams)
    {
        // base class
        super(formatMessage(strMessageID, oParams));

        // This class keeps its own messageID, which is separate from the parent's private field,
        // so it stores the original key.
        messageID = strMessageID;
    }


    /**
     *  Constructor for TouchTestDriverException
     *  @param strMessageID - the message identifier
     *  @param oCause - the cause
     *  @param oParams - message parameters
     */
    public TouchTestDriverException(String strMessageID, Throwable oCause, Object ... oParams)
    {
        // base class
        super(formatMessage(strMessageID, oParams), oCause);

        messageID = strMessageID;
    }

    
    /**
     * Gets the message Identifier
     * @return message identifier
     */
    @Override
    public String getMessageID()
    {
        // Overridden because the parent's private messageID holds whatever string this class
        // passed to super, which is the already formatted message, not the key.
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
        // Private copy of the parent's formatter, since the parent's is private; the bundle is
        // loaded outside the try, so a missing bundle propagates.
        ResourceBundle bundle = ResourceBundle.getBundle(ErrorMessages.class.getName());
        try
        {
            String strMsg = bundle.getString(key);

            // format the message with variable arguments
            if (params != null && params.length > 0)
            {
                // Parameters fill placeholders in order, e.g. "Frame {0} invalid" with "main"
                // gives "Frame main invalid"; with no parameters the bundle text is returned
                // untouched.
                strMsg = MessageFormat.format(strMsg, params);
            }

            return strMsg;
        }
        catch(MissingResourceException ex)
        {
            // The missing key is logged, not thrown, so constructing the exception itself does not
            // fail.
            TTLog.log("No localized message for key \"" + key + "\".");
        }

        // An unknown key becomes the message text unchanged.
        return key;
    }

}
