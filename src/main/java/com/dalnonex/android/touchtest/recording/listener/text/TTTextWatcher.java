/*
 * Watches an EditText and records a type action when its text changes during recording. The
 * constructor takes a snapshot of the current text. After each edit, the watcher skips changes
 * that come from a setText or Editable call the recorder is tracking. Otherwise it compares the
 * text against the snapshot, records a difference, and takes a new snapshot.
 */
package com.dalnonex.android.touchtest.recording.listener.text;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.recording.TTRecorder;
import com.dalnonex.android.touchtest.recording.listener.TTAbstractListener;

public class TTTextWatcher extends TTAbstractListener implements TextWatcher {
  
  // Last text received by the listener.
  private String lastText = "";

  public TTTextWatcher(EditText editTextField) {
    super(editTextField);
    
    // Text already present when the watcher is attached is never recorded as typing.
    rememberText(editTextField);
  }
  
  @Override
  public EditText getView() {
    return (EditText)super.getView();
  }
  
  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }
  
  @Override
  public void afterTextChanged(Editable s) {
    
    if (TTRecorder.isRecording()) {
      
      // Edits the recorder itself is applying, matched by field or by Editable, are logged only
      // and leave the snapshot unchanged.
      if (TTRecorder.hasEditTextElement(getView()) || 
          TTRecorder.hasEditableElement(s)) {
        TTLog.log("Detected in-progress setText()/Editable call; " +
            "not recording a \"type\" action.");
      } else {
        
        // The snapshot is not refreshed while recording is off, so text changed then is recorded
        // on the next edit made during recording.
        if (hasTextChanged()) {
          TTLog.log("Recording a \"type\" action for " + getView());
          TTRecorder.recordTypeWithOptions(TTRecorder.getLocatorForView(getView(), true, "type"), getView(), null);
          
          // Refreshing the snapshot right after recording means repeated callbacks with the same
          // text record only once.
          rememberText(getView());
        }
      }
    }
  }
  
  private void rememberText(EditText text) {
    lastText = text.getText().toString();
  }
  
  private boolean hasTextChanged() {
    return !lastText.equals(getView().getText().toString());
  }
}
