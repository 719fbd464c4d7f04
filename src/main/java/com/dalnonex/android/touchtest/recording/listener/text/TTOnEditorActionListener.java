/*
 * Wraps a text view's editor-action listener so the search action is recorded as a keyboard return
 * before the wrapped listener handles it. Each instance also stores the wrapped listener, not
 * itself, in a static map keyed by view, which get reads back.
 */
package com.dalnonex.android.touchtest.recording.listener.text;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.dalnonex.android.touchtest.recording.TTRecorder;

import java.util.HashMap;
import java.util.Map;

public final class TTOnEditorActionListener implements TextView.OnEditorActionListener {
  
  private TextView.OnEditorActionListener innerListener;
  
  /**
   * Static and shared by all instances. A later wrapper for the same view replaces the earlier
   * entry, and nothing here removes entries.
   */
  private static final Map<View, TextView.OnEditorActionListener> viewListeners = 
      new HashMap<View, TextView.OnEditorActionListener>();
  
  public TTOnEditorActionListener(TextView.OnEditorActionListener wrappedListener, View view) {
    this.innerListener = wrappedListener;
    registerListener(view, wrappedListener);
  }
  
  @Override
  public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
    // Only IME_ACTION_SEARCH is recorded; other actions pass straight through.
    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
      // We can safely record this event.
      TTRecorder.recordKeyboardReturn(view, actionId);
    }
    
    // Keep the logic intact.
    return innerListener.onEditorAction(view, actionId, event);
  }

  /**
   * Returns null for a view that was never wrapped.
   */
  public static TextView.OnEditorActionListener get(View view) {
    return viewListeners.get(view);
  }
  
  private static TextView.OnEditorActionListener registerListener(View view, TextView.OnEditorActionListener listener) {
    
    return viewListeners.put(view, listener);
  }
}
