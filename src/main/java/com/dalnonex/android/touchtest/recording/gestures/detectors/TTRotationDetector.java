package com.dalnonex.android.touchtest.recording.gestures.detectors;

import android.view.MotionEvent;

/**
 * Tracks the angle of the line between two pointers across move events. Once the total turn passes
 * 5 degrees, it reports the total to the listener in radians.
 */
public class TTRotationDetector {
    private float accumulatedAngle;

    private MotionEvent.PointerCoords previousFirstCoords;
    private MotionEvent.PointerCoords previousSecondCoords;

    private int primaryPointerId;
    private int secondaryPointerId;

    private boolean rotationStarted = false;
    private boolean active;

    // This is the listener that receives events from this detector
    private TTOnRotationGestureListener listener;

    // Create a rotation gesture detector with the given listener specified
    protected TTRotationDetector(TTOnRotationGestureListener tListener) {
        listener = tListener;
    }

    // Handle motion events received by the view
    public boolean onTouchEvent(MotionEvent event)
    {
        // Get the number of pointers (i.e. touch points) currently active
        final int numPointers = event.getPointerCount();

        // Process the event based on the action type
        switch(event.getActionMasked())
        {
            // First finger down
            case MotionEvent.ACTION_DOWN:
                // Get the coordinates and id of the first pointer
                rotationStarted = false;
                // The total turn starts from zero for each new gesture, so a turn from the
                // previous gesture is never carried over.
                accumulatedAngle = 0.0f;
                MotionEvent.PointerCoords coords0 = new MotionEvent.PointerCoords();
                event.getPointerCoords(0, coords0);
                previousFirstCoords = coords0;
                primaryPointerId = event.getPointerId(0);
                active = true;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:

                // Only track the second pointer
                if(numPointers != 2) {
                    break;
                }

                // Get the coordinates and id of the pointer that went down
                MotionEvent.PointerCoords coords1 = new MotionEvent.PointerCoords();
                event.getPointerCoords(event.getActionIndex(), coords1);
                previousSecondCoords = coords1;
                // The id is kept rather than the index, because indices shift as other pointers go
                // down or up.
                secondaryPointerId = event.getPointerId(event.getActionIndex());
                break;

            // Pointer(s) moving
            case MotionEvent.ACTION_MOVE:
                // Both tracked pointers must be down. After either one lifts, active stays false
                // until the next ACTION_DOWN, so a third finger cannot resume tracking.
                if(numPointers < 2 || !active) {
                    break;
                }

                MotionEvent.PointerCoords current0 = new MotionEvent.PointerCoords();
                // Looked up by id each time, since a pointer's index can change between events.
                event.getPointerCoords(event.findPointerIndex(primaryPointerId), current0);

                // Get and process the coordinates for both current pointer locations
                MotionEvent.PointerCoords current1 = new MotionEvent.PointerCoords();
                event.getPointerCoords(event.findPointerIndex(secondaryPointerId), current1);
                float deltaAngle = computeAngle(previousFirstCoords, previousSecondCoords, current0, current1);
                // Degrees, matching anglediff. Small jitter below this total never calls
                // onRotationBegin.
                float threshold = 5.0f;
                accumulatedAngle += deltaAngle;
                if(Math.abs(accumulatedAngle) > threshold)
                {
                    if(!rotationStarted)
                    {
                        listener.onRotationBegin();
                        rotationStarted = true;
                    }
                    System.out.println("Angle: " + accumulatedAngle);
                    // Degrees to radians: a total of 90 becomes π/2 ≈ 1.571.
                    listener.onRotation((float) (accumulatedAngle/180.0f * Math.PI));
                }
                // Each delta must cover only this event's step, since the deltas are summed into
                // the total.
                previousFirstCoords = current0;
                previousSecondCoords = current1;
                break;

            // Last finger up/removed
            case MotionEvent.ACTION_UP:
                // Sent on every last-finger-up, even when no rotation began. The listener ignores
                // it unless its own rotating flag is set.
                listener.onRotationEnd();
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // If one of the tracked pointers is being removed, stop tracking the rotation
                int pointerIndex = event.getActionIndex();
                int pointerId = event.getPointerId(pointerIndex);
                if(pointerId == primaryPointerId || pointerId == secondaryPointerId)
                {
                    active = false;
                    break;
                }

                break;
        }

        return false;
    }

    // Compute the angle between the two vectors, one formed by the two points
    // from the previous event, and the other formed by the coordinates from the
    // new event.
    private float computeAngle(MotionEvent.PointerCoords previousFirst, MotionEvent.PointerCoords previousSecond,
                               MotionEvent.PointerCoords currentFirst, MotionEvent.PointerCoords currentSecond)
    {
        // Compute the angle between the primary and anchor point of the previous
        // coordinates
        float previousAngle = (float)Math.atan2(previousFirst.y - previousSecond.y, previousFirst.x - previousSecond.x);

        // Compute the angle between the primary and anchor point of the current
        // coordinates
        float currentAngle = (float)Math.atan2(currentFirst.y - currentSecond.y, currentFirst.x - currentSecond.x);

        // Compute and return the rotation angle computed from the current and previous angle differences
        return anglediff((float) Math.toDegrees(currentAngle), (float) Math.toDegrees(previousAngle));
    }


    /**
     * Returns angle1 minus angle2, wrapped into [-180, 180] so a turn across the atan2 seam stays
     * small. For example, 170 and -170 give 340, which wraps to -20.
     */
    private float anglediff(float angle1, float angle2) {
        angle2 = normalizeAngle(angle2);
        angle1 = normalizeAngle(angle1);
        float angleDelta = angle1 - angle2;
        // Wrap to the shortest distance
        if (angleDelta < -180) {
            angleDelta = angleDelta + 360.0f;
        } else if (angleDelta > 180) {
            angleDelta = angleDelta - 360.0f;
        }
        return angleDelta;
    }

    private float normalizeAngle(float angle) {
        float temp = angle;
        while (angle < 0.0f) {
            angle += 360.0;
        }
        while (angle >= 360.0) {
            angle -= 360.0;
        }
        return temp;
    }

    // This interface is used to deliver rotation notifications
    public interface TTOnRotationGestureListener
    {
        // Indicates that a rotation event has started
        public boolean onRotationBegin();

        // Indicates the rotation angle in radians
        public boolean onRotation(float rotationRadians);

        // Indicates that a rotation event has ended
        public void onRotationEnd();
    }
}
