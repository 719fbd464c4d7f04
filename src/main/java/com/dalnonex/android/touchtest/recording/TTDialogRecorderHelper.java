/*
 * Hooks into dialog events to record taps on dialog buttons and to keep TTDialogHelper's registry
 * of dialogs and their views up to date. The show and create hooks register the dialog, and after
 * an AsyncTask round trip they register its window's decor view. The setView hook also injects
 * recording listeners while recording. When not recording, a button click removes the dialog's
 * alert element instead of recording anything.
 */
package com.dalnonex.android.touchtest.recording;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.utils.TTDialogHelper;

import java.util.Map;

/**
 * The class is used to advice the Dialog Hooking
 *
 */
public final class TTDialogRecorderHelper {

    /**
     * @Advice Before DialogInterface.OnClickListener.onClick(DialogInterface, int),
     *         DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE or DialogInterface.BUTTON_NEUTRAL
     * @param dialog
     * @param which
     */
    public void beforeClick(DialogInterface dialog, int which) {
        Map<String, String> options = null;
        if (TTRecorder.isRecording()) {
            TTLog.log("======> Recorded action: [tap on button " + which + " of a Dialog ]");
            // Only AlertDialog gives access to buttons by index; other dialogs record nothing
            // while recording.
            if (dialog instanceof AlertDialog) {
                Button button = ((AlertDialog)dialog).getButton(which);

                // A tap that the button's own click listener already recorded shows up as a last
                // action with the same locator, so it is skipped to avoid a duplicate.
                TTRecordedAction last = TTRecorder.getLastRecordedAction();
                if (button == null) {
                    TTLog.log("Failed to find button " + which);
                } else if (last != null && TTRecorder.locatorOf(button, true, "tap").toJson().equals(last.getMap().get("locator"))) {
                    TTLog.log("Button " + which + " has recorded this tap through its click listener");
                } else {
                    TTRecorder.recordTapWithOptions(button, options);
                }
            }
        } else if (dialog instanceof Dialog) {
            TTDialogHelper.removeAlertElement((Dialog)dialog);
        }
    }

    /**
     * @Advice After Dialog.show();
     * @param dialog
     */
    public void afterShow(Dialog dialog) {
        if (dialog instanceof Dialog) {
            registerDialogView(dialog);
            TTDialogHelper.addAlertElement(dialog);
        }
    }

    /**
     * @Advice After Activity.showDialog(int);
     * @param dialogId
     */
    public void afterShowDialog(Integer dialogId) {
        TTDialogHelper.addAlertElement(dialogId);
    }

    public void afterOnCreateDialog(Integer dialogId, Dialog dialog) {
        registerDialogView(dialog);
        TTDialogHelper.addManagedDialog(dialogId, dialog);
    }

    /**
     * @Advice after AlertDialog.onSetView(View view)
     * @param view
     */
    public void onSetView(View view) {
        if (TTRecorder.isRecording()) {
            TTRecorder.getInstance().injectAppropriateListeners(view);
        }
        // The view is registered whether or not recording is active.
        TTDialogHelper.addDialogViewElement(view);
    }

    /**
     * Registers the decor view of the dialog asynchronously.
     * 
     * @param dialog
     */
    private void registerDialogView(Dialog dialog) {
        // The background step only returns the dialog; onPostExecute then runs on the main thread,
        // so the decor view is read there after the current hook has returned.
        AsyncTask<Dialog, Void, Dialog> asyncTask = new AsyncTask<Dialog, Void, Dialog>() {

            @Override
            protected Dialog doInBackground(Dialog... params) {
                return params[0];
            }

            @Override
            protected void onPostExecute(Dialog dialog) {
                TTDialogHelper.addDialogViewElement(dialog.getWindow().getDecorView());
            }
        };
        asyncTask.execute(dialog);
    }

}
