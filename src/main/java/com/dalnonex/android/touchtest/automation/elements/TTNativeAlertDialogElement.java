/*
 * Exposes an AlertDialog's buttons as child elements, so each button can be located and tapped
 * like any other element. Each button inherits the dialog element's main-window flag.
 */
package com.dalnonex.android.touchtest.automation.elements;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents an AlertDialog element on the UI.
 */

public class TTNativeAlertDialogElement extends TTNativeDialogElement {

    public TTNativeAlertDialogElement(Dialog dialog, boolean isMainWindowChild) {
        super(dialog, isMainWindowChild);
    }

    /**
     * Returns an empty list while the dialog is not showing. Buttons are added in positive,
     * neutral, negative order and missing ones are skipped, so the list holds zero to three
     * elements. The casts require m_dialog to be an AlertDialog; any other Dialog throws
     * ClassCastException.
     */
    @Override
    protected List<TTNativeElement> getChildElements() {
        List<TTNativeElement> children = new ArrayList<TTNativeElement>();

        if(!m_dialog.isShowing()){
            return children;
        }

        Button btn = ((AlertDialog)m_dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        if(btn != null){
            children.add(elementWithView(btn, super.isMainWindowChild()));
        }

        btn = ((AlertDialog)m_dialog).getButton(DialogInterface.BUTTON_NEUTRAL);
        if(btn != null){
            children.add(elementWithView(btn, super.isMainWindowChild()));
        }

        btn = ((AlertDialog)m_dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
        if(btn != null){
            children.add(elementWithView(btn, super.isMainWindowChild()));
        }

        return children;
    }
}
