/*
 * Draws a selection frame over the overlay view and lets the user move and resize it. The frame is
 * one body view plus four corner-handle views, all instances of this class held in static fields,
 * so only one frame exists at a time. init creates the five views once, stores the overlay and the
 * frame rectangle, and lays them out with each handle centred on a corner and hidden. Pressing the
 * body for more than 500 ms reveals the handles; after that, dragging the body moves the whole
 * frame, dragging a handle resizes it, and the overlay gets the new frame when the gesture ends.
 * destroy removes all five views and clears the statics, so the next init builds fresh ones.
 */
package com.dalnonex.android.touchtest.touchlocator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class TTTouchLocatorFrameControl extends View implements View.OnTouchListener {
    
    // --------------------------------------------------
    // Inner Types
    // --------------------------------------------------
    
    static class TTRect {
        
        float originX;
        float originY;
        float width;
        float height;
        
        /**
         * Lets callers pass integer view sizes, such as handleSize or getWidth(), without casting.
         */
        TTRect(float originX, float originY, int width, int height) {
            this(originX, originY, (float)width, (float)height);
        }
        
        TTRect(float originX, float originY, float width, float height) {
            this.originX = originX;
            this.originY = originY;
            this.width = width;
            this.height = height;
        }
        
        @Override
        public String toString() {
            // Coordinates are truncated toward zero, so {10.7, 3.2, 400.0, 100.9} prints as
            // {{10,3},{400,100}}.
            return "{{" + (int)originX + "," + (int)originY + "},{" + (int)width + "," + (int)height + "}}";
        }
        
        /**
         * Positions a view inside overlayView through RelativeLayout margins, truncating all four
         * floats to int. A view with no layout params yet is treated as not attached and is added
         * to overlayView; otherwise its existing params are changed in place and a relayout is
         * requested. The cast needs any params already present to be RelativeLayout.LayoutParams.
         */
        void layoutOn(View view) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)view.getLayoutParams();
            if(layoutParams == null) {
                layoutParams = new RelativeLayout.LayoutParams((int)width, (int)height);
                layoutParams.leftMargin = (int)originX;
                layoutParams.topMargin  = (int)originY;
                overlayView.addView(view, layoutParams);
            } else {
                layoutParams.width      = (int)width;
                layoutParams.height     = (int)height;
                layoutParams.leftMargin = (int)originX;
                layoutParams.topMargin  = (int)originY;
                view.requestLayout();
            }
        }
        
    } 
    
    // --------------------------------------------------
    // Fields
    // --------------------------------------------------
    
    private static TTTouchLocatorFrameControl topLeftHandle;
    /**
     * The five views are static, so each instance compares itself with these fields (this ==
     * frameBody, this == topLeftHandle) to learn its role. The four handle references are swapped
     * during a resize, so each name points to the handle currently in that corner, not to a fixed
     * view.
     */
    private static TTTouchLocatorFrameControl topRightHandle;
    private static TTTouchLocatorFrameControl bottomLeftHandle;
    private static TTTouchLocatorFrameControl bottomRightHandle;
    private static TTTouchLocatorFrameControl frameBody;
    
    private static TTTouchLocatorView overlayView;
    
    /**
     * Raw screen position of the last processed event while the body is dragged; it is reset after
     * every move, so each move applies only the step since the previous event.
     */
    private static float touchStartX;
    private static float touchStartY;
    /**
     * Current frame in screen coordinates; it is replaced with a new TTRect on each change rather
     * than mutated.
     */
    private static TTRect frameRect;
    /**
     * False until a long press on the body; it gates both dragging and drawing.
     */
    private static boolean handlesVisible = false;
    /**
     * Edge length of each square handle view; handles are offset by handleSize/2 = 50 so their
     * centre sits on a frame corner.
     */
    private static int handleSize = 100;

    private Path handlePath;
    private Path framePath;
    private Path frameInnerPath;
    private Paint fillPaint;
    private Paint strokePaint;
    private Paint blackPaint;
    
    // --------------------------------------------------
    // Static methods (public)
    // --------------------------------------------------
    
    public static void destroy() {
        // Only topLeftHandle is checked because init creates all five views together.
        if(topLeftHandle != null) {
            overlayView.removeView(topLeftHandle);
            topLeftHandle = null;
            overlayView.removeView(topRightHandle);
            topRightHandle = null;
            overlayView.removeView(bottomLeftHandle);
            bottomLeftHandle = null;
            overlayView.removeView(bottomRightHandle);
            bottomRightHandle = null;
            overlayView.removeView(frameBody);
            frameBody = null;
        }
    }
    
    public static void init(TTTouchLocatorView parent, View touchedView) {
        // Seeds the frame from the touched view's on-screen position and size.
        init(parent, new TTRect(getScreenX(touchedView), getScreenY(touchedView), touchedView.getWidth(), touchedView.getHeight()));
    }
    
    public static void init(TTTouchLocatorView parent, TTRect rect) {
        // overlayView and frameRect are replaced on every call, but the views are created only on
        // the first call or after destroy.
        overlayView = parent;
        frameRect   = rect;
        
        if(topLeftHandle == null) {
            topLeftHandle     = new TTTouchLocatorFrameControl(parent.getContext());
            topRightHandle    = new TTTouchLocatorFrameControl(parent.getContext());
            bottomLeftHandle  = new TTTouchLocatorFrameControl(parent.getContext());
            bottomRightHandle = new TTTouchLocatorFrameControl(parent.getContext());
            frameBody         = new TTTouchLocatorFrameControl(parent.getContext());
            
            topLeftHandle.setBackgroundColor(Color.TRANSPARENT);
            topRightHandle.setBackgroundColor(Color.TRANSPARENT);
            bottomLeftHandle.setBackgroundColor(Color.TRANSPARENT);
            bottomRightHandle.setBackgroundColor(Color.TRANSPARENT);
            frameBody.setBackgroundColor(Color.TRANSPARENT);
        }

        new TTRect(frameRect.originX, frameRect.originY, frameRect.width, frameRect.height).layoutOn(frameBody);
        // Handle placement example: a frame at (200,300) sized 400x100 gives handles at top-left
        // (150,250), top-right (550,250), bottom-left (150,350) and bottom-right (550,350), each
        // 100x100 and centred on its corner.
        new TTRect(frameRect.originX - handleSize/2,                   frameRect.originY - handleSize/2, handleSize, handleSize).layoutOn(topLeftHandle);
        new TTRect(frameRect.width + frameRect.originX - handleSize/2, frameRect.originY - handleSize/2, handleSize, handleSize).layoutOn(topRightHandle);
        new TTRect(frameRect.originX - handleSize/2,                   frameRect.height + frameRect.originY - handleSize/2, handleSize, handleSize).layoutOn(bottomLeftHandle);
        new TTRect(frameRect.width + frameRect.originX - handleSize/2, frameRect.height + frameRect.originY - handleSize/2, handleSize, handleSize).layoutOn(bottomRightHandle);
        
        // Every init starts with the handles hidden, so the frame has to be long-pressed again
        // before it can be moved or resized.
        topLeftHandle.setVisibility(View.INVISIBLE);
        topRightHandle.setVisibility(View.INVISIBLE);
        bottomLeftHandle.setVisibility(View.INVISIBLE);
        bottomRightHandle.setVisibility(View.INVISIBLE);
        handlesVisible = false;
    }
    
    // --------------------------------------------------
    // Init
    // --------------------------------------------------
    
    private TTTouchLocatorFrameControl(Context context) {
        // Instances are made only by init. Each of the five views builds its own paints, though
        // only the body draws with strokePaint and blackPaint.
        super(context);
        setOnTouchListener(this);
        
        fillPaint = new Paint();
        fillPaint.setDither(true);
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(TTTouchLocatorPopover.accentColor);
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint = new Paint();
        strokePaint.setDither(true);
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(TTTouchLocatorPopover.accentColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        // The accent outline is as thick as the popover text padding.
        strokePaint.setStrokeWidth(TTTouchLocatorPopover.textPadding);
        
        blackPaint = new Paint();
        blackPaint.setDither(true);
        blackPaint.setAntiAlias(true);
        blackPaint.setColor(Color.BLACK);
        blackPaint.setStyle(Paint.Style.STROKE);
        blackPaint.setStrokeJoin(Paint.Join.ROUND);
        blackPaint.setStrokeCap(Paint.Cap.ROUND);
        blackPaint.setStrokeWidth(1);
    }
    
    // --------------------------------------------------
    // Utils
    // --------------------------------------------------

    static int getScreenX(View view) {
        // Position on the whole screen via getLocationOnScreen, the same space as the raw
        // MotionEvent coordinates used in onTouch.
        int location[] = new int[2];
        view.getLocationOnScreen(location);
        return location[0];
    }

    static int getScreenY(View view) {
        int location[] = new int[2];
        view.getLocationOnScreen(location);
        return location[1];
    }
    
    // --------------------------------------------------
    // OnTouchListener
    // --------------------------------------------------
    
    public boolean onTouch(View v, MotionEvent event) {
        System.out.println(event.getAction() + " on " + v);
        
        // While handles are visible, every event is consumed here and drives a move or a resize;
        // otherwise only a long press on the body does anything.
        if(handlesVisible) {
            if(this == frameBody) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchStartX = event.getRawX();
                    touchStartY = event.getRawY();
                } else if(event.getAction() != MotionEvent.ACTION_CANCEL) {
                    float dx = event.getRawX() - touchStartX;
                    float dy = event.getRawY() - touchStartY;
                    
                    // Clamps the left and top edges at the root view's screen origin. Example:
                    // root at x 0, frame origin 10 and dx -30 give dx = -10, so the frame stops at
                    // 0.
                    if(frameRect.originX + dx < getScreenX(TTTouchLocator.getTouchLocatorActions().getRootView())) {
                        dx = getScreenX(TTTouchLocator.getTouchLocatorActions().getRootView()) - frameRect.originX;
                    }
                    if(frameRect.originY + dy < getScreenY(TTTouchLocator.getTouchLocatorActions().getRootView())) {
                        dy = getScreenY(TTTouchLocator.getTouchLocatorActions().getRootView()) - frameRect.originY;
                    }
                    
                    // On the right and bottom, a step that would push the far edge past the
                    // overlay's size is dropped entirely rather than clamped.
                    if(frameRect.originX + frameRect.width + dx > overlayView.getWidth()) {
                        dx = 0;
                    }
                    if(frameRect.originY + frameRect.height + dy > overlayView.getHeight()) {
                        dy = 0;
                    }
                    
                    touchStartX = event.getRawX();
                    touchStartY = event.getRawY();

                    // The handles are laid out around the new corners before the body itself is
                    // moved.
                    frameRect = new TTRect(frameRect.originX + dx, frameRect.originY + dy, frameRect.width, frameRect.height);
                    new TTRect(frameRect.originX - handleSize/2,                   frameRect.originY - handleSize/2,                    handleSize, handleSize).layoutOn(topLeftHandle);
                    new TTRect(frameRect.width + frameRect.originX - handleSize/2, frameRect.originY - handleSize/2,                    handleSize, handleSize).layoutOn(topRightHandle);
                    new TTRect(frameRect.originX - handleSize/2,                   frameRect.height + frameRect.originY - handleSize/2, handleSize, handleSize).layoutOn(bottomLeftHandle);
                    new TTRect(frameRect.width + frameRect.originX - handleSize/2, frameRect.height + frameRect.originY - handleSize/2, handleSize, handleSize).layoutOn(bottomRightHandle);
                    
                    frameRect.layoutOn(frameBody);
                }
            } else {
                // Puts the dragged handle's centre under the finger and keeps its current size.
                new TTRect(event.getRawX() - handleSize/2, event.getRawY() - handleSize/2, getWidth(), getHeight()).layoutOn(this);
                
                if(this == topLeftHandle) {
                    // Each neighbouring handle takes the finger's coordinate along the edge it
                    // shares with the dragged handle and keeps its other coordinate from its
                    // current screen position, so the four handles still form a rectangle; the
                    // other branches mirror this for each corner.
                    new TTRect(getScreenX(topRightHandle), event.getRawY() - handleSize/2, getWidth(), getHeight()).layoutOn(topRightHandle);
                    new TTRect(event.getRawX() - handleSize/2, getScreenY(bottomLeftHandle), getWidth(), getHeight()).layoutOn(bottomLeftHandle);
                } else if(this == topRightHandle) {
                    new TTRect(getScreenX(topLeftHandle), event.getRawY() - handleSize/2, getWidth(), getHeight()).layoutOn(topLeftHandle);
                    new TTRect(event.getRawX() - handleSize/2, getScreenY(bottomRightHandle), getWidth(), getHeight()).layoutOn(bottomRightHandle);
                } else if(this == bottomRightHandle) {
                    new TTRect(getScreenX(bottomLeftHandle), event.getRawY() - handleSize/2, getWidth(), getHeight()).layoutOn(bottomLeftHandle);
                    new TTRect(event.getRawX() - handleSize/2, getScreenY(topRightHandle), getWidth(), getHeight()).layoutOn(topRightHandle);
                } else if(this == bottomLeftHandle) {
                    new TTRect(getScreenX(bottomRightHandle), event.getRawY() - handleSize/2, getWidth(), getHeight()).layoutOn(bottomRightHandle);
                    new TTRect(event.getRawX() - handleSize/2, getScreenY(topLeftHandle), getWidth(), getHeight()).layoutOn(topLeftHandle);
                } 
                
                // When a handle is dragged past its opposite, the names are swapped so
                // topLeftHandle stays upper-left and bottomRightHandle lower-right. The frameRect
                // calculation below needs this to get a non-negative width and height.
                if(getScreenX(bottomRightHandle) < getScreenX(bottomLeftHandle)) {
                    // Swap bottomRightHandle && bottomLeftHandle 
                    // AND Swap topRightHandle && topLeftHandle
                    TTTouchLocatorFrameControl temp = bottomRightHandle;
                    bottomRightHandle = bottomLeftHandle;
                    bottomLeftHandle = temp;
                    
                    temp = topRightHandle;
                    topRightHandle = topLeftHandle;
                    topLeftHandle = temp;
                }
                
                if(getScreenY(bottomRightHandle) < getScreenY(topRightHandle)) {
                    // Swap bottomRightHandle && topRightHandle 
                    // AND Swap bottomLeftHandle && topLeftHandle 
                    TTTouchLocatorFrameControl temp = bottomRightHandle;
                    bottomRightHandle = topRightHandle;
                    topRightHandle = temp;
                    
                    temp = bottomLeftHandle;
                    bottomLeftHandle = topLeftHandle;
                    topLeftHandle = temp;
                }
                
                // The frame runs from the centre of topLeftHandle to the centre of
                // bottomRightHandle, and the handleSize/2 terms cancel in the size. Example:
                // handles at (150,250) and (550,350) give origin (200,300) and size 400x100.
                frameRect = new TTRect(getScreenX(topLeftHandle) + handleSize/2,              getScreenY(topLeftHandle) + handleSize/2,              
                                       getScreenX(bottomRightHandle) + handleSize/2 - getScreenX(topLeftHandle) - handleSize/2,
                                       getScreenY(bottomRightHandle) + handleSize/2 - getScreenY(topLeftHandle) - handleSize/2);
                
                frameRect.layoutOn(frameBody);
            }
            
            // Paths are in the body's own coordinates, so they start at 0,0 whatever the frame's
            // screen position.
            frameBody.updatePaths(0, 0, frameRect.width, frameRect.height);
            frameBody.invalidate();
            topLeftHandle.invalidate();
            topRightHandle.invalidate();
            bottomLeftHandle.invalidate();
            bottomRightHandle.invalidate();
            
            // Only at UP or CANCEL does the overlay get the final frame, converted to be relative
            // to the root view by subtracting the root's screen origin; during the gesture it gets
            // null.
            if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                overlayView.updateWithFrame(new TTRect(frameRect.originX - getScreenX(TTTouchLocator.getTouchLocatorActions().getRootView()),
                                                       frameRect.originY - getScreenY(TTTouchLocator.getTouchLocatorActions().getRootView()),
                                                       frameRect.width, frameRect.height));
            } else {
                overlayView.updateWithFrame(null);
            }            
            
            return true;
        } else {
            if(this == frameBody) {
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    // Long press: the time from down to up must exceed 500 ms, and shorter taps
                    // leave the handles hidden.
                    if((event.getEventTime() - event.getDownTime()) > 500) {
                        topLeftHandle.setVisibility(View.VISIBLE);
                        topRightHandle.setVisibility(View.VISIBLE);
                        bottomLeftHandle.setVisibility(View.VISIBLE);
                        bottomRightHandle.setVisibility(View.VISIBLE);
                        handlesVisible = true;
                        return true;
                    }
                }
            }
        }
        
        // Returning true even when nothing happens keeps the frame views receiving the rest of
        // each gesture after DOWN.
        return true;
    }
    
    // --------------------------------------------------
    // onDraw
    // --------------------------------------------------
    
    @Override
    protected void onDraw(Canvas canvas) {
        // Handles draw only while visible, as a filled accent dot of radius 8 at the centre
        // (50,50) of the 100x100 view; all four branches draw the same dot.
        if(handlesVisible && this != frameBody) {
            int x = (int)(handleSize/2.0f);
            int y = (int)(handleSize/2.0f);
            
            if(this == topLeftHandle) {
                canvas.drawCircle(x, y, 8f, fillPaint);
            } else if(this == topRightHandle) {
                canvas.drawCircle(x, y, 8f, fillPaint);
            } else if(this == bottomLeftHandle) {
                canvas.drawCircle(x, y, 8f, fillPaint);
            } else if(this == bottomRightHandle) {
                canvas.drawCircle(x, y, 8f, fillPaint);
            }
        } else if(handlesVisible && this == frameBody) {
            // The body draws only while the handles are visible, so a frame with hidden handles
            // shows nothing from this view.
            if(framePath != null && strokePaint != null) {
                canvas.drawPath(framePath, strokePaint);
            }
            if(handlePath != null && blackPaint != null) {
                canvas.drawPath(handlePath, blackPaint);
            }
            if(frameInnerPath != null && blackPaint != null) {
                canvas.drawPath(frameInnerPath, blackPaint);
            }
        }
            
        
    }
    
    // --------------------------------------------------
    // Private methods
    // --------------------------------------------------
    
    // Rebuilds the outer, middle and inner outline paths of the frame
    private void updatePaths(float x, float y, float width, float height) {
        handlePath = TTTouchLocatorView.createRoundedRectPath(x + 0, y + 0, width + 0, height + 0, 7.5f);
        framePath  = TTTouchLocatorView.createRoundedRectPath(x + 2.5f, y + 2.5f, width - 5.0f, height - 5.0f, 10.0f);
        frameInnerPath  = TTTouchLocatorView.createRoundedRectPath(x + 5.0f, y + 5.0f, width - 10.0f, height - 10.0f, 5.0f);
    }
}
