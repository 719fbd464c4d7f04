/*
 * Overlay that covers the activity's window, picks the view under each touch and outlines it,
 * dimming everything else. The constructor adds the view straight to the window manager and
 * registers itself for touches, keys and clicks. onTouch maps each touch to screen coordinates and
 * hit-tests the view hierarchy. For a WebView it instead asks page script for the element at that
 * point. It then rebuilds the highlight and mask paths, shows the popover and repaints; onDraw
 * paints the paths. setVisibility locks the activity's orientation while shown and restores it
 * when made invisible.
 */
package com.dalnonex.android.touchtest.touchlocator;

import static com.dalnonex.android.touchtest.touchlocator.TTTouchLocator.TouchTestLocatorMode.TouchTestLocatorOutputScreenshotMode;
import static com.dalnonex.android.touchtest.touchlocator.TTTouchLocator.TouchTestLocatorMode.TouchTestLocatorOutputWebScreenshotMode;
import static com.dalnonex.android.touchtest.touchlocator.TTTouchLocator.TouchTestLocatorMode.TouchTestLocatorValidationScreenshotMode;
import static com.dalnonex.android.touchtest.touchlocator.TTTouchLocator.TouchTestLocatorMode.TouchTestLocatorValidationWebScreenshotMode;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dalnonex.android.touchtest.TTCurrentActivity;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.locator.Locator;
import com.dalnonex.android.touchtest.touchlocator.TTTouchLocatorFrameControl.TTRect;
import com.dalnonex.android.utils.TTUtils;

import org.json.JSONObject;
import org.json.JSONTokener;

public class TTTouchLocatorView extends RelativeLayout implements View.OnTouchListener, View.OnClickListener, View.OnKeyListener {
    
    /**
     * Three concentric rounded outlines around the selected element, built by updateHighlight;
     * middlePath being null means nothing is highlighted.
     */
    private Path middlePath;
    private Path innerPath;  
    private Path outerPath;
    
    /**
     * The same three-outline pattern drawn around the visible window area; built once, on the
     * first draw.
     */
    private Path frameMiddlePath;
    private Path frameInnerPath;  
    private Path frameOuterPath;  

    /**
     * Fill area for the 50% black dim layer; updateHighlight cuts a hole in it over the selection,
     * and resetMask makes it cover the whole view.
     */
    private Path maskPath;

    /**
     * Stroke width comes from the popover's text padding, so the accent ring is that thick; the
     * black outlines drawn on either side of it are 1 pixel.
     */
    private Paint highlightPaint;
    private Paint blackPaint;
    private Paint maskPaint;
    
    /**
     * -1 means not yet computed; once set, adding these to event coordinates gives screen
     * coordinates.
     */
    private float offsetX = -1;
    private float offsetY = -1;
    
    /**
     * Set by an ACTION_DOWN inside the popover and cleared by the next ACTION_UP; while set, every
     * event is consumed with no hit test.
     */
    boolean touchInPopover;
    
    private TTTouchLocatorPopover popover;
    private TTCurrentActivity currentActivity;
    
    /**
     * The view currently highlighted; read and written inside synchronized (this) in onTouch, and
     * cleared when the overlay is made invisible.
     */
    private View touchedView;
    /**
     * Requested orientation to restore on INVISIBLE; captured here and again each time the view is
     * made visible.
     */
    private int savedOrientation;
    
    /**
     * Building the overlay also shows it, because the view adds itself to the window manager
     * before returning.
     */
    public TTTouchLocatorView(TTCurrentActivity activity) {
    	super(activity.getActivity());
    	this.currentActivity = activity;
    	savedOrientation = this.currentActivity.getActivity().getRequestedOrientation();
    	
    	highlightPaint = new Paint();
    	highlightPaint.setDither(true);
    	highlightPaint.setAntiAlias(true);
    	highlightPaint.setColor(TTTouchLocatorPopover.accentColor);
    	highlightPaint.setStyle(Paint.Style.STROKE);
    	highlightPaint.setStrokeJoin(Paint.Join.ROUND);
    	highlightPaint.setStrokeCap(Paint.Cap.ROUND);
    	highlightPaint.setStrokeWidth(TTTouchLocatorPopover.textPadding);
    	
    	blackPaint = new Paint();
    	blackPaint.setDither(true);
    	blackPaint.setAntiAlias(true);
    	blackPaint.setColor(Color.BLACK);
    	blackPaint.setStyle(Paint.Style.STROKE);
    	blackPaint.setStrokeJoin(Paint.Join.ROUND);
    	blackPaint.setStrokeCap(Paint.Cap.ROUND);
    	blackPaint.setStrokeWidth(1);
    	
    	maskPaint = new Paint();
    	maskPaint.setDither(true);
    	maskPaint.setAntiAlias(true);
    	maskPaint.setStyle(Paint.Style.FILL);

    	// Transparent!
    	setBackgroundColor(Color.TRANSPARENT);
    	
    	// Get the window information and add it
		WindowManager.LayoutParams p = new WindowManager.LayoutParams();
		// Transparent pixel format plus a transparent background let the app show through wherever
		// onDraw paints nothing.
		p.format = PixelFormat.TRANSPARENT;
        p.height = LayoutParams.MATCH_PARENT;
        p.width = LayoutParams.MATCH_PARENT;
		p.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		// Attached as its own full-screen window, so it receives touches ahead of the activity's
		// views.
		wm.addView(this, p);
		
		// Listen for clicks, keys and touches
		setOnClickListener(this);
		// Listening on all three keeps key and click input from reaching anything else; every
		// handler below consumes it.
		setOnKeyListener(this);
		setOnTouchListener(this);
    }

    /**
     * Returning true consumes the event. Each touch not claimed by the popover replaces the
     * current selection, or, in non-web modes, closes the overlay when nothing suitable is under
     * the finger.
     */
    public boolean onTouch(final View view, MotionEvent event)
    {
    	// An up ends any popover gesture, so the next down is hit-tested again.
    	if(event.getAction() == MotionEvent.ACTION_UP) {
    		touchInPopover = false;
    	    return true;
    	}else if(touchInPopover) {
    	    return true;
    	}
    	
		// Offsets are the gap between display size and overlay size, worked out while offsetX
		// still holds its sentinel and only when the context is an Activity.
		if (offsetX == -1 || offsetX == -1) {
			if (getContext() instanceof Activity) {
			    DisplayMetrics dm = new DisplayMetrics();
			    ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);
	         
			    // E.g. display 1080x1920 and overlay 1080x1845 give offsetX 0 and offsetY 75.
			    offsetX = dm.widthPixels - getWidth();
			    offsetY = dm.heightPixels - getHeight();
		    }
		}
			
		// Created lazily on the first touch; later calls below use it without a null check.
		if (popover == null) {
		    popover = new TTTouchLocatorPopover(this, getContext());
		}
			
		// check popover again when we click in it
		if(event.getAction() == MotionEvent.ACTION_DOWN && popover!=null && TTTouchLocator.pointInside(event.getX()+offsetX, event.getY()+offsetY, popover.getContentView())){    			
		    // if a popover was shown, and it dismissed itself for this touch pass it through
		    touchInPopover = true;
		    // False leaves the listener's claim off the event, and the view's own onTouchEvent
		    // then gets it; the flag makes the rest of the gesture be ignored.
		    return false;
		}
			
		// touchedView is swapped and used as one step here; oldView keeps the previous pick so an
		// unchanged native view is not redrawn.
		synchronized (this) {
			View oldView = touchedView;

		    // The condition picks which views can be selected; an exception while reading alpha or
		    // background is logged and leaves the earlier verdict in place.
		    touchedView = TTTouchLocator.findFirstViewAt(event.getX() + offsetX, event.getY() + offsetY, new TTTouchLocatorCondition() {
		        public boolean accept(View view) {
				    boolean ok;
					// On web screenshot only locate WebViews
				    if (TTTouchLocator.getMode() == TouchTestLocatorOutputWebScreenshotMode || TTTouchLocator.getMode() == TouchTestLocatorValidationWebScreenshotMode) {
						// In either web screenshot mode only WebViews qualify; every other mode
						// accepts any view type.
						if (view instanceof WebView)
				    	    ok = true;
				    	else
				    		ok = false;
					} else {
						ok = true;
					}
				    
				    try {
				    	if (ok) {
				    		// Fully transparent views are skipped, so the hit falls on something
				    		// visible.
				    		ok = TTUtils.getAlpha(view)!=0;
				    	}
					} catch (Exception e) {
					    TTLog.logInfo("Cannot get alpha of " + view, e);
					}	   

				    // need to get backgroundColor for view (unless its a WebView)
				    try {
						// Non-web ViewGroups must have a background color; plain containers
						// without one are passed over, but WebViews and leaf views are not held to
						// this rule.
						if (!(view instanceof WebView) && view instanceof ViewGroup) {
							if (ok) {
								ok = TTUtils.getAndroidBackgroundColor(view)!=TTUtils.NO_BACKGROUND;
							}
						}
					} catch (Exception e) {
					    TTLog.logInfo("Cannot get background color of " + view, e);
					}			    
				    
				    // Whatever passed the checks above must also be shown on screen.
				    if (view.isShown() && ok)  
				    	return true;
				    else
				    	return false;
				}
			});
		        	
		    if(touchedView!=null)
		    {
		    	TTLog.log("isAccessible hittest is " + touchedView);
		    	TTLog.log("isAccessible hittest isShown " + touchedView.isShown());
		        TTLog.log("isAccessible hittest isOpaque " + touchedView.isOpaque());
		        TTLog.log("isAccessible hittest getVisibility " + touchedView.getVisibility());
		        TTLog.log("isAccessible hittest getBackground " + touchedView.getBackground());

			    try {
                    TTLog.log("isAccessible hittest TTUtils.getAndroidBackgroundColor(view) " + TTUtils.getAndroidBackgroundColor(touchedView));
                } catch (Exception e) {}
				
		    	// WebViews are inspected at element level in every mode except the two native
		    	// screenshot modes; unlike native views, this runs on every touch, even when the
		    	// same WebView is hit again.
		    	if (touchedView instanceof WebView && TTTouchLocator.getMode() != TouchTestLocatorOutputScreenshotMode && TTTouchLocator.getMode() != TouchTestLocatorValidationScreenshotMode) {
					WebView webView = (WebView) touchedView;
					float scale = webView.getScale();
					// convert coordinates to view's coordinates
					int[] coords = new int[2];
					touchedView.getLocationOnScreen(coords);
					// Screen point minus the WebView's screen origin gives a point inside the
					// WebView.
					float dx = event.getX() + offsetX - coords[0];
					float dy = event.getY() + offsetY - coords[1];
					Rect r = new Rect();
					currentActivity.getDecorView().getWindowVisibleDisplayFrame(r);
					
					// Dividing by scale turns view pixels into page units: touch at screen x 300,
					// WebView left 100, scale 2 gives 100.
					String script = "javascript:window.TouchTestLocator.inspectWithPoint(" + dx/scale + ", " + dy/scale + ");";
					String json = TTAUTJavaScriptEvaluator.getInstance().execute(webView, script);
			    	
					if (json != null) {  
						try {
						    JSONObject inspected = new JSONObject(new JSONTokener(json));
						    Locator locator = Locator.fromString(inspected.getJSONObject("locators").toString());
						    // The reverse mapping: page position times scale plus the WebView
						    // origin gives screen coordinates for the popover and frame control.
						    float screenX = (float)(inspected.getDouble("x")*scale)+coords[0];
						    float screenY = (float)(inspected.getDouble("y")*scale)+coords[1];
						    float h = (float)(inspected.getDouble("h")*scale);
						    float w = (float)(inspected.getDouble("w")*scale);
						    // Subtracting the offsets gives overlay-local coordinates, which the
						    // paths need. Any parse error is logged before this line runs and
						    // leaves the old highlight in place.
						    updateHighlight(screenX - offsetX, screenY - offsetY, h, w);
						    String tagName = inspected.getString("tagName");
						    popover.showHybridTouchedView(touchedView, 0, 0, screenX, screenY, h, w, locator, tagName, event, currentActivity.getDecorView());
			    		    view.invalidate();
			    		    if(TTTouchLocator.getMode() == TouchTestLocatorValidationScreenshotMode || TTTouchLocator.getMode() == TouchTestLocatorValidationWebScreenshotMode) {
			    		    	TTTouchLocatorFrameControl.init(this, new TTRect(screenX, screenY, w, h));
			    		    }

						} catch (Exception e) {
							TTLog.log("Caught Exception: ", e);
						}

		    		}
		    	} 
		    	else 
		    	{
		    		// The highlight is only rebuilt and the popover only reshown when a different
		    		// native view was hit.
		    		if (oldView!=touchedView) 
		    		{
		    			int[] coords = new int [2];
		    			touchedView.getLocationOnScreen(coords);
		    			// The screen location minus the offsets gives the view's position in
		    			// overlay coordinates.
		    			coords[0] -= offsetX;
		    			coords[1] -= offsetY;
		    			updateHighlightAt(coords);
		    			popover.showTouchedView(touchedView, offsetX, offsetY, event, currentActivity.getDecorView());
		    			
		    			view.invalidate();
		    			if(TTTouchLocator.getMode() == TouchTestLocatorValidationScreenshotMode || TTTouchLocator.getMode() == TouchTestLocatorValidationWebScreenshotMode) {
	    					TTTouchLocatorFrameControl.init(this, touchedView);
	    				}
		    		}
		    	}
		    } 
		    else 
		    {
		    	// In web modes a miss leaves the selection unchanged and only tells the user no
		    	// WebView is there.
		    	if (TTTouchLocator.getMode() == TouchTestLocatorOutputWebScreenshotMode || TTTouchLocator.getMode() == TouchTestLocatorValidationWebScreenshotMode) {
		    		// No webview 
		    		Toast.makeText(getContext(), "TouchTest: You asked for a web element but there is no webview found here", Toast.LENGTH_LONG).show();
		    	} else {
		    		// A miss in the other modes clears the highlight, dims the whole screen,
		    		// dismisses the popover and detaches the overlay.
		    		middlePath = null;
		    		resetMask();
		    		view.invalidate();

		    		popover.dismiss();
		    		
		    		WindowManager wm = null;
		    		// removeView throws IllegalArgumentException if the view is no longer
		    		// attached; that case is only logged.
		    		try {
		    			wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		    			wm.removeView(this);
		    		} catch (IllegalArgumentException e) {
		    			TTLog.debug(this+": "+e.getMessage());
		    		}
		    	}
		    }
		}
		return true;
    }
    
    /**
     * Consumes every event that reaches the view itself, including those the listener returned
     * false for.
     */
    @Override
    public boolean onTouchEvent (MotionEvent ev) {
    	// don't process here
    	return true;
    }
    
    
	/**
	 * Frame coordinates are relative to the root view, so the root's screen origin is added before
	 * highlighting. The popover is shown with a locator whose single "frame" entry is the frame's
	 * string form, tagged "Custom".
	 */
	public void updateWithFrame(TTRect frame) {
		if(frame!=null) {
			// get location of rootview
			int[] coords = new int [2];
			// Assumes the touch locator's actions object has a root view.
			TTTouchLocator.getTouchLocatorActions().getRootView().getLocationOnScreen(coords);
			updateHighlight(frame.originX + coords[0], frame.originY + coords[1], frame.height, frame.width);
			popover.showHybridTouchedView(touchedView, 0, 0, frame.originX + coords[0], frame.originY + coords[1], frame.height, frame.width, Locator.fromString("{\"locators\":{\"frame\":\"" + frame.toString() + "\"},\"selected\":\"frame\"}"), "Custom", null, currentActivity.getDecorView());
			invalidate();
		}
		else {
			// With no frame, the highlight spans the whole overlay and the popover is hidden.
			updateHighlight(0, 0, getHeight(), getWidth());		
			popover.dismiss();
			invalidate();
		}
	}
    
	
	/**
	 * Builds three rings from the rect with a fixed 5 px spacing. E.g. x 100, y 200, w 300, h 50:
	 * outer 100..400 x 200..250, middle 102.5..397.5 x 202.5..247.5, inner 105..395 x 205..245.
	 */
	private void updateHighlight(float x, float y, float h, float w) {
		float padding = 5; // change this to change thickness
		outerPath = createRoundedRectPath(x, y, w, h, (padding*1.5f));
		middlePath = createRoundedRectPath(x+(padding/2), y+(padding/2), w - padding, h - padding, (padding*2f));
		innerPath = createRoundedRectPath(x+padding, y+padding, w - (padding*2f), h - (padding*2f), padding);

		// The outer edge goes down, right and up around the view; the hole along the middle ring's
		// edges is traced the other way. Winding fill therefore leaves the hole unpainted.
		maskPath = new Path();
		maskPath.setFillType(Path.FillType.WINDING);
		maskPath.moveTo(0,0);
		maskPath.lineTo(0,getHeight());
		maskPath.lineTo(getWidth(),getHeight());
		// Both passes along the hole's bottom edge at y+h-2.5 lie on the same line, which joins
		// the hole to the outer edge.
		maskPath.lineTo(getWidth(),y-(padding/2)+h);
		maskPath.lineTo(x+(padding/2),y-(padding/2)+h);
		maskPath.lineTo(x+(padding/2),y+(padding/2));
		maskPath.lineTo(x-(padding/2)+w,y+(padding/2));
		maskPath.lineTo(x-(padding/2)+w,y-(padding/2)+h);
		maskPath.lineTo(getWidth(),y-(padding/2)+h);
		maskPath.lineTo(getWidth(),getHeight());
		maskPath.lineTo(getWidth(),0);
		maskPath.close();	
	}

	/**
	 * pos must already be in overlay coordinates; the size comes from touchedView, which must be
	 * non-null.
	 */
	private void updateHighlightAt(int[] pos) {
	    updateHighlight(pos[0], pos[1], touchedView.getHeight(), touchedView.getWidth());
	}

	/**
	 * Traces clockwise on screen, starting on the top edge. Each corner is an arc inside a
	 * radius-by-radius box, so its real radius is radius/2: radius 10 gives 5 px corners. arcTo
	 * adds the straight line from the current point to each arc's start.
	 */
	static Path createRoundedRectPath(float x, float y, float width, float height, float radius) {
	    RectF rect;
	    Path path = new Path();

	    float topRightX = x + width;
	    float topRightY = y;

	    float bottomRightX = x + width;
	    float bottomRightY = y + height;

	    float bottomLeftX = x;
	    float bottomLeftY = y + height;
    
	    float topLeftX = x;
	    float topLeftY = y;

	    float startX = x + radius;
	    float startY = y;

	    float endX = topRightX - radius;
	    float endY = topRightY;

	    float topRightArcStartX = endX;
	    float topRightArcStartY = topRightY;
	    float topRightArcRegionRight = topRightX;
	    float topRightArcRegionBottom = topRightY + radius;
    
	    float bottomRightArcRegionTop = topRightArcRegionBottom + (height - radius*2);
	    float bottomRightArcRegionLeft = bottomRightX - radius;
     
	    float bottomLeftArcRegionRight = bottomLeftX + radius;
    
	    float topLeftArcRegionBottom = y + radius;
	    float topLeftArcRegionRight = x + radius;

	    // Starts one radius in from the left so the last segment can close the top edge.
	    path.moveTo(startX, startY);
	    path.lineTo(endX, endY);

	    float left = topRightArcStartX;
	    float top = topRightArcStartY;
	    float right = topRightArcRegionRight;
	    float bottom = topRightArcRegionBottom;
    
	    rect = new RectF(left, top, right, bottom);
	    // Top-right corner: from 270 (top) to 0 (right), then the right edge runs down to the
	    // bottom-right box.
	    path.arcTo(rect, 270, 90);

	    endX = topRightArcRegionRight;
	    endY = bottomRightArcRegionTop;
	    path.lineTo(endX, endY);

	    left = bottomRightArcRegionLeft;
	    top = bottomRightArcRegionTop;
	    right = bottomRightArcRegionLeft + radius;
	    bottom = bottomRightY;
    
	    rect = new RectF(left, top, right, bottom);
	    // The remaining corners follow in turn, each turning 90 degrees: bottom-right, bottom-left
	    // at 90, then top-left at 180.
	    path.arcTo(rect, 0, 90);

	    startX = bottomLeftArcRegionRight;
	    startY = bottomLeftY;

	    path.lineTo(startX, startY);
    
	    left = bottomLeftX;
	    top = bottomRightArcRegionTop;
	    right = bottomLeftArcRegionRight;
	    bottom = bottomLeftY;

	    rect = new RectF(left, top, right, bottom);
	    path.arcTo(rect, 90, 90);

	    endX = topLeftX;
	    endY = topLeftArcRegionBottom;
	    path.lineTo(endX, endY);
    
	    left = topLeftArcRegionRight - radius;
	    top = topLeftY;
	    right = topLeftArcRegionRight;
	    bottom = topLeftArcRegionBottom;

	    rect = new RectF(left, top, right, bottom);
	    path.arcTo(rect, 180, 90);

	    endX = topLeftArcRegionRight;
	    endY = topLeftY;

	    path.lineTo(endX, endY);
	    path.close();
	    return path;
	}

	/**
	 * Frames the visible window area, from the top of the visible display frame down. E.g. height
	 * 1845 and r.top 75 give y 75 and h 1770.
	 */
	private void updateFrameHighlight() {
		float padding = 5; // change this to change thickness
		float x = 0;

		Rect r = new Rect();
		currentActivity.getDecorView().getWindowVisibleDisplayFrame(r);
		
		float y = r.top;
		float w = getWidth();
		float h = getHeight()-r.top;
		
	    frameOuterPath = createRoundedRectPath(x, y, w, h, (padding*1.5f));
	    frameMiddlePath = createRoundedRectPath(x+(padding/2), y+(padding/2), w - padding, h - padding, (padding*2f));
	    frameInnerPath = createRoundedRectPath(x+padding, y+padding, w - (padding*2f), h - (padding*2f), padding);
	}
	
	/**
	 * Dims the full overlay with no hole, so nothing is shown as selected.
	 */
	private void resetMask() {
		maskPath = new Path();
		maskPath.setFillType(Path.FillType.WINDING);
		maskPath.moveTo(0,0);
		maskPath.lineTo(0,getHeight());
		maskPath.lineTo(getWidth(),getHeight());
		maskPath.lineTo(getWidth(),0);
		maskPath.close();
	}
	
	/**
	 * Paints in layers: dim mask first, then the window frame, then the element highlight, so
	 * later rings draw over earlier ones.
	 */
	@Override
    protected void onDraw(Canvas canvas) {
		// Size is only reliable once the view is laid out, so the first draw builds the full mask
		// and the frame paths here.
		if(frameMiddlePath==null) {
			resetMask();
			updateFrameHighlight();
		}
		// Mask
		if (maskPath!=null) {
			// CLEAR wipes the whole canvas first, so old highlights do not build up from frame to
			// frame.
			maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			canvas.drawPaint(maskPaint);
			maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
			// Under SRC, alpha 128 black replaces the pixels, giving 50% dimming outside the hole.
			maskPaint.setARGB(128,0,0,0);
			canvas.drawPath(maskPath, maskPaint);
		}
		
		// The accent ring goes first, then thin black outlines inside and outside it, to set it
		// off from any background.
		if (frameMiddlePath!= null)
		 canvas.drawPath(frameMiddlePath, highlightPaint);
			
		if(frameInnerPath != null)
		 canvas.drawPath(frameInnerPath, blackPaint);
		
		if(frameOuterPath != null) 
		 canvas.drawPath(frameOuterPath, blackPaint);
		
	    // The element rings use the same accent and black pattern as the frame.
	    if (middlePath != null && highlightPaint != null)
            canvas.drawPath(middlePath, highlightPaint);
	    
        if (outerPath != null && blackPaint != null)
            canvas.drawPath(outerPath, blackPaint);
        
        if (innerPath != null && blackPaint != null)
            canvas.drawPath(innerPath, blackPaint);
    }
	
	/**
	 * INVISIBLE restores the saved orientation and clears every selection, the frame control and
	 * the popover. Any other value saves the requested orientation and locks the current one.
	 */
	@Override
	public void setVisibility(int visibility) {
		// Only INVISIBLE counts as hiding; GONE takes the locking branch below.
		if (visibility==View.INVISIBLE) {
			// Reset the orientation on the activity
			currentActivity.getActivity().setRequestedOrientation(savedOrientation);
			touchedView = null;
			middlePath = null;
	        resetMask();
			TTTouchLocatorFrameControl.destroy();
	        if (popover!=null)
                popover.dismiss();
	        
		} else {
			// Lock the orientation now
			savedOrientation = currentActivity.getActivity().getRequestedOrientation();
			// The current orientation becomes a fixed request, e.g. landscape gives
			// SCREEN_ORIENTATION_LANDSCAPE. A rotation would leave the stored offsets and paths
			// stale, since they are not rebuilt for a new layout.
			int orientation = currentActivity.getActivity().getResources().getConfiguration().orientation;
			currentActivity.getActivity().setRequestedOrientation(orientation == Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		super.setVisibility(visibility);
	}
	
	//
	// disable all the normal key presses
	//
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Each key callback returns true, so keys are consumed and none reach the app below.
		return true;
	}
	
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return true;
	}
	
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		return true;
	}
	
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		return true;
	}
	
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		return true;
	}
	
	public boolean onKeyShortcut(int keyCode, KeyEvent event) {
		return true;
	}

	/**
	 * Kept empty; registering it makes the overlay clickable without doing anything.
	 */
	public void onClick(View view) {}
	/**
	 * Consumes every key event delivered to the listener.
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event) {return true;}	

}
