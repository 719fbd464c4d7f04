/*
 * Types into an EditText in four steps: tap it, clear its text on the main thread, pause, then
 * send the characters as key presses. Afterwards it hides the soft keyboard.
 */
package com.dalnonex.android.touchtest.automation.elements;

import android.widget.EditText;

import com.dalnonex.android.touchtest.automation.TTAutomation;

import java.util.HashMap;

public class TTNativeEditTextElement extends TTNativeTextViewElement {

	protected TTNativeEditTextElement(EditText view, boolean isMainWindowChild) {
		super(view, isMainWindowChild);
	}

	@Override
    public String getHint() {
	    EditText editText = (EditText)getView();
	    
	    // Returns null rather than the string "null" when no hint is set.
	    if (editText.getHint() == null) { return null; }
	    
	    return editText.getHint().toString();
    }

	@Override
	public void type(final String textToType) throws Exception {
	    
	    tapWithOptions(new HashMap<String, String>());
	    	    
	    runOnMainThread(new Runnable() {
            
            @Override
            public void run() {
                EditText editText = (EditText)getView();
                
                editText.setText("");
            }
        });
	    
	    // The 400 ms pause separates clearing the field from the first key press. An interruption
	    // only ends the pause early.
	    try {
            Thread.sleep(400L);
        }
        catch (InterruptedException e) {
            // no problem
        }

		TTAutomation.keyPress(textToType);
		hideSoftKeyboard();
	}

}
