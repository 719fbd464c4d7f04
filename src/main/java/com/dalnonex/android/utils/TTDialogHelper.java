package com.dalnonex.android.utils;

import android.app.Dialog;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps track of the dialogs the application shows (alert elements), the dialogs an activity
 * manages by id (Activity.onCreateDialog / showDialog) and the views of those dialogs.
 * Dialogs and views are held weakly.
 */
public final class TTDialogHelper {

    /**
     * WeakHashMaps are used as weak sets; the stored value is always null.
     */
    private static final Map<Dialog, Object> alertElements = new WeakHashMap<Dialog, Object>();
    /**
     * Ids are held strongly and dialogs weakly. An id stays until it is replaced, and its
     * reference may already be cleared.
     */
    private static final Map<Integer, WeakReference<Dialog>> managedDialogs = new HashMap<Integer, WeakReference<Dialog>>();
    private static final Map<View, Object> dialogViewElements = new WeakHashMap<View, Object>();

    private TTDialogHelper() {
    }

    public static synchronized void addAlertElement(Dialog dialog) {
        alertElements.put(dialog, null);
    }

    /**
     * Adds the dialog the activity manages under the id, once it was created.
     */
    public static synchronized void addAlertElement(Integer dialogId) {
        // Ids with no entry, or whose dialog was collected, are ignored.
        WeakReference<Dialog> ref = managedDialogs.get(dialogId);
        Dialog dialog = ref == null ? null : ref.get();
        if (dialog != null) {
            addAlertElement(dialog);
        }
    }

    public static synchronized void removeAlertElement(Dialog dialog) {
        alertElements.remove(dialog);
    }

    public static synchronized void addManagedDialog(Integer dialogId, Dialog dialog) {
        managedDialogs.put(dialogId, new WeakReference<Dialog>(dialog));
    }

    public static synchronized void addDialogViewElement(View view) {
        if (view != null) {
            dialogViewElements.put(view, null);
        }
    }
}
