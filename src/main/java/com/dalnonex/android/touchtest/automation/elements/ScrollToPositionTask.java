/*
 * Runnable that scrolls a list view to a one-based position, flagging the app action as incomplete
 * before the scroll and complete after it.
 */
package com.dalnonex.android.touchtest.automation.elements;

import android.widget.AbsListView;

import com.dalnonex.android.touchtest.automation.TTAppActionStatus;

class ScrollToPositionTask implements Runnable {
  final TTNativeListViewElement element;
  private final AbsListView listView;
  private final int position;

  ScrollToPositionTask(TTNativeListViewElement element, AbsListView listView, int position) {
    this.element = element;
    this.listView = listView;
    this.position = position;
  }

  public void run() {
    TTAppActionStatus.setAppActionCompletionStatus(false);

    // Positions are one-based, so 3 selects index 2; the selection jumps there first and the
    // smooth scroll then targets the same index.
    this.listView.setSelection(this.position - 1);
    this.listView.smoothScrollToPosition(this.position - 1);

    TTAppActionStatus.setAppActionCompletionStatus(true);
  }
}
