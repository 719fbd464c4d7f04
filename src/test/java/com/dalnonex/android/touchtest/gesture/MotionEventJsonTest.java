package com.dalnonex.android.touchtest.gesture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The motion events the driver builds for its gestures, and a recorded event read back.
 */
@RunWith(RobolectricTestRunner.class)
public class MotionEventJsonTest {

    private static void assertEndsAfterLastMove(MotionEvent[] events, int lastAction) {
        MotionEvent last = events[events.length - 1];
        assertEquals(lastAction, last.getActionMasked());
        assertTrue(last.getEventTime() + " after " + events[events.length - 2].getEventTime(),
                last.getEventTime() > events[events.length - 2].getEventTime());
    }

    @Test
    public void gesturesEndAfterTheirLastMove() {
        assertEndsAfterLastMove(MotionEventJson.createDragEvents(10, 20, 110, 20, 10, 20), MotionEvent.ACTION_UP);
        assertEndsAfterLastMove(MotionEventJson.createPanEvents(10, 20, 0, -100, 10, 20), MotionEvent.ACTION_UP);
        assertEndsAfterLastMove(MotionEventJson.createPinchEvents(50, 150, 150, 50, 2.0F, 10, 20),
                MotionEvent.ACTION_POINTER_UP);
        assertEndsAfterLastMove(MotionEventJson.createTapDragEvents(new Point(100, 100), new Point(150, 100),
                new Point(100, 150)), MotionEvent.ACTION_POINTER_UP);
    }

    @Test
    public void dragMovesThroughItsWaypointsToTheEndPoint() {
        MotionEvent[] events = MotionEventJson.createDragEvents(10, 20, 110, 220, 10, 20);
        assertEquals(12, events.length);
        assertEquals(40.0F, events[1].getY(), 0.01F);
        MotionEvent up = events[events.length - 1];
        assertEquals(110.0F, up.getX(), 0.01F);
        assertEquals(220.0F, up.getY(), 0.01F);
    }

    @Test
    public void recordedMoveKeepsItsSamplesInOrder() {
        PointerCoords coords = new PointerCoords();
        coords.x = 10;
        coords.y = 20;
        MotionEvent move = MotionEvent.obtain(1000, 1010, MotionEvent.ACTION_MOVE, 1, new int[1],
                new PointerCoords[] { coords }, 0, 1.0F, 1.0F, 0, 0, 4098, 0);
        coords.x = 30;
        move.addBatch(1030, new PointerCoords[] { coords }, 0);

        MotionEvent read = MotionEventJson.fromJson("[" + MotionEventJson.toJson(move, 0, 0) + "]", null)[0];
        assertEquals(1, read.getHistorySize());
        assertEquals(10.0F, read.getHistoricalX(0), 0.01F);
        assertEquals(30.0F, read.getX(), 0.01F);
        assertEquals(20, read.getEventTime() - read.getHistoricalEventTime(0));
    }
}
