package com.dalnonex.android.touchtest.recording;

import android.widget.EditText;

/**
 * The class is used to advice the text modification from the Source Code
 *
 */
public final class TTEditTextRecorderHelper {

    /**
     * @Advice Before EditText.setText(...)
     * @param editText
     */
    public void beforeSetText(EditText editText) {
        // Brackets setText: the element is added here and removed in afterSetText, so the two must
        // stay paired.
        if (TTRecorder.isRecording()) TTRecorder.addEditTextElement(editText);
    }

    /**
     * @Advice After EditText.setText(...)
     * @param editText
     */
    public void afterSetText(EditText editText) {
        if (TTRecorder.isRecording()) TTRecorder.removeEditTextElement(editText);
    }
}
