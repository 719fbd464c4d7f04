package com.dalnonex.android.touchtest.recording;

import android.text.Editable;

/**
 * The class is used to advice the text modification from the EditText
 *
 */
public final class TTEditableRecorderHelper {

    /**
     * @Advice Before EditText.getText()
     * @param editable
     */
    public void beforeEditable(Editable editable) {
        // Brackets getText: the element is added here and removed in afterEditable, so the two
        // must stay paired.
        if (TTRecorder.isRecording()) TTRecorder.addEditableElement(editable);
    }

    /**
     * @Advice After EditText.getText()
     * @param editable
     */
    public void afterEditable(Editable editable) {
        if (TTRecorder.isRecording()) TTRecorder.removeEditableElement(editable);
    }
}
