package com.dalnonex.android.touchtest.automation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dalnonex.android.touchtest.automation.elements.TTNativeElement;
import com.dalnonex.android.touchtest.locator.LocatorPath;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * How an element walks the views around it: the XPath the recorder builds, and a ViewFlipper's pages.
 */
@RunWith(RobolectricTestRunner.class)
public class TTNativeElementTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private TextView text(String text) {
        TextView view = new TextView(context);
        view.setText(text);
        return view;
    }

    @Test
    public void xpathTellsAnAncestorByItsOwnText() {
        LinearLayout parent = new LinearLayout(context);
        LinearLayout first = new LinearLayout(context);
        first.addView(text("a"));
        LinearLayout second = new LinearLayout(context);
        TextView b = text("b");
        second.addView(b);
        parent.addView(first);
        parent.addView(second);
        assertEquals("LinearLayout[.//*[@text='b']]/TextView",
                TTNativeElement.elementWithView(b, true).getXPathFromParent(parent));
    }

    @Test
    public void viewFlipperShowsOnlyItsCurrentPage() throws Exception {
        ViewFlipper flipper = new ViewFlipper(context);
        flipper.addView(text("Shown"));
        flipper.addView(text("Hidden"));
        assertNull(TTNativeElement.elementWithView(flipper, true).findElement(LocatorPath.parse("text=Hidden")));
    }
}
