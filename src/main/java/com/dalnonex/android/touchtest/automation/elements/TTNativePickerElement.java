package com.dalnonex.android.touchtest.automation.elements;

import android.view.View;
import android.widget.NumberPicker;

import com.dalnonex.android.touchtest.TTClassHelper;
import com.dalnonex.android.touchtest.automation.TTAutomation;

import java.lang.reflect.Method;

/**
 * Element for a NumberPicker, on its own or as a column of a DatePicker or
 * TimePicker. Loaded by name from TTNativeElement.createPickerElement.
 */
public class TTNativePickerElement extends TTNativeElement {

    public TTNativePickerElement(View view, Boolean mainWindowChild) {
        super(view, mainWindowChild);
    }

    @Override
    public String getValue() {
        return Integer.toString(((NumberPicker) getView()).getValue());
    }

    /*
     * Sets the recorded value; the value change listener is told as for a
     * user's change, so an enclosing DatePicker or TimePicker follows.
     */
    @Override
    public void setStepper(final String value) throws Exception {
        final NumberPicker picker = (NumberPicker) getView();
        // Looked up by reflection and may be null. In that case the invoke below throws and the
        // fallback is used.
        final Method setValueInternal = TTClassHelper.getDeclaredMethodOrNull(
                "android.widget.NumberPicker", "setValueInternal", new Class<?>[] { int.class, boolean.class });
        // The picker is marked as automated during the change and always unmarked, even when
        // runOnMainThread throws.
        TTAutomation.addAutomatedView(picker);
        try {
            runOnMainThread(new Runnable() {
                public void run() {
                    // The value is parsed as a float and truncated toward zero, so "3.7" gives 3
                    // and "-1.5" gives -1.
                    int newValue = (int) Float.parseFloat(value);
                    try {
                        setValueInternal.invoke(picker, newValue, true);
                    } catch (Exception e) {
                        // Used when setValueInternal is missing or fails.
                        picker.setValue(newValue);
                    }
                }
            });
        } finally {
            TTAutomation.removeAutomatedView(picker);
        }
    }
}
