package com.dalnonex.android.touchtest;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TTClassHelperTest {

    @Test
    public void numberPickerSubclassIsANumberPickerAndItsParentClassIsNot() {
        // The anonymous subclass checks that subclasses match. LinearLayout, the superclass of
        // NumberPicker, must not.
        assertTrue(TTClassHelper.isNumberPicker(new NumberPicker(RuntimeEnvironment.getApplication()) {
        }));
        assertFalse(TTClassHelper.isNumberPicker(new LinearLayout(RuntimeEnvironment.getApplication())));
    }
}
