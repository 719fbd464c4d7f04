/*
 * Drives an AbsListView for automation, either scrolling by a pixel offset or scrolling until an
 * element found by a locator lies inside the list. scroll clears the shared app-action completion
 * flag and sets it again only once the smooth scroll's duration has passed. scrollToVisible checks
 * the current screen first, optionally jumps to the top, and then pages through scrollUntilFound.
 * Every candidate is checked with verifyElementInList.
 */
package com.dalnonex.android.touchtest.automation.elements;

import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriverException;
import com.dalnonex.android.touchtest.automation.TTAppActionStatus;
import com.dalnonex.android.touchtest.automation.TTAutomationTaskHandler;
import com.dalnonex.android.touchtest.locator.Locator;

/**
 * Represents a list view element on the UI.
 */

public class TTNativeListViewElement extends TTNativeElement {
	/**
	 * The offset may be one number or an "x,y" pair, of which only y is used. For example,
	 * "0,-300.5" scrolls -300 pixels over 500 ms, and "0,1200" scrolls 1200 pixels over 1200 ms,
	 * since duration is max(500, |scrollBy|).
	 */
	@Override
	public void scroll(final String offset) throws Exception {
		TTAppActionStatus.setAppActionCompletionStatus(false);
		
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				getView().postDelayed(new Runnable() {
					@Override
					public void run() {
						String toParse = offset;
						if (toParse != null && toParse.contains(",") && toParse.split(",").length == 2) {
							toParse = toParse.split(",")[1];
						}

						// The int cast truncates toward zero, so offsets between -1 and 1 become 0
						// and complete at once without scrolling.
						int scrollBy = (int)Float.parseFloat(toParse);
						if (scrollBy != 0) {
							int duration = Math.max(500, Math.abs(scrollBy));
							((AbsListView)getView()).smoothScrollBy(scrollBy, duration);
							
							getView().postDelayed(new Runnable() {
								@Override
								public void run() {
									TTAppActionStatus.setAppActionCompletionStatus(true);
								}
							}, duration);
						} else {
							TTAppActionStatus.setAppActionCompletionStatus(true);
						}
					}
				}, 500);
			}
		});
	}
	
	/**
	 * A locator starting with "{" is parsed as a structured Locator and replaced by its value
	 * string before searching.
	 */
	@Override
	public void scrollToVisible(String scrollToLocator, String direction) throws Exception {
		if (scrollToLocator.startsWith("{")) {
			Locator locator = Locator.fromString(scrollToLocator);
			scrollToLocator = locator.getValue();
		}
		
		final AbsListView listView = (AbsListView)getView();
		
		try {
			verifyElementInList(TTAutomationTaskHandler.findElementWithWait(scrollToLocator, 1000, 100, false));
		} catch (TouchTestDriverException e) {
			if (e.getMessageID() != "TouchTestDriverException.ElementNotFound") {
				throw e;
			}
			
			// If direction is scrollFromTop (or not given), first scroll to the top.
			// Change direction to scrollDown so it'll go downward after that.
			if ("scrollFromTop".equals(direction) || direction == null || direction.isEmpty()) {
				// The jump to the top runs on the main thread before paging starts. The completion
				// flag goes false and back to true inside that same run.
				runOnMainThread(new Runnable() {
					@Override
					public void run() {
						TTLog.log("Scrolling to top");
						TTAppActionStatus.setAppActionCompletionStatus(false);
						listView.setSelection(0);
						listView.smoothScrollToPosition(0);
						TTAppActionStatus.setAppActionCompletionStatus(true);
					}
				});
				direction = "scrollDown";
			}
			
			scrollUntilFound(scrollToLocator, direction, true);
		}
	}
	
	
	/**
	 * Recursive. Each call scrolls one page and recurses until the target is verified in the list
	 * or the edge in that direction is reached, where it throws. firstRun lets only the first call
	 * check before scrolling.
	 */
	private void scrollUntilFound(String scrollToLocator, String direction, boolean firstRun) throws Exception {
		final AbsListView listView = (AbsListView)getView();
		
		// See if it is on the screen first
		if (firstRun) {
			try {
				TTNativeElement target = TTAutomationTaskHandler.findElementWithWait(scrollToLocator, 1000, 100, false);
				verifyElementInList(target);
				if (target != null) {
					return;
				}
			} catch (TouchTestDriverException e) {
				// not visible yet, scroll below
			}
		}
		
		int scrollToPosition = 0;
		if ("scrollDown".equals(direction)) {
			// Pages down by the visible child count, clamped to the last index. For example, first
			// visible 10 with 8 children and 15 items gives min(18, 14) = 14.
			scrollToPosition = Math.min(listView.getFirstVisiblePosition() + listView.getChildCount(), listView.getCount() - 1);
		} else {
			// Pages up by the same amount, clamped at 0. For example, first visible 5 with 8
			// children gives max(-3, 0) = 0.
			scrollToPosition = Math.max(listView.getFirstVisiblePosition() - listView.getChildCount(), 0);
		}
		
		runOnMainThread(new ScrollToPositionTask(this, listView, scrollToPosition));

		try {
			TTNativeElement target = TTAutomationTaskHandler.findElementWithWait(scrollToLocator, 1000, 100, false);
			verifyElementInList(target);
			
		} catch (TouchTestDriverException e) {
			if (e.getMessageID() != "TouchTestDriverException.ElementNotFound") {
				throw e;
			}

			// Down ends once the last item is within the visible range, and up ends once position
			// 0 is the first visible position. Otherwise another page is tried.
			if ("scrollDown".equals(direction) && listView.getFirstVisiblePosition() + listView.getChildCount() >= listView.getCount()) {
				throw new TouchTestDriverException("'" + scrollToLocator + "' not found using " + direction);
			} else if ("scrollUp".equals(direction) && listView.getFirstVisiblePosition() == 0) {
				throw new TouchTestDriverException("'" + scrollToLocator + "' not found using " + direction);
			} else {
				// else scroll again (can be either up or down)
				scrollUntilFound(scrollToLocator, direction, false);
			}
		}
	}
	
	/**
	 * Walks up from the target's view to a direct child of this list. A chain ending at null or at
	 * a non-View parent means the target lies outside the list. The direct child must also map to
	 * an adapter position.
	 */
	private void verifyElementInList(TTNativeElement target) throws Exception {
		// Target has been found by the locator.
		// Validate that it's found within the ListView.
		AbsListView listView = (AbsListView)getView();
		
		View targetView = target.getView();
		while (targetView != null && targetView.getParent() != listView) {
			if (targetView.getParent() instanceof View) {
				targetView = (View)targetView.getParent();
			} else {
				targetView = null;
			}
		}
		
		if (targetView != null) {
			if (listView.getPositionForView(targetView) != AdapterView.INVALID_POSITION) {
				return; // Target is a child of the listview, and is a child of an actual position
			} else {
				throw new TouchTestDriverException("TouchTestDriverException.ElementNotFound");
			}
		} else {
			throw new TouchTestDriverException("TouchTestDriverException.ElementNotFound");
		}
	}

	protected TTNativeListViewElement(AbsListView view, boolean isMainWindowChild) {
		super(view, isMainWindowChild);
	}
}
