/*
 * Transparent overlay that a DecorViewHitTest attaches to its decor view to show the last hit.
 * When the debug HUD flag is on, onDraw reads the tester's hit point, rect, view and flags, then
 * draws an outline, a translucent fill tinted by the flags, an id or class label, and a circle at
 * the touched point. Detaching from the window clears the tester's index.
 */
package com.dalnonex.android.touchtest.recording.hittest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.View;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TTR;
import com.dalnonex.android.touchtest.TouchTestDriver;

/**
 * Transparent view that matches a target view and displays at hit test results
 * 
 */
public class HitTestHud extends View {
	/**
	 * Red, mostly transparent 10-pixel stroke used for the hit rect outline and the hit point
	 * circle.
	 */
	private Paint borderPaint;
	private TextPaint labelPaint;
	/**
	 * Fill for the hit rect, recolored from the flags on each debug draw.
	 */
	private TextPaint flagPaint;
	/**
	 * The target appears only in log messages.
	 */
	private View target = null;
	private Rect textBounds = new Rect();

	private DecorViewHitTest hitTester;

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param targetView
	 * @param hitTester
	 */
	public HitTestHud(Context context, View targetView, DecorViewHitTest hitTester) {
		super(context);
		setBackgroundColor(Color.TRANSPARENT);
		this.target = targetView;
		this.hitTester = hitTester;

		borderPaint = new Paint();
		borderPaint.setColor(0xffff0000);
		borderPaint.setAlpha(90);
		borderPaint.setStrokeWidth(10);
		borderPaint.setStyle(Paint.Style.STROKE);

		labelPaint = new TextPaint();
		labelPaint.setColor(0xffff0000);
		labelPaint.setTextSize(32);

		flagPaint = new TextPaint();
		flagPaint.setColor(0xff0000ff);
		flagPaint.setAlpha(90);
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (TTLog.s_debugHud) {
			Point hitPoint = hitTester.getHitPoint();
			Rect hitRect = hitTester.getHitRect();
			View hitView = hitTester.getHitView();
			boolean mustBeVisible = (hitTester.getHitFlags() & HitTestManager.FLAG_VISIBLE) == HitTestManager.FLAG_VISIBLE;
			boolean mustBeInteractive = (hitTester.getHitFlags() & HitTestManager.FLAG_INTERACTIVE) == HitTestManager.FLAG_INTERACTIVE;
			boolean smartLocator = (hitTester.getHitFlags() & HitTestManager.FLAG_SMART) == HitTestManager.FLAG_SMART;
			// Later checks overwrite earlier ones, so smart beats interactive, which beats
			// visible; with no flag set, the paint keeps its previous color.
			if (mustBeVisible) {
				flagPaint.setColor(0xff00ff00);
				flagPaint.setAlpha(50);
			}
			if (mustBeInteractive) {
				flagPaint.setColor(0xffff00ff);
				flagPaint.setAlpha(50);
			}
			if (smartLocator) {
				flagPaint.setColor(0xff0000ff);
				flagPaint.setAlpha(50);
			}
			// Nothing is drawn until a hit exists, and nothing again once the tester clears
			// hitView two seconds later.
			if (hitRect != null && hitView != null) {
				canvas.drawRect(hitRect, borderPaint);
				String ttid;
				String label;
				// Same id lookup as findViewAt: the driver id first, then the resource string for
				// the view id, with empty meaning none.
				ttid = TouchTestDriver.getInstance().getTouchTestId(hitTester.getHitView());
				if (ttid == null) {
					ttid = TTR.getString("string", hitTester.getHitView().getId());
					if ("".equals(ttid)) {
						ttid = null;
					}
				}
				if (ttid != null) {
					label = "id=" + ttid;
				} else {
					// Without an id the label is the class name from its last dot on, e.g.
					// android.widget.Button gives .Button.
					label = hitTester.getHitView().getClass().getName()
							.substring(hitTester.getHitView().getClass().getName().lastIndexOf('.'));
				}
				labelPaint.getTextBounds(label, 0, label.length(), textBounds);
				canvas.drawRect(hitRect, flagPaint);
				// The baseline sits the text height plus 10 px below the rect's top; 24 px tall
				// text on a rect at top 300 is drawn at 334.
				canvas.drawText(label, hitRect.left, hitRect.top + textBounds.height() + 10, labelPaint);
				canvas.drawCircle(hitPoint.x, hitPoint.y, 10, borderPaint);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View#onDetachedFromWindow()
	 */
	@Override
	protected void onDetachedFromWindow() {
		if (TTLog.s_debug) {
			TTLog.debug("TTDecorViewHitTestHud: Detached from " + target);
		}
		borderPaint = null;
		// Empties the tester's index, so searches find nothing until it is rebuilt.
		hitTester.clear();
		super.onDetachedFromWindow();
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View#onAttachedToWindow()
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (TTLog.s_debug) {
			TTLog.debug("TTDecorViewHitTestHud: Attached to " + target);
		}
	}
}
