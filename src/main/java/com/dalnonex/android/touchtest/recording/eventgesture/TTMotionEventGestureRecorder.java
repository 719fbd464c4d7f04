package com.dalnonex.android.touchtest.recording.eventgesture;

import android.graphics.Point;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.locator.Locator;
import com.dalnonex.android.touchtest.recording.TTRecordedActionBuilder;
import com.dalnonex.android.touchtest.recording.TTRecorder;
import com.dalnonex.android.touchtest.recording.hittest.HitTestManager;
import com.dalnonex.android.touchtest.touchlocator.TTAUTJavaScriptEvaluator;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Records touch events that originates from the MotionEvent object.
 */
public class TTMotionEventGestureRecorder {

    /**
     * Written as the first element of every multi-touch precision array, as in "[2," + journey +
     * "]" when left at 2.
     */
    public static int precision = 2;

    /**
     * Created eagerly, so getInstance always returns this one recorder and all gestures share its
     * state.
     */
    private static TTMotionEventGestureRecorder instance = new TTMotionEventGestureRecorder();

    private static Class<?> viewRootClass;

    private long lastEventTime = 0;

    /**
     * A single scheduler thread runs the tap and pan recording tasks in the order they become due.
     */
    private static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    /**
     * One worker keeps the scroll tasks in submission order. Once 300 tasks are queued, execute is
     * rejected by the default policy and the exception leaves processEvents.
     */
    private static ThreadPoolExecutor eventExecutor = new ThreadPoolExecutor(1, 1, 10,
            TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(300));

    private static ThreadPoolExecutor locatorExecutor = new ThreadPoolExecutor(1, 1, 10,
            TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(300));

    public static TTMotionEventGestureRecorder getInstance() {
        try {
            // Resolved again on every call. The class is used in onDown to skip hits that land on
            // the view root.
            viewRootClass = Class.forName("android.view.ViewRootImpl");
        } catch (Exception e) {
            TTLog.debug("Unable to discover ViewRootImpl");
            // No View is a String, so with this fallback the root check in onDown never matches
            // and every non-null hit is recorded.
            viewRootClass = String.class;
        }
        return instance;
    }

    // Constants used to recognize gestures
    public static final int doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
    /**
     * Compared against the squared distance to avoid a square root. It allows under 100 pixels:
     * offsets of 60 and 80 give 3600 + 6400 = 10000, which is not less, so that is no double tap.
     */
    private static final double tapOffsetSquared = 10000;

    // The view hit by the down event and the locators resolved for it.
    View hitView;
    // The view of the gesture last completed, whose tap or pan may still wait to be recorded
    private View completedHitView;
    Locator webLocator;
    Locator pendingLocator;
    int tapCount = 1;
    private boolean multiTouch = false;

    // The scaled touch slop of the current activity
    int touchSlop;

    // The location of the hitview. Used to calculate the pointer offset in relation
    // to the view.
    private Point hitViewLocation;

    /**
     * Checks whether the current down event follows the previous tap closely enough in time and
     * place to count as a multiple tap
     */
    private boolean isDoubleTap(MotionEvent startPrevious, MotionEvent endPrevious,
            MotionEvent current) {

        // On the first down of a session there is no previous down or up yet, so it always counts
        // as a single tap.
        if (startPrevious == null || endPrevious == null || current == null) {
            TTLog.debug("[TTM] Something is null");
            return false;
        }

        // first check the times
        if (current.getEventTime() - endPrevious.getEventTime() > doubleTapTimeout) {
            TTLog.debug("[TTM] Not in time");
            return false;
        }

        // make sure we're at the same place
        double xOffset = (int) startPrevious.getX() - (int) current.getX();
        double yOffset = (int) startPrevious.getY() - (int) current.getY();
        boolean inOffset = xOffset * xOffset + yOffset * yOffset < tapOffsetSquared;
        if (!inOffset) {

            TTLog.debug("[TTM] Not in offset : (" + xOffset + " * " + xOffset + " + "
                    + yOffset + " * " + yOffset + " < " + tapOffsetSquared + ")");
        }
        return inOffset;
    }

    // The previous down and up events
    private MotionEvent upEvent;
    private MotionEvent downEvent;
    private MultiTouchGesture previousGesture;
    MultiTouchGesture startGesture;

    // Used to detect if only a single tap will occur
    private boolean singleTap = false;
    boolean multiTap = false;

    protected boolean cancelled;
    protected boolean detected;

    /**
     * The gesture events since the last down event; their number tells a tap from a pan
     */
    private final LinkedList<MultiTouchGesture> journeyEvents = new LinkedList<MultiTouchGesture>();
    final LinkedList<MultiTouchGesture> panEvents = new LinkedList<MultiTouchGesture>();

    // keeps the journey data descriptor
    String journey;

    // The offset of the down event into the hit view.
    final PointF viewOffset = new PointF();

    // The relative offset within the loaded web page that a web tap or pan originates in.
    private final PointF webOffset = new PointF();

    // The offset as it was reported by the down event
    final PointF startOffset = new PointF();

    /**
     * Released once the locator of the current gesture has been resolved
     */
    CountDownLatch locatorLatch;

    private TTMotionEventGestureRecorder() {
    }

    /**
     * Starts a gesture, or adds a pointer to one. It decides single or multiple tap, resolves the
     * hit view and its locator, and starts or extends the journey string.
     */
    private void onDown(View view, MotionEvent motionEvent, MultiTouchGesture pointerEvent) {
        // Check if this is a double tap.
        if (isDoubleTap(downEvent, upEvent, motionEvent)) {
            tapCount++;
            TTLog.debug("[TTM] Multiple tap : " + tapCount);
            multiTap = true;
            singleTap = false;
        } else {
            TTLog.debug("[TTM] Single tap");
            tapCount = 1;
            singleTap = true;
            multiTap = false;
        }

        // reset the down event
        if (downEvent != null) {
            downEvent.recycle();
        }
        // Keeps a copy, because the event passed in stays with the caller. The previous copy is
        // recycled first to return it to the pool.
        downEvent = MotionEvent.obtain(motionEvent);

        cancelled = false;
        detected = false;
        // A new gesture ends cancelRecording's interest in the previously completed view.
        completedHitView = null;

        journeyEvents.clear();
        journeyEvents.add(pointerEvent);

        if (TTRecorder.isRecording()) {

            // setup the tap locator
            long start = System.currentTimeMillis();
            // A new latch for each down. The up handler awaits it, so every path below must count
            // it down or the thread calling processEvents blocks forever. The non-web branch does
            // not count it down here.
            locatorLatch = new CountDownLatch(1);
            try {

                float x_raw = motionEvent.getX(motionEvent.getActionIndex());
                float y_raw = motionEvent.getY(motionEvent.getActionIndex());
                TTLog.debug("(X_raw, Y_raw) = (" + x_raw + ", " + y_raw + ")");
                hitView = HitTestManager.getInstance().findViewAt(view, motionEvent);
                TTLog.debug("TJ View resolved in " + (System.currentTimeMillis() - start)
                        + " msec, x:" + x_raw + ", y:" + y_raw + ", hitView: " + hitView);

                if (hitView != null && !viewRootClass.isAssignableFrom(hitView.getClass())) {

                    TTLog.debug("Hit View was found.");
                    int[] location = new int[2];
                    hitView.getLocationInWindow(location);
                    this.hitViewLocation = new Point(location[0], location[1]);

                    int[] location_onScreen = new int[2];
                    hitView.getLocationOnScreen(location_onScreen);
                    TTLog.debug("(X_hitViewLocation, Y_hitViewLocation) = ("
                            + location_onScreen[0] + ", " + location_onScreen[1] + ")");

                    touchSlop = ViewConfiguration.get(TouchTestDriver.getInstance().getActivity())
                            .getScaledTouchSlop();
                    startGesture = pointerEvent;
                    start = System.currentTimeMillis();

                    // Raw screen position minus the view's screen position, e.g. a raw 540 on a
                    // view at 500 gives an offset of 40.
                    viewOffset.x = motionEvent.getRawX() - (location_onScreen[0]);
                    viewOffset.y = motionEvent.getRawY() - (location_onScreen[1]);

                    // web views are inspected right away, other views on the locator executor
                    if (hitView instanceof WebView) {
                        // Runs the JavaScript inspection on this thread, so the latch can be
                        // released at once.
                        webLocator = evaluateWebLocator();
                        locatorLatch.countDown();
                    } else {
                        TTLog.debug("Hit View was null.");
                        locatorExecutor.execute(new ResolveHitViewLocatorTask(this, view));
                    }

                    TTLog.debug("TJ Locator resolved in " + (System.currentTimeMillis() - start)
                            + " msec at " + viewOffset.x + ", " + viewOffset.y);
                } else {
                    locatorLatch.countDown();
                    TTLog.debug("TJ Unable to record, hitView not found at " + motionEvent.getRawX()
                            + ", " + motionEvent.getRawY());
                    if (pendingLocator != null) {
                        pendingLocator = null;
                    }
                }
            } catch (RuntimeException e) {
                // Releases any waiter before rethrowing, so a later up does not block on a latch
                // nobody will count down.
                if (locatorLatch != null) {
                    locatorLatch.countDown();
                }
                throw e;
            }
        }
        if (hitView != null) {
            if (pointerEvent.getPointerCount() != 1) {
                multiTouch = true;
                offsetPointers(motionEvent, pointerEvent);

                // previousGesture is set by processEvents after each earlier gesture. This path
                // therefore expects the first pointer's down to have been processed before.
                if (pointerEvent.getPointerCount() > previousGesture.getPointerCount()) {
                    // a pointer went down
                    TTLog.log("MT: Pointer " + pointerEvent.actionIndex + " went down at "
                            + pointerEvent.getActionPointer());
                }
                // Each pointer that was already down gets a no-op entry with action 2
                // (ACTION_OTHER). Two such pointers give "[0,0,2],[0,0,2]".
                String point = "";
                for (int j = 0; j < previousGesture.getPointerCount(); j++) {
                    point += j > 0 ? "," : "";
                    point += "[0,0,2]";
                }

                // offset of the new pointer relative to the first pointer of the gesture
                MotionEvent.PointerCoords diff = diffCoords(
                        pointerEvent.getActionPointer().coords,
                        startGesture.getPointer(0).coords);

                // Timestamps are in milliseconds, so each step stores its gap in seconds, e.g. 16
                // ms becomes ",0.016".
                journey += "," + (pointerEvent.timestamp - previousGesture.timestamp) / 1000.0;
                journey += "],[" + point + ",[" + diff.x + "," + diff.y + ","
                        + MultiTouchGesture.ACTION_DOWN + "]";
            } else {
                // The second down of a multiple tap extends the existing journey instead of
                // starting a new one. It also adds a second journey entry, so this tap reaches the
                // pan threshold one move sooner.
                if (this.multiTap) {
                    journeyEvents.add(pointerEvent);
                    offsetPointers(motionEvent, pointerEvent);
                    MotionEvent.PointerCoords diff = diffCoords(pointerEvent.getPointer(0).coords,
                            startGesture.getPointer(0).coords);
                    journey += "," + (pointerEvent.timestamp - previousGesture.timestamp) / 1000.0;
                    journey += "],[[" + diff.x + "," + diff.y + ",0" + "]";
                } else {
                    // save variables for tap / pan recording
                    startOffset.x = this.viewOffset.x;
                    startOffset.y = this.viewOffset.y;
                    // The first journey entry holds the absolute offset in the view with action 0.
                    // Later entries hold deltas.
                    journey = "[[" + this.viewOffset.x + "," + this.viewOffset.y + ",0]";
                }
                MotionEvent.PointerCoords viewCoords = toViewCoords(hitView, motionEvent);
                PointerState actionPointer = pointerEvent.getActionPointer();
                actionPointer.setCoords(viewCoords);
                // Diffing against zero makes a separate copy, so lastCoords is not the object now
                // stored on the action pointer.
                lastCoords = diffCoords(viewCoords, createZeroCoords());
            }
        }
    }

    /**
     * Handles the up, move and cancel events of a gesture whose down event hit a view
     */
    private void onMove(final MotionEvent motionEvent, final MultiTouchGesture pointerEvent) {
        // Handles the up, move and cancel events of a gesture whose down event hit a view.
        if (pointerEvent.getAction() == MultiTouchGesture.ACTION_UP) {
            if (TTRecorder.isRecording()) {

                // does it fit a tap
                if (!multiTouch) {

                    if (journeyEvents.size() > 0) {
                        String point = "";
                        offsetPointers(motionEvent, pointerEvent);
                        for (int j = 0; j < pointerEvent.getPointerCount(); j++) {
                            TTLog.debug("MT: Pointer " + j + " moved to "
                                    + pointerEvent.getPointer(j));
                            point += j > 0 ? "," : "";
                            MotionEvent.PointerCoords coords = pointerEvent.getPointer(j).coords;
                            if (j < previousGesture.getPointerCount()) {
                                MotionEvent.PointerCoords diff = diffCoords(coords,
                                        previousGesture.getPointer(j).coords);
                                point += "[" + diff.x + "," + diff.y + ","
                                        + MultiTouchGesture.ACTION_UP + "]";
                            }
                        }
                        journey += "," + (pointerEvent.timestamp - previousGesture.timestamp)
                                / 1000.0;
                        journey += "],[" + point;

                        // The journey holds the down plus one entry per move. Fewer than 6 means
                        // at most four moves after a fresh down, and three after the second down
                        // of a multiple tap.
                        if (journeyEvents.size() < 6) {
                            TTLog.debug("TJ detected tap");
                            detected = true;
                            try {
                                // finalize the locator information
                                locatorLatch.await();

                                // save off the data
                                final PointF offset = viewOffset;
                                final PointF relativeOffset = webOffset;
                                final Locator locator = webLocator;
                                final int currentTapCount = tapCount;
                                final View hitView = this.hitView;

                                // start the tap recording once the double tap timeout has passed
                                TTLog.debug("TJ recording tap at " + viewOffset.x + ", "
                                        + viewOffset.y);
                                // Milliseconds from the original down of this gesture to this up.
                                final float duration = motionEvent.getEventTime()
                                        - motionEvent.getDownTime();
                                // Delayed by the double tap timeout, the same window isDoubleTap
                                // allows for the next down.
                                scheduler.schedule(new RecordTapTask(this,
                                        locator, currentTapCount, hitView, offset, duration,
                                        relativeOffset), doubleTapTimeout, TimeUnit.MILLISECONDS);
                            } catch (InterruptedException e) {
                                TTLog.debug("TJ error " + e);
                            } finally {
                                // Always runs, even when interrupted. Because it clears hitView,
                                // the multi-touch block below is skipped for a recorded tap.
                                reset();
                            }
                        } else {
                            journeyEvents.add(pointerEvent);
                            this.panEvents.clear();
                            this.panEvents.addAll(journeyEvents);

                            try {
                                TTLog.debug("TJ detected pan");
                                detected = true;
                                // finalize the locator information
                                locatorLatch.await();
                                final View hitView = this.hitView;
                                final Locator locator = webLocator;
                                // Copied as primitives, because the reset in finally zeroes
                                // viewOffset before the task runs.
                                final float x = this.viewOffset.x;
                                final float y = this.viewOffset.y;
                                final float relativeX = this.webOffset.x;
                                final float relativeY = this.webOffset.y;

                                // start the pan recording
                                TTLog.debug("TJ recording pan at " + x + ", " + y);

                                scheduler.execute(new RecordPanTask(this,
                                        hitView, locator, relativeX, relativeY, x, y, pointerEvent,
                                        motionEvent));
                            } catch (InterruptedException e) {
                                TTLog.debug("TJ error " + e);
                            } finally {
                                // Always runs, even when interrupted. Because it clears hitView,
                                // the multi-touch block below is skipped for a recorded pan.
                                reset();
                            }
                        }
                    } else {
                        TTLog.debug("TJ Unable to record, empty journey");
                        reset();
                    }
                }

                // keep the up event for the double tap detection
                if (upEvent != null) {
                    upEvent.recycle();
                }
                // Every up is kept, whether or not a tap or pan was detected, so the next down can
                // be measured against it.
                upEvent = MotionEvent.obtain(motionEvent);
                if (hitView != null) {
                    offsetPointers(motionEvent, pointerEvent);
                    String pointInitialCoords = "";
                    for (int j = 0; j < pointerEvent.getPointerCount(); j++) {
                        pointInitialCoords += j > 0 ? "," : "";
                        // The pointer that lifts gets a zero delta with the up action. The others
                        // get their move since the previous gesture.
                        if (j == pointerEvent.actionIndex) {
                            TTLog.debug("MT: Pointer " + j + " went up at "
                                    + pointerEvent.getActionPointer());
                            pointInitialCoords += "[0,0,"
                                    + MultiTouchGesture.ACTION_UP + "]";
                        } else {
                            PointerState oldPointer = previousGesture.getPointer(j);
                            MotionEvent.PointerCoords oldCoords = oldPointer.coords;
                            PointerState pointer = pointerEvent.getPointer(j);
                            MotionEvent.PointerCoords coords = pointer.coords;
                            MotionEvent.PointerCoords diff = diffCoords(coords, oldCoords);
                            pointInitialCoords += "[" + diff.x + "," + diff.y + ","
                                    + MultiTouchGesture.ACTION_MOVE + "]";
                        }
                    }
                    journey += "," + (pointerEvent.timestamp - previousGesture.timestamp) / 1000.0;
                    journey += "],[" + pointInitialCoords;
                    TTLog.log("MT: Pointer " + pointerEvent.actionIndex + " went up at "
                            + pointerEvent.getActionPointer());
                    // The journey is closed and recorded only when the last pointer lifts and no
                    // tap or pan was detected. Its end is ",0]".
                    if (!detected && pointerEvent.getPointerCount() == 1) {
                        journey += ",0]";
                        TTLog.log("MT: ============Multi-touch End============");
                        recordMultiTouch(hitView, webLocator, lastCoords, journey);
                    }
                }
            }
        }
        // Touch move and cancel are only used for pans, otherwise they can be ignored
        else if (pointerEvent.getAction() == MultiTouchGesture.ACTION_MOVE && hitView != null) {
            // Each move lengthens the journey, which is what turns a tap into a pan at the up.
            journeyEvents.add(pointerEvent);

            // more than one pointer makes this a multi-touch gesture
            if (pointerEvent.getPointerCount() > 1) {
                multiTouch = true;
            }

            offsetPointers(motionEvent, pointerEvent);
            String point = "";
            for (int j = 0; j < pointerEvent.getPointerCount(); j++) {
                TTLog.debug("MT: Pointer " + j + " moved to " + pointerEvent.getPointer(j));
                point += j > 0 ? "," : "";
                MotionEvent.PointerCoords coords = pointerEvent.getPointer(j).coords;
                if (j < previousGesture.getPointerCount()) {
                    MotionEvent.PointerCoords diff = diffCoords(coords,
                            previousGesture.getPointer(j).coords);
                    point += "[" + diff.x + "," + diff.y
                            + ","
                            + MultiTouchGesture.ACTION_MOVE
                            + "]";
                } else {
                    // a pointer went down
                    MotionEvent.PointerCoords diff = diffCoords(coords,
                            previousGesture.getLastPointer().coords);
                    point += "[" + diff.x
                            + "," + diff.y + ",0]";
                }

            }
            journey += "," + (pointerEvent.timestamp - previousGesture.timestamp) / 1000.0;
            journey += "],[" + point;
        } else if (pointerEvent.getAction() == MultiTouchGesture.ACTION_CANCEL) {
            TTLog.debug("TJ cancelled");
            // Cancel drops the gesture through reset. Nothing is recorded for it.
            reset();
        }
    }

    /**
     * Inspects the hit web view to see if it can give us a valid web locator
     *
     * @return The locator of the web element at the view offset, or null
     */
    private Locator evaluateWebLocator() {
        // To calculate the inspect point, we map the viewOffset coordinates into
        // content coordinates using the scale at the time of the recording.
        float scale = ((WebView) hitView).getScale();
        float x = viewOffset.x;
        float y = viewOffset.y;
        x /= scale;
        y /= scale;

        String js = "javascript:window.TouchTestLocator.inspectWithPoint(" + x + ", " + y + ");";
        js = TTAUTJavaScriptEvaluator.getInstance().execute((WebView) hitView, js);

        Locator locator = null;
        if (js != null) {
            try {
                JSONObject payload = new JSONObject(new JSONTokener(js));

                // overwrite the locator offset
                int x_offset = payload.getInt("x");
                int y_offset = payload.getInt("y");
                // The content point is truncated before subtracting the element's origin. 200.7
                // with an element at x 180 gives 20.
                webOffset.x = (int) x - x_offset;
                webOffset.y = (int) y - y_offset;
                locator = Locator.fromString(payload.getJSONObject("locators").toString());
                TTLog.log("webTap on" + locator);
            } catch (JSONException e) {
                // A malformed payload leaves the locator null, so a multi-touch on this view is
                // not recorded.
                TTLog.log("Unable to record webview (" + x + "," + y + "/" + js + ")", e);
            }
        }
        return locator;
    }

    /**
     * Ends the current gesture. It keeps journey, tapCount and the stored down and up events for a
     * following tap. It remembers the view so cancelRecording can still reach a tap that is
     * scheduled but not yet recorded.
     */
    private void reset() {
        TTLog.debug("TJ completed");
        completedHitView = hitView;
        hitView = null;
        webLocator = null;
        journeyEvents.clear();
        viewOffset.x = 0;
        viewOffset.y = 0;
    }

    /**
     * If the UI changes while a view is being recorded, cancel the recording to not record the
     * gesture in the wrong place
     *
     * @param view The view we are not interested in anymore
     */
    public void cancelRecording(View view) {
        if (TTRecorder.isRecording()) {
            // Compared by identity. Only the exact view instance being recorded, or the one just
            // completed, is cancelled.
            if (hitView == view || completedHitView == view) {
                TTLog.debug("TJ recording cancelled on " + view);
                cancelled = true;
            }
        }
    }

    public void invalidatePrecisionRecording() {

        TTLog.debug("TJ recording cancelled");
        // Logs a fresh Throwable to capture the caller's stack trace.
        TTLog.log("", new Throwable());
        cancelled = true;
    }

    /**
     * Checks if the coordinates of a PointF is within its view's range. If they are not within
     * them, the method will set them to a value on the view of the current coordinate, either x or
     * y or both, are pointing to.
     */
    void normalizeCoordinates(View view, PointF point) {

        if (view == null) {
            TTLog.logInfo("Was not able to normalize the coordinates since the view was null.");
            return;
        }

        // A value equal to the width is accepted. Only negative values or values past the edge are
        // moved.
        if (point.x < 0 || point.x > view.getWidth()) {
            TTLog.debug("Raw coordinates offset x is outside of the view it's located in: " +
                    point.x);
            // Integer division, so a width of 101 moves x to 50.
            point.x = view.getWidth() / 2;
            TTLog.debug("Coordinate x changed to " + point.x);
        }

        if (point.y < 0 || point.y > view.getHeight()) {
            TTLog.debug("Raw coordinates offset y is outside of the view it's located in: "
                    + point.y);
            point.y = view.getHeight() / 2;
            TTLog.debug("Coordinate y changed to " + point.y);
        }
    }

    // the coordinates of the single pointer down event within the hit view
    private MotionEvent.PointerCoords lastCoords;

    /**
     * Builds a list of {@link MultiTouchGesture} from the given {@link android.view.MotionEvent}
     * @param motionEvent The motion event which the multi-touch events will mirror
     * @return A list of {@link MultiTouchGesture}s which represents an image of how the touch
     * points progress.
     */
    public static List<MultiTouchGesture> createMultiTouchGestures(MotionEvent motionEvent) {
        // Always returns exactly one gesture built from the event's current pointers. Historical
        // samples are not included.
        List<MultiTouchGesture> multiTouchEvents = new ArrayList<MultiTouchGesture>();
        motionEvent.getHistorySize();
        int pointerCount = motionEvent.getPointerCount();
        TTLog.log("getMultiTouchEvents motionEvent: " + motionEvent);
        List<PointerState> pointerEvents = new ArrayList<PointerState>();
        for (int i = 0; i < pointerCount; i++) {
            int pointerId = motionEvent.getPointerId(i);
            // Every pointer gets the event's masked action. Its coords stay null until setCoords
            // is called.
            PointerState pointerEvent = new PointerState(pointerId, motionEvent.getActionMasked(),
                    motionEvent.getX(i), motionEvent.getY(i));

            pointerEvents.add(pointerEvent);
        }
        MultiTouchGesture multiTouchEvent = new MultiTouchGesture(pointerEvents,
                motionEvent.getActionMasked(), motionEvent.getActionIndex(), motionEvent.getEventTime());
        TTLog.log("getMultiTouchEvents multiTouchEvent: " + multiTouchEvent);
        multiTouchEvents.add(multiTouchEvent);
        return multiTouchEvents;
    }

    /**
     * Processes the gestures built from the given motion event and records taps, pans and
     * multi-touch gestures on the view hit by the down event.
     *
     * @param view The view that received the motion event
     * @param event The motion event
     * @param pointerEvents The gestures built from the motion event
     */
    public void processEvents(final View view, final MotionEvent event,
            List<MultiTouchGesture> pointerEvents) {

        // Events older than the last processed one are dropped. Events with an equal time still
        // pass.
        if (event.getEventTime() < this.lastEventTime) {
            return;
        }
        lastEventTime = event.getEventTime();

        eventExecutor.execute(new ScrollableViewTouchTask(this, event));

        for (MultiTouchGesture pointerEvent : pointerEvents) {

            TTLog.debug("getMultiTouchEvents processEvent: " + pointerEvent);
            if (pointerEvent.getAction() == MultiTouchGesture.ACTION_CANCEL
                    || pointerEvent.getAction() == MultiTouchGesture.ACTION_UP) {
                // Hit testing is resumed before the up or cancel is handled.
                HitTestManager.getInstance().resume();
            }

            if (pointerEvent.getAction() == MultiTouchGesture.ACTION_DOWN) {

                TTLog.debug("[TTM] Number of pointers : " + pointerEvent.getPointerCount());

                onDown(view, event, pointerEvent);
            } else if (hitView != null) {
                // nothing is done until a down event has hit a view
                onMove(event, pointerEvent);
            }
            // Updated after handling, so onDown and onMove always compare against the gesture
            // before this one.
            previousGesture = pointerEvent;
        }

    }

    private MotionEvent.PointerCoords createZeroCoords() {
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = 0;
        coords.y = 0;
        return coords;
    }

    /**
     * Converts the raw position of the motion event into coordinates relative to the view's
     * location in its window
     *
     * @param view      The view to position against
     * @param motionEvent The motion event
     * @return The coordinates within the view
     */
    private MotionEvent.PointerCoords toViewCoords(View view,
            MotionEvent motionEvent) {
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // Raw screen coordinates minus the window location. These match only when the window sits
        // at the screen origin.
        coords.x = motionEvent.getRawX() - location[0];
        coords.y = motionEvent.getRawY() - location[1];
        return coords;
    }

    // compare view location to pointer location
    private MotionEvent.PointerCoords relativeCoords(Point location,
            MultiTouchGesture pointerEvent, int j) {
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = pointerEvent.getPointer(j).rawX - location.x;
        coords.y = pointerEvent.getPointer(j).rawY - location.y;
        return coords;
    }

    // difference to get the number
    private MotionEvent.PointerCoords diffCoords(MotionEvent.PointerCoords coords, MotionEvent.PointerCoords old) {
        MotionEvent.PointerCoords diff = new MotionEvent.PointerCoords();
        diff.x = coords.x - old.x;
        diff.y = coords.y - old.y;
        return diff;
    }

    /**
     * Replaces each pointer's coords with a new object relative to hitViewLocation, so it needs a
     * prior down that hit a view.
     */
    private void offsetPointers(MotionEvent event, MultiTouchGesture pointerEvent) {
        for (int j = 0; j < pointerEvent.getPointerCount(); j++) {
            MotionEvent.PointerCoords coords = relativeCoords(hitViewLocation, pointerEvent, j);
            pointerEvent.getPointer(j).setCoords(coords);
        }
    }

    /**
     * Records a multi-touch action on the hit view with the journey as its precision
     *
     * @param hitView       The view to register the multi-touch on
     * @param locator       The view's locator
     * @param pointerCoords The offset of the gesture within the view
     * @param journey       The journey of the pointers
     */
    private void recordMultiTouch(View hitView, Locator locator,
            MotionEvent.PointerCoords pointerCoords, String journey) {
        // A journey of "[[12.0,34.0,0],0.016],[[3.0,-1.0,1],0]" becomes
        // "[2,[[12.0,34.0,0],0.016],[[3.0,-1.0,1],0]]".
        String pr = "[" + precision + "," + journey + "]";
        TTLog.log("Record multi-touch, jsonPrecision: " + pr);
        // Web views and unresolved locators are not recorded, but the multi-touch flag is still
        // cleared below.
        if (TTRecorder.isRecording() && locator != null && !(hitView instanceof WebView)) {
            TTRecorder.addRecordedAction(hitView,
                    new TTRecordedActionBuilder()
                            .setAction("multiTouch")
                            .setLocator(locator.toJson())
                            .setPrecision(pr)
                            .setOffset(pointerCoords.x + "," + pointerCoords.y).build());
        }
        journey = "";
        multiTouch = false;
    }

    /**
     * Represents a multi-touch event object with a list of pointer objects
     */
    public static class MultiTouchGesture {
        public static final int ACTION_DOWN = 0;

        public static final int ACTION_MOVE = 1;

        public static final int ACTION_OTHER = 2;

        public static final int ACTION_UP = 3;

        public static final int ACTION_CANCEL = 4;

        List<PointerState> pointers;

        int action;
        int actionIndex;
        long timestamp;

        public MultiTouchGesture(List<PointerState> pointers, int action, int actionIndex,
                long timestamp) {
            this.pointers = pointers;

            switch (action) {
                case MotionEvent.ACTION_DOWN:

                // ACTION_DOWN falls through, so a first down and a later pointer down map to the
                // same value.
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_POINTER_2_DOWN:
                case MotionEvent.ACTION_POINTER_3_DOWN:
                    this.action = MultiTouchGesture.ACTION_DOWN;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_POINTER_2_UP:
                case MotionEvent.ACTION_POINTER_3_UP:
                    this.action = MultiTouchGesture.ACTION_UP;
                    break;
                case MotionEvent.ACTION_MOVE:
                    this.action = MultiTouchGesture.ACTION_MOVE;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    this.action = MultiTouchGesture.ACTION_CANCEL;
                    break;
                // Unmapped actions keep their MotionEvent value, which can equal a constant above.
                // ACTION_OUTSIDE is 4, the same as ACTION_CANCEL here.
                default:
                    this.action = action; // do not interpret
            }
            this.actionIndex = actionIndex;
            this.timestamp = timestamp;
        }

        public int getPointerCount() {
            return pointers.size();
        }

        /**
         * Returns positions 0 to n-1, not pointer ids.
         */
        public int[] getPointerIndices() {
            int[] pointerIndices = new int[pointers.size()];
            for (int i = 0; i < pointerIndices.length; i++) {
                pointerIndices[i] = i;
            }
            return pointerIndices;
        }

        public int getAction() {
            return action;
        }

        public PointerState getActionPointer() {
            return pointers.get(actionIndex);
        }

        public PointerState getPointer(int index) {
            return pointers.get(index);
        }

        public PointerState getLastPointer() {
            // Throws IndexOutOfBoundsException on a gesture without pointers.
            return pointers.get(pointers.size() - 1);
        }

        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("MultiTouchEvent [").append(pointers).append(", action=")
                    .append(action).append(", actionIndex=").append(actionIndex)
                    .append(", timestamp=").append(timestamp).append("]");
            return builder.toString();
        }
    }

    /**
     * Represents a multi-touch event object with a list of pointer objects
     */
    public static class PointerGesture {
        public static final int ACTION_DOWN = 0;

        public static final int ACTION_MOVE = 1;

        public static final int ACTION_OTHER = 2;

        public static final int ACTION_UP = 3;

        List<PointerState> pointers;

        int action;
        int actionIndex;
        long timestamp;

        public PointerGesture(List<PointerState> pointers, int action, int actionIndex,
                long timestamp) {
            this.pointers = pointers;
            switch (action) {
                case MotionEvent.ACTION_DOWN:

                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_POINTER_2_DOWN:
                case MotionEvent.ACTION_POINTER_3_DOWN:
                    this.action = ACTION_DOWN;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_POINTER_2_UP:
                case MotionEvent.ACTION_POINTER_3_UP:
                    this.action = ACTION_UP;
                    break;
                case MotionEvent.ACTION_MOVE:
                    this.action = ACTION_MOVE;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // This class has no cancel constant of its own, so it borrows the one from
                    // MultiTouchGesture.
                    this.action = MultiTouchGesture.ACTION_CANCEL;
                    break;
                default:
                    this.action = action; // do not interpret
            }
            this.actionIndex = actionIndex;
            this.timestamp = timestamp;
        }

        public int getPointerCount() {
            return pointers.size();
        }

        public int[] getPointerIds() {
            int[] pointerIds = new int[pointers.size()];
            for (int i = 0; i < pointerIds.length; i++) {
                pointerIds[i] = pointers.get(i).pointerId;
            }
            return pointerIds;
        }

        public int getAction() {
            return action;
        }

        public int getActionIndex() {
            return actionIndex;
        }

        public PointerState getActionPointer() {
            return pointers.get(actionIndex);
        }

        public PointerState getPointer(int index) {
            return pointers.get(index);
        }

        /**
         * Returns null when no pointer has the id.
         */
        public PointerState findPointerById(int pointerId) {
            for (PointerState pointerState : pointers) {
                if (pointerState.pointerId == pointerId) {
                    return pointerState;
                }
            }
            return null;
        }

        public PointerState getLastPointer() {
            return pointers.get(pointers.size() - 1);
        }

        public long getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("MultiTouchEvent [").append(pointers).append(", action=")
                    .append(action).append(", actionIndex=").append(actionIndex)
                    .append(", timestamp=").append(timestamp).append("]");
            return builder.toString();
        }
    }

    /**
     * One pointer of a gesture. rawX and rawY are set when it is created, and coords holds the
     * position later assigned relative to the hit view.
     */
    public static class PointerState {
        int pointerId;
        int action;
        public float rawX, rawY;
        MotionEvent.PointerCoords coords;

        public PointerState(int pointerId, int action, float rawX, float rawY) {
            super();
            this.pointerId = pointerId;
            this.action = action;
            this.rawX = rawX;
            this.rawY = rawY;
        }

        public int getAction() {
            return action;
        }

        public int getPointerId() {
            return pointerId;
        }

        public void setPointerId(int id) {
            pointerId = id;
        }

        /**
         * Reuses the existing coords object, so every holder of that object sees the change.
         */
        public void setCoords(float x, float y) {
            if (this.coords == null) {
                this.coords = new MotionEvent.PointerCoords();
            }
            this.coords.x = x;
            this.coords.y = y;
        }

        public void setCoords(MotionEvent.PointerCoords coords) {
            // Stores the given object itself, which stays shared with the caller.
            this.coords = coords;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            // Shows only the creation position, not coords.
            builder.append("[").append(pointerId).append(": x=").append(rawX).append(", y=")
                    .append(rawY).append("]");
            return builder.toString();
        }
    }
}
