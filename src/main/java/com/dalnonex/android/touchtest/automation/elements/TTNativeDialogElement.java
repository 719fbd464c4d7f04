/*
 * Wraps a Dialog as an element with no backing view, since null is passed to the superclass. In
 * this base form it has no child elements. The dialog reference can be replaced through setDialog.
 */
package com.dalnonex.android.touchtest.automation.elements;

import android.app.Dialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a Dialog element on the UI.
 */

public class TTNativeDialogElement extends TTNativeElement {
    
    protected Dialog m_dialog;

    public TTNativeDialogElement(Dialog dialog, boolean isMainWindowChild) {
        super(null, isMainWindowChild);
        m_dialog = dialog;
    }

    /**
     * Always empty here; the alert dialog subclass overrides this to expose its buttons.
     */
    @Override
    protected List<TTNativeElement> getChildElements() {
        List<TTNativeElement> children = new ArrayList<TTNativeElement>();
        return children;
    }
    
    public Dialog getDialog() {
        return m_dialog;
    }
    
    public void setDialog(Dialog m_dialog) {
        this.m_dialog = m_dialog;
    }

}
