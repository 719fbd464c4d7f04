/*
 * A popup bubble that shows a title and a list of locator strings for a touched view, with an
 * arrow pointing at that view's horizontal center. showTouchedView looks the locators up in a
 * shared per-view cache or loads them in an AsyncTask, and takes the view's bounds from the
 * screen. showHybridTouchedView is handed the bounds, locators and title directly. Both then call
 * positionPopover, which places the window above, below or inside the view and sets arrowOffset
 * and the root view's padding. The custom background reads that padding and arrowOffset to draw
 * the bubble.
 */
package com.dalnonex.android.touchtest.touchlocator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.locator.Locator;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TTTouchLocatorPopover extends PopupWindow {
	/**
	 * Placeholder rows shown in the list while an AsyncTask is still fetching the locators.
	 */
	protected static final List<String> LOADING_LOCATORS = Arrays.asList("Getting locators...");

	/**
	 * Shared by all popovers. It is written from the AsyncTask's background thread and read on the
	 * UI thread, which is why it is wrapped in a synchronized map.
	 */
	private static Map<View, Locator> locatorCache = Collections.synchronizedMap(new HashMap<View, Locator>());
	static int accentColor = Color.parseColor("#408cff");
	static int gradientStartColor = Color.parseColor("#737373");
	static int gradientEndColor = Color.parseColor("#333333");
	static int textPadding = 5;
	
	private TextView titleLabel;
	private ImageButton addButton;
	private ListView locatorList;
	private TTTouchLocatorListAdapter locatorAdapter;
	private TTPopupMode popupMode = TTPopupMode.NONE;
	private Context context;
	private View parentView;
	/**
	 * View whose locators are currently displayed; the AsyncTask result and the add button both
	 * act on this field.
	 */
	View touchedView;
	Locator locators;
	int popoverWidth;
	int popoverHeight;
	/**
	 * popoverX and popoverY are the window position passed to update(); arrowOffset is the x of
	 * the arrow tip inside the popover.
	 */
	int popoverX;
	int popoverY;
	int arrowOffset;
	/**
	 * The arrow height is added to the root padding on the side where the arrow is drawn, so the
	 * content stays clear of it.
	 */
	int arrowHeight = 20;
	/**
	 * Base padding on every side. The background compares the top padding with this value to tell
	 * whether the arrow points down.
	 */
	int padding = 7;
	private TTTouchLocatorRootView rootView;
	int textSizeUnit;

	private List<String> locatorNames;
	
	private enum TTPopupMode {
		NONE, TOP, BOTTOM, INSIDE
	}
	
	public TTTouchLocatorPopover(TTTouchLocatorView parent, Context context) {
		super(context);
		this.parentView = parent;
		this.context = context;
		// Width is the parent width minus 50, capped at 400, and the height follows the golden
		// ratio. For a 1080-wide parent: width 400, height (int)(400/1.618)=247, textSizeUnit
		// 247/15=16.
		this.popoverWidth = Math.min(parent.getWidth() - 50, 400);
		this.popoverHeight = (int)(this.popoverWidth / 1.618f);
		this.textSizeUnit = this.popoverHeight / 15;
		// Runs after the sizes are known, because buildLayout scales the text and the add icon
		// from textSizeUnit and popoverHeight.
		buildLayout();
	}

	public void showHybridTouchedView(View touchedView, float xOffset, float yOffset, float x, float y, float height, float width, Locator locators, String tagname, MotionEvent event, View decorView) {
		// A new press (ACTION_DOWN, or no event at all) on a popover that is already showing
		// forces a dismiss and reshow at the new spot.
		boolean force = super.isShowing() && (event == null || event.getAction() == MotionEvent.ACTION_DOWN);
		this.touchedView = touchedView;
		this.locators = locators;
		this.locatorNames = this.locators.getLocatorStrings();
		this.locatorAdapter.setLocators(this.locatorNames);
		titleLabel.setText(tagname);
		positionPopover(yOffset, x, y, height, width, decorView, force);
	}
	
	public void showTouchedView(View touchedView, float xOffset, float yOffset, MotionEvent event, View decorView) {
		if (touchedView == null) {
			TTLog.log("touch locator view is null, nothing to show");
			return;
		}
		// Only an ACTION_DOWN on an already showing popover forces a reshow; move events just
		// update it in place.
		boolean force = super.isShowing() && event.getAction() == MotionEvent.ACTION_DOWN;
		this.touchedView = touchedView;
		// On a cache miss, locators stays null until the task below finishes, so the title and
		// position are still set right away.
		this.locators = locatorCache.get(this.touchedView);
		if (this.locators == null) {
			// load the locators off the UI thread and cache them per view
			new AsyncTask<View, Void, Locator>() {
				private View touchedView;

				@Override
				protected void onPreExecute() {
					// Runs on the UI thread before loading, so the list shows the placeholder
					// instead of the previous view's locators.
					locatorAdapter.setLocators(LOADING_LOCATORS);
				}
				
				@Override
				protected Locator doInBackground(View... views) {
					touchedView = views[0];
					Locator locators = Locator.fromString(TTTouchLocator.getTouchLocatorActions().getLocators(touchedView));
					// Caching here means the next touch on the same view takes the synchronous
					// path below.
					locatorCache.put(touchedView, locators);
					return locators;
				}
				
				@Override
				protected void onPostExecute(Locator locator) {
					// Results are applied only if the popover still shows the view they were
					// loaded for, so a late result from an earlier touch cannot replace the
					// current list.
					if (locator != null && touchedView != null && touchedView == TTTouchLocatorPopover.this.touchedView) {
						TTTouchLocatorPopover.this.locators = locator;
						TTTouchLocatorPopover.this.locatorNames = locator.getLocatorStrings();
						locatorAdapter.setLocators(TTTouchLocatorPopover.this.locatorNames);
					}				
				}
			}.execute(this.touchedView);
		} 
		if (this.locators != null){
			this.locatorNames = this.locators.getLocatorStrings();
			this.locatorAdapter.setLocators(this.locatorNames);
		}
		String className = touchedView.getClass().getName();
		// Shows the simple class name, e.g. "android.widget.Button" becomes "Button"; a name with
		// no dot stays whole, since lastIndexOf returns -1.
		titleLabel.setText(className.substring(className.lastIndexOf('.') + 1));		

		int[] pos = new int[2];
		this.touchedView.getLocationOnScreen(pos);
		positionPopover(yOffset, pos[0], pos[1], this.touchedView.getHeight(), this.touchedView.getWidth(), decorView, force);
	}
	
	private void positionPopover(float yOffset, float touchedViewX, float touchedViewY, float touchedViewHeight, float touchedViewWidth, View decorView, boolean forceReshow) {
		///////////////////////////////////////////////
		// Compute popover position
		///////////////////////////////////////////////
		this.popoverX = (int) Math.max(0, touchedViewX + touchedViewWidth / 2 - this.popoverWidth / 2);
		// Default placement is above the view with a 10px gap. A view at y=500 with height 247 and
		// yOffset 0 gives popoverY 243.
		this.popoverY = (int) (touchedViewY - (this.popoverHeight + 10) - (int) yOffset);
		TTPopupMode newPopupMode = TTPopupMode.TOP;

		// update padding to account for the arrow if the popover moved
		this.rootView.setPadding(padding, padding, padding, padding + this.arrowHeight);
		
		// ensure popover doesn't go beyond the right edge
		if (this.popoverX + this.popoverWidth > this.parentView.getWidth()) {
			// Shifts left by the overflow. With popoverX 700, width 400 and parent width 1000, 100
			// is subtracted and popoverX becomes 600.
			this.popoverX -= this.popoverX + this.popoverWidth - this.parentView.getWidth();
		}
		
		Rect screen = new Rect();
		decorView.getWindowVisibleDisplayFrame(screen);
		// The visible frame's top is used as the upper limit, so the popover is not placed under
		// the status bar.
		int statusBarHeight = screen.top;
		
		// check if the popover would go above the visible display frame
		if (this.popoverY <= statusBarHeight) {
			// move below view
			this.popoverY = (int) (touchedViewY + touchedViewHeight + 10 - (int) yOffset);
			
			// update padding to account for the arrow if the popover moved
			this.rootView.setPadding(padding, padding + this.arrowHeight, padding, padding);
			
			newPopupMode = TTPopupMode.BOTTOM;
			
			// check if moved below the parent view
			if (this.popoverY + this.popoverHeight + 10 > this.parentView.getHeight()) {
				// Neither placement fits, so the popover is drawn over the view's top edge, 10px
				// down, with the arrow still on top.
				this.popoverY = (int)(touchedViewY + 10);
	
				// update padding to account for the arrow if the popover moved
				this.rootView.setPadding(padding, padding + this.arrowHeight, padding, padding);
				
				newPopupMode = TTPopupMode.INSIDE;
			}
			
		}

		// reset popup mode if it has changed
		if (this.popupMode != newPopupMode) {
			// A change of side needs a full reshow so the background and padding are laid out
			// again for the new arrow direction.
			forceReshow = true;
			this.popupMode = newPopupMode;
		}
		
		// perform the force reshow if we need to redraw the popover
		// entirely in a different location
		if (forceReshow) {
			super.dismiss();
		}
		if (!super.isShowing()) {
			// The first show is anchored to the parent view; update() below then applies the
			// computed absolute position and size.
			super.showAsDropDown(this.parentView, this.popoverX, this.popoverY);
		}
		
		// update arrow offset
		this.arrowOffset = this.popoverWidth / 2;
		int popoverCenter = this.popoverX + this.popoverWidth / 2;
		int touchPointX = (int) (touchedViewX + touchedViewWidth / 2.0f);
		// check if center of popover is the same as center of view
		if (popoverCenter != touchPointX) {
			// compute new arrow offset 
			this.arrowOffset += touchPointX - popoverCenter;
			
			// keep the arrow away from the edges
			if (this.arrowOffset < 5) {
				// Offsets under 5 jump to 25, and offsets past width-15 go to width-25, which
				// keeps the whole triangle within the rounded body.
				this.arrowOffset = 25;
			} else if (this.arrowOffset + 15 > this.popoverWidth) {
				this.arrowOffset = this.popoverWidth - 25;
			}
		}

		super.update(this.popoverX, this.popoverY, this.popoverWidth, this.popoverHeight);
		// mark the drawable to update itself
		super.getBackground().invalidateSelf();
	}

	private void buildLayout() {
		// Padding set here is temporary; positionPopover replaces it on every show according to
		// the arrow side.
		TTLog.log(getBackground() + "");
		setBackgroundDrawable(new TTTouchLocatorPopoverBackground());
		
		//===========================================
		// Root view of popup window
		//===========================================
		rootView = new TTTouchLocatorRootView(this.context);
		rootView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		rootView.setOrientation(LinearLayout.VERTICAL);
		rootView.setPadding(10, 10, 10, 30);
		
		//===========================================
		// Title bar
		//===========================================
		RelativeLayout titleBar = new RelativeLayout(this.context);
		titleBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		titleBar.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{gradientStartColor, gradientEndColor}));
		this.rootView.addView(titleBar);
		
		//===========================================
		// Title label
		//===========================================
		this.titleLabel =new TextView(this.context);
		this.titleLabel.setPadding(textPadding, 4, 0, textPadding);
		this.titleLabel.setTextSize(1.25f * textSizeUnit);
		this.titleLabel.setTextColor(Color.WHITE);
		this.titleLabel.setBackgroundColor(Color.TRANSPARENT);
		this.titleLabel.setEllipsize(TextUtils.TruncateAt.END);
		this.titleLabel.setSingleLine(true);
		this.titleLabel.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		titleBar.addView(this.titleLabel);

		//===========================================
		// Add button
		//===========================================
		this.addButton = new ImageButton(this.context);
		// Loaded as a class-path resource next to this class, not from Android resources. It is
		// scaled to a square of 15% of popoverHeight, e.g. 37px for a height of 247.
		InputStream addImageStream = TTTouchLocatorPopover.class.getResourceAsStream("addButton@2x.png");
		Bitmap addImage = BitmapFactory.decodeStream(addImageStream);
		try {
			addImageStream.close();
		} catch (IOException e) {
		}

		int addImageSize = (int)(0.15f * popoverHeight);
		Bitmap addImageScaled = Bitmap.createScaledBitmap(addImage, addImageSize, addImageSize, true);
		this.addButton.setImageBitmap(addImageScaled);
		this.addButton.setBackgroundColor(Color.TRANSPARENT);
		this.addButton.setPadding(0, 0, 4, 0);
		RelativeLayout.LayoutParams addButtonParams = new RelativeLayout.LayoutParams(addImageScaled.getWidth(), addImageScaled.getHeight());
		addButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		addButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
		this.addButton.setLayoutParams(addButtonParams);
		titleBar.addView(this.addButton);
		this.addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Hands over whatever view and locators were shown last, so a click acts on the
				// latest touch.
				TTTouchLocator.getTouchLocatorActions().onUse(TTTouchLocatorPopover.this.touchedView, TTTouchLocatorPopover.this.locators);
			}
		});

		//===========================================
		// Locator list
		//===========================================
		this.locatorAdapter = new TTTouchLocatorListAdapter(new ArrayList<String>(), textSizeUnit);
		
		LinearLayout listContainer = new LinearLayout(this.context);
		this.locatorList = new ListView(this.context);
		this.locatorList.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
		this.locatorList.setAdapter(this.locatorAdapter);
		this.locatorList.setOverScrollMode(View.OVER_SCROLL_NEVER);
		this.locatorList.setBackgroundColor(Color.WHITE);
		this.locatorList.setDividerHeight(1);
		// The black container shows through this 1px padding as a border on the left, right and
		// bottom of the white list.
		listContainer.setPadding(1, 0, 1, 1);
		listContainer.setBackgroundColor(Color.BLACK);
		listContainer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		listContainer.addView(this.locatorList);
		this.rootView.addView(listContainer);

		super.setContentView(rootView);
		super.setAnimationStyle(-1);
		// Keeps the popup window within the screen bounds.
		super.setClippingEnabled(true);
	}
	
	/**
	 * Draws the bubble in two variants. The arrow points down below the body when the top padding
	 * equals padding (TOP mode); otherwise it points up above a body that starts at arrowHeight.
	 */
	private final class TTTouchLocatorPopoverBackground extends BitmapDrawable {

		@Override
		public void draw(Canvas canvas) {
			if (rootView.getPaddingTop() == padding) {
                Path draw = TTTouchLocatorView.createRoundedRectPath(0f, 0f, popoverWidth, popoverHeight - arrowHeight, 15f);
                draw.setFillType(Path.FillType.WINDING);
                Paint fillPaint = new Paint();
                fillPaint.setDither(true);
                fillPaint.setAntiAlias(true);
                fillPaint.setStyle(Paint.Style.FILL);
                fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                // CLEAR wipes the whole canvas to transparent first, so earlier frames with the
                // arrow on the other side leave nothing behind. SRC then fills the body with the
                // accent color.
                canvas.drawPaint(fillPaint);
                fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                fillPaint.setColor(accentColor);
                canvas.drawPath(draw, fillPaint);
                
                draw = TTTouchLocatorView.createRoundedRectPath(0f, 0f, popoverWidth, popoverHeight - arrowHeight, 15f);
                
                Paint borderPaint = new Paint();
                borderPaint.setDither(true);
                borderPaint.setAntiAlias(true);
                borderPaint.setStyle(Paint.Style.STROKE);
                borderPaint.setStrokeWidth(1f);
                borderPaint.setColor(Color.BLACK);
                canvas.drawPath(draw, borderPaint);

                Path drawArrow = new Path();
                // The filled triangle starts one pixel inside the body and covers the body's
                // border under the arrow's base.
                drawArrow.moveTo(arrowOffset - arrowHeight / 2, popoverHeight - arrowHeight - 1);
                drawArrow.lineTo(arrowOffset, popoverHeight - 1);
                drawArrow.lineTo(arrowOffset + arrowHeight / 2, popoverHeight - arrowHeight - 1);
                drawArrow.close();
                draw.setFillType(Path.FillType.WINDING);
                

                canvas.drawPath(drawArrow, fillPaint);

                // Left open, without close(), so only the two slanted sides are stroked and the
                // base stays merged with the body.
                Path drawArrowBorder = new Path();
                drawArrowBorder.moveTo(arrowOffset - arrowHeight / 2, popoverHeight - arrowHeight);
                drawArrowBorder.lineTo(arrowOffset, popoverHeight);
                drawArrowBorder.lineTo(arrowOffset + arrowHeight / 2, popoverHeight - arrowHeight);
                canvas.drawPath(drawArrowBorder, borderPaint);
			} else {
                Path draw = TTTouchLocatorView.createRoundedRectPath(0f, arrowHeight, popoverWidth, popoverHeight - arrowHeight, 15f);
                draw.setFillType(Path.FillType.WINDING);
                Paint fillPaint = new Paint();
                fillPaint.setDither(true);
                fillPaint.setAntiAlias(true);
                fillPaint.setStyle(Paint.Style.FILL);
                fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                canvas.drawPaint(fillPaint);
                fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                fillPaint.setColor(accentColor);
                canvas.drawPath(draw, fillPaint);
                
                draw = TTTouchLocatorView.createRoundedRectPath(0f, arrowHeight, popoverWidth, popoverHeight - arrowHeight, 15f);
                
                Paint borderPaint = new Paint();
                borderPaint.setDither(true);
                borderPaint.setAntiAlias(true);
                borderPaint.setStyle(Paint.Style.STROKE);
                borderPaint.setStrokeWidth(1f);
                borderPaint.setColor(Color.BLACK);
                canvas.drawPath(draw, borderPaint);

                Path drawArrow = new Path();
                // Mirror of the TOP case: the tip is at y=0 and the base reaches one pixel into
                // the body, which starts at arrowHeight.
                drawArrow.moveTo(arrowOffset - arrowHeight / 2, arrowHeight + 1);
                drawArrow.lineTo(arrowOffset, 0);
                drawArrow.lineTo(arrowOffset + arrowHeight / 2, arrowHeight + 1);
                drawArrow.close();
                draw.setFillType(Path.FillType.WINDING);
                

                canvas.drawPath(drawArrow, fillPaint);

                Path drawArrowBorder = new Path();
                drawArrowBorder.moveTo(arrowOffset - arrowHeight / 2, arrowHeight);
                drawArrowBorder.lineTo(arrowOffset, 0);
                drawArrowBorder.lineTo(arrowOffset + arrowHeight / 2, arrowHeight);
                canvas.drawPath(drawArrowBorder, borderPaint);
			}
		}
	}
	
	/**
	 * Plain vertical LinearLayout holding the content. Its top padding is what positionPopover
	 * sets and what the background reads to pick the arrow direction.
	 */
	public class TTTouchLocatorRootView extends LinearLayout {
		public TTTouchLocatorRootView(Context context) {
			super(context);
		}
	}

}
