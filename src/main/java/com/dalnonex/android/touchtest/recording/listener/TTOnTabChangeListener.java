/*
 * Wraps a TabHost's tab-change listener so a tab switch is recorded as a tap on the current tab
 * view before the wrapped listener runs. Hosts in the recorder's shared list are skipped entirely.
 */
package com.dalnonex.android.touchtest.recording.listener;

import android.widget.TabHost;

import com.dalnonex.android.touchtest.recording.TTRecorder;

import java.lang.ref.WeakReference;

public final class TTOnTabChangeListener implements TabHost.OnTabChangeListener {
  
  private TabHost.OnTabChangeListener innerListener;
  private TabHost tabHost;
  
  public TTOnTabChangeListener(TabHost tabHost, TabHost.OnTabChangeListener listener) {
    this.tabHost = tabHost;
    this.innerListener = listener;
  }

  @Override
  public void onTabChanged(String tabId) {
    
    boolean tabChangeListenersDisabled = false;
    
    // The shared list is read under the recorder's lock, and cleared weak references are ignored.
    // A match on this exact host suppresses both recording and forwarding.
    synchronized (TTRecorder.s_tabHostElementLock) {
      
      if (TTRecorder.s_tabHostElements.size() > 0) {
        for (WeakReference<TabHost> tabHostElem : TTRecorder.s_tabHostElements) {
          TabHost host = tabHostElem.get();
          
          if (null != host) {
            if (host == this.tabHost) {
              tabChangeListenersDisabled = true;
              break;
            }
          }
        }
      }
    }
    
    // Record a "tap" action on the tab.
    if (!tabChangeListenersDisabled) {
        TTRecorder.recordTapWithOptions(this.tabHost.getCurrentTabView(), null);
        // The wrapped listener is called without a null check, so it must be supplied at
        // construction.
        this.innerListener.onTabChanged(tabId);
    }
  }
}
