package com.dalnonex.android.touchtest.automation.elements;

import android.util.DisplayMetrics;
import android.widget.ScrollView;

import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriverException;
import com.dalnonex.android.touchtest.automation.TTAppActionStatus;
import com.dalnonex.android.touchtest.automation.TTAutomationTaskHandler;
import com.dalnonex.android.touchtest.locator.Locator;

/**
 * Native element for a ScrollView. It scrolls vertically in steps of scrollStepPixels until a
 * locator becomes accessible or the edge of the content is reached.
 */
public class TTNativeScrollViewElement extends TTNativeElement {
  private final static int defaultScrollDistance = 100;
  private float scrollStepPixels = defaultScrollDistance;
  
  public TTNativeScrollViewElement(final ScrollView view, boolean mainWindowChild) {
    super(view, mainWindowChild);
    DisplayMetrics displaymetrics = new DisplayMetrics();    
    TTActivityManager.getInstance().getCurrentActivity().getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
    // On a display with density 2.0, the default of 100 becomes a 200-pixel step. A current
    // activity must exist when the element is constructed.
    scrollStepPixels *= displaymetrics.density; // scale the scroll step by the device's pixel density
  }

  /**
   * Scroll the view to a particular height
   */
  @Override
  public void scroll(final String scrollHeight) throws Exception {
  	
    // call smoothScrollTo from the ui thread
    runOnMainThread(new Runnable() {
      @Override
      public void run() {
        // The scroll target is parsed as a float and truncated, so "120.7" scrolls to 120. A
        // non-numeric string throws NumberFormatException inside the Runnable.
        TTAppActionStatus.setAppActionCompletionStatus(false);
        ((ScrollView) getView()).smoothScrollTo(getView().getScrollX(), (int)Float.parseFloat(scrollHeight));
        TTAppActionStatus.setAppActionCompletionStatus(true);
      }
    });
  }
  
  /**
   * Scroll to the specified locator
   */
  @Override
  public void scrollToVisible(String scrollToLocator, String scrollDir) throws Exception {
  	
  	// Resolve a locator given in object form
    if (scrollToLocator.startsWith("{")) {
      scrollToLocator = Locator.fromString(scrollToLocator).getValue();
    }
    
  	final ScrollView scrollView = (ScrollView)this.getView();
    // The completion flag stays false for the whole search. The finally block sets it back to true
    // on every exit, including thrown exceptions.
    TTAppActionStatus.setAppActionCompletionStatus(false);
    
  	try {
  		// This lookup runs before any scrolling. If the target is already accessible, nothing
  		// scrolls.
  		assertElementAccessible(TTAutomationTaskHandler.findElementWithWait(scrollToLocator, 1, 1, false), scrollToLocator);
  	} catch (TouchTestDriverException e) {
      // If the element isn't found, we need to scroll (otherwise throw existing exception)
  		if (e.getMessageID() == "TouchTestDriverException.ElementNotFound" ||
  				e.getMessageID() == "TouchTestDriverException.ElementNotVisible") {
  			
  	    // If we're scrolling from top, then scroll to top
  	    if ("scrollFromTop".equals(scrollDir) || scrollDir == null || scrollDir.isEmpty()) {
  	    	// A null or empty direction is treated like scrollFromTop. After jumping to the top,
  	    	// the search continues downward from offset 0.
  	    	runOnMainThread(new Runnable() {
  	        @Override
  	        public void run() {
  	          TTLog.log("Scrolling to top");
  	          scrollView.smoothScrollTo(0,  0);
  	        }
  	    	});
  	    	// Continue by scrolling down from the top
  	    	scrollDir = "scrollDown";
  	    }
    		
  			// Scroll until we find it or run out of view
  			scrollUntilFound(scrollToLocator, scrollDir, 0.0F, true);
  		} else {
  			// Any other driver error propagates unchanged.
  			throw e;
  		}
  	} finally {
      TTAppActionStatus.setAppActionCompletionStatus(true);  		
  	}

  }
  
  /**
   * Scroll until we find the specified locator or run out of scroll room
   */
  private void scrollUntilFound(String scrollToLocator, String scrollDir, float curOffset, boolean checkBeforeScrolling) throws Exception {
  	final ScrollView scrollView = (ScrollView)this.getView();
		
		// If first time, check for element on the screen
		if (checkBeforeScrolling) {
			// Only the first call checks before scrolling. Recursive calls pass false, because
			// each step already checked after its own scroll. A failure here is swallowed so that
			// scrolling starts.
			try {
				TTNativeElement element = TTAutomationTaskHandler.findElementWithWait(scrollToLocator, 1, 1, false);
				assertElementAccessible(element, scrollToLocator);
				
				// We have the element - we're done
				if (element != null) return;
				
			} catch (TouchTestDriverException e) {
			}
		}
		
  	// Calculate the offset based on direction scrolling / up/down
		// offset from 0 (top)
  	final float offset;
  	// Down steps are computed from curOffset and capped at the content height. With a 200 step,
  	// curOffset 400 and content 500, the target is 500. Any other direction steps up from the live
  	// scroll position, floored at 0.
  	if ("scrollDown".equals(scrollDir)) {
  		// Go down one step but not past the bottom
  		offset = Math.min(curOffset + scrollStepPixels, getContentHeight(scrollView));
  	} else {
  		// Go up a step but not less than 0
  		offset = Math.max(scrollView.getScrollY() - scrollStepPixels, 0.0F);
  	}
  	
  	// Scroll the view
  	runOnMainThread(new Runnable() {
  		@Override
  		public void run() {
  			scrollView.smoothScrollTo(0,  (int)offset);
  		}
  	});
  	
  	// Check for our element
		try {
			TTNativeElement element = TTAutomationTaskHandler.findElementWithWait(scrollToLocator, 1, 1, false);
			assertElementAccessible(element, scrollToLocator);
		} catch (TouchTestDriverException e) {
      // If the element isn't found, we need to scroll some more (otherwise throw existing exception)
  		if (e.getMessageID() == "TouchTestDriverException.ElementNotFound" ||
  				e.getMessageID() == "TouchTestDriverException.ElementNotVisible") {
  			
  			// A downward search stops once the viewport from curOffset reaches the bottom. For
  			// example, 400 + view height 800 >= content 1100 ends it. Otherwise it recurses with
  			// the offset advanced by one step.
  			int scrollViewContentHeight = getContentHeight(scrollView);
  			
  	    // If we're scrolling down and have scrolled beyond the bottom of the view, return an error
  	    if ("scrollDown".equals(scrollDir) && (curOffset + scrollView.getHeight() >= scrollViewContentHeight)) {
  	    	throw new TouchTestDriverException("'" + scrollToLocator + "' not found using " + scrollDir);
  	    // If we're scrolling up and are at the top, return an error
  	    } else if ("scrollUp".equals(scrollDir) && scrollView.getScrollY() == 0) {
  	    	throw new TouchTestDriverException("'" + scrollToLocator + "' not found using " + scrollDir);
  	    }
  	    
  			// Scroll until we find the element or run out of view
  			scrollUntilFound(scrollToLocator, scrollDir, curOffset + scrollStepPixels, false);
  		} else {
  			throw e;
  		}
		}
  }
  
  /**
   * The content height is the first child's measured height. With no child it falls back to the
   * view's own height.
   */
  private int getContentHeight(ScrollView view) {
  	// Get the first child's height (content)
  	return (view.getChildCount() > 0) ? view.getChildAt(0).getMeasuredHeight() : view.getHeight();
  }
  
  // If we couldn't find the element, throw ElementNotFound
  private void assertElementAccessible(TTNativeElement element, String locator) throws Exception {
  	// An inaccessible element is reported as ElementNotFound, so callers treat it like a missing
  	// one and keep scrolling.
  	if (element.isAccessible(locator, true) == false) {
			throw new TouchTestDriverException("TouchTestDriverException.ElementNotFound");
  	}
  }
  
}
