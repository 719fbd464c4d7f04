package com.dalnonex.android.touchtest.automation.elements;

import android.widget.CompoundButton;

/**
 * A touchable on-screen element.
 */
public class TTNativeCompoundButtonElement extends TTNativeElement {
    /**
     * Creates a TTNativeElement
     * @param view
     * @param isMainWindowChild Whether or not this element is a child of the main window or another one
     */
    protected TTNativeCompoundButtonElement(CompoundButton view, boolean isMainWindowChild) {
        super(view, isMainWindowChild);
    }

    @Override
    public void setSwitch(final String position) throws Exception {
        // Only "on", in any case, checks the button. Every other string, including "off", unchecks
        // it. A null position throws NullPointerException.
        final boolean checked = position.equalsIgnoreCase("on");

        final CompoundButton compoundButton = (CompoundButton)getView();

        // The state is read on the calling thread. A change is posted only when it differs, so a
        // button already in the requested state is left alone.
        if (compoundButton.isChecked() != checked) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    compoundButton.setChecked(checked);
                }
            });
        }
    }

    @Override
    public String getValue() {
        return Boolean.toString(((CompoundButton)getView()).isChecked());
    }
}
