/*
 * Converts Android touch events to and from a positional JSON array form, and builds synthetic
 * touch sequences for replay. toJson flattens one MotionEvent (header fields, pointer ids, current
 * sample, then history) into an array. fromJson reads an outer array of such event arrays and
 * rebuilds each event, timed from the current uptime. The create methods each return an ordered
 * array of events for a tap, drag, pan, pinch, two-finger tap-drag or recorded multi-pointer
 * gesture. Values carry no names, so the writer and the reader must keep exactly the same field
 * order.
 */
package com.dalnonex.android.touchtest.gesture;

import android.graphics.Point;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.View;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.TouchTestDriverException;
import com.dalnonex.android.touchtest.recording.eventgesture.TTMotionEventGestureRecorder.PointerGesture;
import com.dalnonex.android.touchtest.recording.eventgesture.TTMotionEventGestureRecorder.PointerState;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Every method is static and builds its own generator or parser, lists and coordinate objects, so
 * calls share no mutable state.
 */
public final class MotionEventJson
{
  /**
   * getAction() is passed unmasked, so the pointer index bits of a pointer down or up survive the
   * round trip along with the action.
   */
  public static String toJson(MotionEvent event, int xOffset, int yOffset)
  {
    return serializeEvent(event, event.getAction(), xOffset, yOffset);
  }

  /**
   * Writes nine floats in a fixed order that readPointerCoords reads back one for one; reordering
   * or adding a field here needs the same change there.
   */
  private static void writePointerCoords(JsonGenerator writer, PointerCoords pointer)
    throws IOException
  {
    writer.writeStartArray();
    writer.writeNumber(pointer.orientation);
    writer.writeNumber(pointer.pressure);
    writer.writeNumber(pointer.size);
    writer.writeNumber(pointer.toolMajor);
    writer.writeNumber(pointer.toolMinor);
    writer.writeNumber(pointer.touchMajor);
    writer.writeNumber(pointer.touchMinor);
    writer.writeNumber(pointer.x);
    writer.writeNumber(pointer.y);
    writer.writeEndArray();
  }

  /**
   * Only x and y get the offsets; fromJson always passes 0 for both, so coordinates come back
   * exactly as recorded.
   */
  private static PointerCoords readPointerCoords(JsonParser parser, int xOffset, int yOffset) throws IOException {
    PointerCoords pointer = new PointerCoords();
    expectArrayStart(parser);
    pointer.orientation = readFloat(parser);
    pointer.pressure = readFloat(parser);
    pointer.size = readFloat(parser);
    pointer.toolMajor = readFloat(parser);
    pointer.toolMinor = readFloat(parser);
    pointer.touchMajor = readFloat(parser);
    pointer.touchMinor = readFloat(parser);
    pointer.x = (readFloat(parser) + xOffset);
    pointer.y = (readFloat(parser) + yOffset);
    expectArrayEnd(parser);
    return pointer;
  }
  /**
   * Builds one flat array: sixteen scalar header values, an array of pointer ids, an array for the
   * current sample, then one array per historical sample. Each sample array holds a relative time
   * followed by one nine-float array per pointer.
   */
  private static String serializeEvent(MotionEvent event, int eventAction, int xOffset, int yOffset) {
    try {
      StringWriter destination = new StringWriter();
      JsonGenerator writer = new JsonFactory().createGenerator(destination);
      writer.writeStartArray();
      // Down time is stored relative to the driver's init timestamp; fromJson reads it but
      // discards it and uses its own uptime instead.
      long downTime = event.getDownTime() - TouchTestDriver.getInstance().getInitTimestamp();
      int pointerCount = event.getPointerCount();
      int historySize = event.getHistorySize();

      writer.writeNumber(eventAction);
      writer.writeNumber(event.getActionIndex());
      writer.writeNumber(event.getDeviceId());
      writer.writeNumber(downTime);
      writer.writeNumber(event.getEdgeFlags());
      writer.writeNumber(event.getFlags());
      // The reader relies on this count to know how many historical sample arrays follow the
      // current one.
      writer.writeNumber(event.getHistorySize());
      writer.writeNumber(event.getMetaState());
      writer.writeNumber(event.getPointerCount());
      writer.writeNumber(event.getSource());
      writer.writeNumber(event.getXPrecision());
      writer.writeNumber(event.getYPrecision());
      // Offset between screen and view coordinates for the first pointer; fromJson reads and skips
      // these two values.
      writer.writeNumber(event.getRawX() - event.getX());
      writer.writeNumber(event.getRawY() - event.getY());
      writer.writeNumber(xOffset);
      writer.writeNumber(yOffset);
      writer.writeStartArray();
      for (int i = 0; i < pointerCount; i++) {
        writer.writeNumber(event.getPointerId(i));
      }
      writer.writeEndArray();
      writer.writeStartArray();
      // Sample times are relative to the event's down time, e.g. down at 5000 and event at 5120
      // gives 120.
      writer.writeNumber(event.getEventTime() - event.getDownTime());
      for (int i = 0; i < pointerCount; i++) {
        PointerCoords pointerCoords = new PointerCoords();
        event.getPointerCoords(i, pointerCoords);
        writePointerCoords(writer, pointerCoords);
      }
      writer.writeEndArray();

      // History is written after the current sample, with index 0 the oldest sample as Android
      // orders it; fromJson rebuilds them in that order.
      for (int h = 0; h < historySize; h++) {
        writer.writeStartArray();
        writer.writeNumber(event.getHistoricalEventTime(h) - event.getDownTime());
        for (int i = 0; i < pointerCount; i++) {
          PointerCoords pointerCoords = new PointerCoords();
          event.getHistoricalPointerCoords(i, h, pointerCoords);
          writePointerCoords(writer, pointerCoords);
        }
        writer.writeEndArray();
      }

      writer.writeEndArray();
      // Closing flushes the generator's buffer into the StringWriter; reading the string before
      // this could yield truncated JSON.
      writer.close();

      return destination.toString();
    } catch (IOException e) {
      // TouchTestDriverException must be unchecked, since toJson declares no exceptions.
      throw new TouchTestDriverException("TouchTestDriverException.JSONSerializationFailure", e, new Object[] { e.getMessage() });
    }
  }

  /**
   * Input must be an outer array whose elements are arrays in the serializeEvent layout. Each
   * becomes one MotionEvent, and all share the same freshly taken down time.
   */
  public static MotionEvent[] fromJson(String motionEventJson, View v)
  {
    try {
      List events = new ArrayList();
      JsonParser reader = new JsonFactory().createParser(motionEventJson);

      // the recorded offsets are read but not applied to the pointer coordinates
      int xOffset = 0;
      int yOffset = 0;

      expectArrayStart(reader);
      // One uptime serves as the down time of every rebuilt event and as the base for all sample
      // times.
      long now = SystemClock.uptimeMillis();
      // The loop stops at the first token that is not an array start, normally the outer array's
      // end.
      while (reader.nextToken() == JsonToken.START_ARRAY)
      {
        // The action keeps any pointer index bits it was written with and is passed to obtain
        // unchanged.
        int action = readInt(reader);
        readInt(reader); // action index
        int deviceId = readInt(reader);
        readLong(reader); // down time
        int edgeFlags = readInt(reader);
        int flags = readInt(reader);
        // Controls how many sample arrays are read after the current one; a wrong count misaligns
        // every later read.
        int historySize = readInt(reader);
        int metaState = readInt(reader);
        int pointerCount = readInt(reader);
        int source = readInt(reader);
        float xPrecision = readFloat(reader);
        float yPrecision = readFloat(reader);
        readFloat(reader); // raw x offset
        readFloat(reader); // raw y offset
        readInt(reader); // x offset
        readInt(reader); // y offset
        long eventTime;
        int i;
        int h;
        int[] pointerIDs = new int[pointerCount];
        expectArrayStart(reader);
        for (i = 0; i < pointerCount; i++)
          pointerIDs[i] = readInt(reader);
        expectArrayEnd(reader);
        expectArrayStart(reader);

        // Relative time of the current sample, added to now when the event is built.
        eventTime = readLong(reader);

        PointerCoords[] pointerCoordsArray = new PointerCoords[pointerCount];
        for (i = 0; i < pointerCount; i++) {
          pointerCoordsArray[i] = readPointerCoords(reader, xOffset, yOffset);
        }
        expectArrayEnd(reader);
        MotionEvent event = null;

        // the historical samples come before the current one
        for (h = 0; h < historySize; h++) {
          expectArrayStart(reader);
          long historicalTime = readLong(reader);
          PointerCoords[] historicalPointerCoordsArray = new PointerCoords[pointerCount];
          for (i = 0; i < pointerCount; i++) {
            historicalPointerCoordsArray[i] = readPointerCoords(reader, xOffset, yOffset);
          }
          // The first historical sample creates the event and later ones are appended with
          // addBatch. The current sample, read earlier, is appended last so it becomes the event's
          // current position. For example, history times 8 and 16 with current 24 give obtain at
          // now+8, then batches at now+16 and now+24.
          if (event == null)
            event = MotionEvent.obtain(now, now + historicalTime, action, pointerCount, pointerIDs, historicalPointerCoordsArray, metaState, xPrecision, yPrecision, deviceId, edgeFlags, source, flags);
          else
            event.addBatch(now + historicalTime, historicalPointerCoordsArray, metaState);
          expectArrayEnd(reader);
        }
        // With no history the event is created directly from the current sample.
        if (event == null)
          event = MotionEvent.obtain(now, now + eventTime, action, pointerCount, pointerIDs, pointerCoordsArray, metaState, xPrecision, yPrecision, deviceId, edgeFlags, source, flags);
        else
          event.addBatch(now + eventTime, pointerCoordsArray, metaState);

        events.add(event);
        // Consumes the end of this event's own array so the next nextToken sees the following
        // event or the outer end.
        expectArrayEnd(reader);
      }
      return (MotionEvent[])events.toArray(new MotionEvent[events.size()]);
    }
    catch (IOException e) {
      // Layout mismatches throw TouchTestDriverException straight from the read helpers. Only
      // parser IOExceptions reach this wrap, and it carries no message arguments.
      throw new TouchTestDriverException("TouchTestDriverException.InvalidMotionEventJSON", e, new Object[0]);
    }
  }

  /**
   * Puts pointer 0 down at start, adds pointer 1 at end1 after 50 ms, moves only pointer 1 through
   * each waypoint 50 ms apart, and ends with a pointer up. For example, two waypoints give five
   * events at now, +50, +100, +150 and +200.
   */
  public static MotionEvent[] createTapDragEvents(Point start, Point end1, Point... waypoints)
  {
    List events = new ArrayList();
    long now = SystemClock.uptimeMillis();
    long eventTime = now;
    PointerCoords coords = new PointerCoords();
    coords.pressure = 1.0F;
    coords.size = 1.0F;
    coords.x = (start.x);
    coords.y = (start.y);

    // new int[1] is {0}, so the single pointer has id 0.
    MotionEvent downEvent =
      MotionEvent.obtain(now, eventTime, MotionEvent.ACTION_DOWN, 1, new int[1], new PointerCoords[] { coords }, 0, 1.0F, 1.0F, 4, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    events.add(downEvent);

    eventTime += 50L;
    PointerCoords coords2 = new PointerCoords();
    coords2.pressure = 1.0F;
    coords2.size = 1.0F;
    coords2.x = (end1.x);
    coords2.y = (end1.y);

    // ACTION_POINTER_2_DOWN encodes a pointer down at index 1, matching the new second pointer.
    MotionEvent eventTwoPointers =
      MotionEvent.obtain(now, eventTime, MotionEvent.ACTION_POINTER_2_DOWN, 2, new int[] { 0, 1 }, new PointerCoords[] { coords, coords2 }, 0, 1.0F, 1.0F, 4, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    events.add(eventTwoPointers);

    for (Point waypoint : waypoints) {
      eventTime += 50L;
      // Only coords2 is updated in place; pointer 0 keeps its start position in every move.
      coords2.x = (waypoint.x);
      coords2.y = (waypoint.y);
      eventTwoPointers = MotionEvent.obtain(now, eventTime, MotionEvent.ACTION_MOVE, 2, new int[] { 0, 1 }, new PointerCoords[] { coords, coords2 }, 0, 1.0F, 1.0F, 4, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);

      events.add(eventTwoPointers);
    }

    eventTime += 50L;

    // ACTION_POINTER_UP carries no index bits here, so it refers to pointer index 0.
    MotionEvent eventOnePointer =
      MotionEvent.obtain(now, eventTime, MotionEvent.ACTION_POINTER_UP, 2, new int[] { 0, 1 }, new PointerCoords[] { coords, coords2 }, 0, 1.0F, 1.0F, 4, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);

    events.add(eventOnePointer);

    return (MotionEvent[])events.toArray(new MotionEvent[events.size()]);
  }

  /**
   * Emits a down at the start point, waypointsCount evenly spaced moves, then an up at the end
   * point, each stepTimeDelta after the previous one. A single coords object is updated and passed
   * again for every event.
   */
  public static MotionEvent[] createDragEvents(float startX, float startY, float endX, float endY, int waypointsCount, long stepTimeDelta)
  {
    List events = new ArrayList();
    long now = SystemClock.uptimeMillis();
    long eventTime = now;
    PointerCoords coords = new PointerCoords();
    coords.pressure = 1.0F;
    coords.size = 1.0F;

    coords.x = startX;
    coords.y = startY;

    MotionEvent downEvent =
      MotionEvent.obtain(now, eventTime, MotionEvent.ACTION_DOWN, 1, new int[1], new PointerCoords[] { coords }, 0, 1.0F, 1.0F, 4, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    events.add(downEvent);

    for (int i = 1; i <= waypointsCount; i++) {
      eventTime += stepTimeDelta;
      // Float arithmetic spaces the points evenly, and the last waypoint lands on the end point.
      // For example, start (0,0), end (100,0) and 4 waypoints give x = 25, 50, 75, 100. With
      // waypointsCount 0 the loop never runs, so there is no division by zero.
      coords.x = startX + i * (endX - startX) / waypointsCount;
      coords.y = startY + i * (endY - startY) / waypointsCount;
      MotionEvent event =
        MotionEvent.obtain(now, eventTime, MotionEvent.ACTION_MOVE, 1, new int[1], new PointerCoords[] { coords }, 0, 1.0F, 1.0F, 4, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
      events.add(event);
    }

    eventTime += stepTimeDelta;

    // The up event repeats the end point, which equals the last waypoint when waypointsCount is
    // positive.
    coords.x = endX;
    coords.y = endY;

    MotionEvent upEvent =
      MotionEvent.obtain(now, eventTime, MotionEvent.ACTION_UP, 1, new int[1], new PointerCoords[] { coords }, 0, 1.0F, 1.0F, 4, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);

    events.add(upEvent);

    return (MotionEvent[])events.toArray(new MotionEvent[events.size()]);
  }

  /**
   * Emits down, move and up at the same point and the same timestamp, each with its own coordinate
   * object.
   */
  public static MotionEvent[] createTapEvents(float x, float y)
  {
    List events = new ArrayList();
    long now = SystemClock.uptimeMillis();

    PointerCoords coords = new PointerCoords();
    coords.pressure = 1.0F;
    coords.size = 1.0F;

    coords.x = x;
    coords.y = y;

    MotionEvent downEvent =
      MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, new int[1], new PointerCoords[] { coords }, 0, 1.0F, 1.0F, 4, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    events.add(downEvent);

    PointerCoords coords1 = new PointerCoords();
    coords1.pressure = 1.0F;
    coords1.size = 1.0F;

    coords1.x = x;
    coords1.y = y;

    MotionEvent moveEvent =
      MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, new int[1], new PointerCoords[] { coords1 }, 0, 1.0F, 1.0F, 4, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);

    events.add(moveEvent);

    PointerCoords coords2 = new PointerCoords();
    coords2.pressure = 1.0F;
    coords2.size = 1.0F;

    coords2.x = x;
    coords2.y = y;

    MotionEvent upEvent =
      MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, new int[1], new PointerCoords[] { coords2 }, 0, 1.0F, 1.0F, 4, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);

    events.add(upEvent);

    return (MotionEvent[])events.toArray(new MotionEvent[events.size()]);
  }

  /**
   * Same shape as createDragEvents, but the target is start plus offset, and move times are
   * computed as now + i * stepTimeDelta rather than accumulated.
   */
  public static MotionEvent[] createPanEvents(float startX, float startY, float offsetX, float offsetY, int waypointsCount, long stepTimeDelta)
  {
    List events = new ArrayList();
    long now = SystemClock.uptimeMillis();
    long eventTime = now;
    int action = MotionEvent.ACTION_DOWN;
    PointerCoords coords = new PointerCoords();
    coords.pressure = 1.0F;
    coords.size = 1.0F;

    coords.x = startX;
    coords.y = startY;

    MotionEvent downEvent =
      MotionEvent.obtain(now, eventTime, action, 1, new int[1], new PointerCoords[] { coords }, 0, 1.0F, 1.0F, 4, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    events.add(downEvent);

    action = MotionEvent.ACTION_MOVE;
    float toRawX = startX + offsetX;
    float toRawY = startY + offsetY;
    // With waypointsCount 0 these divisions give infinite or NaN values, but the loop below then
    // never runs and the up lands at start plus offset at now + stepTimeDelta.
    float xDelta = (toRawX - startX) / waypointsCount;
    float yDelta = (toRawY - startY) / waypointsCount;
    TTLog.log("Panning from: (" + startX + ", " + startY + ") to: (" + toRawX + ", " + toRawY + ")");
    for (int i = 1; i <= waypointsCount; i++) {
      // For example, start (10,20), offset (30,0), 3 waypoints and step 16 give moves at x = 20,
      // 30, 40 at +16, +32, +48, and the up at +64.
      eventTime = now + i * stepTimeDelta;
      coords.x = (startX + i * xDelta);
      coords.y = (startY + i * yDelta);
      MotionEvent event = MotionEvent.obtain(now, eventTime, action, 1, new int[1], new PointerCoords[] { coords }, 0, 1.0F, 1.0F, 4, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);

      events.add(event);
    }

    action = MotionEvent.ACTION_UP;

    coords.x = (toRawX);
    coords.y = (toRawY);

    MotionEvent upEvent =
      MotionEvent.obtain(now, eventTime + stepTimeDelta, action, 1, new int[1], new PointerCoords[] { coords }, 0, 1.0F, 1.0F, 4, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);

    events.add(upEvent);

    return (MotionEvent[])events.toArray(new MotionEvent[events.size()]);
  }

  /**
   * Replays recorded pointer gestures after an initial down at position. Each gesture's pointer
   * rawX and rawY are treated as deltas from the previous gesture's positions. The accumulated
   * absolute positions are written back into the gesture so the next one builds on them. Each
   * event time is the previous event's time plus the previous gesture's timestamp.
   */
  public static MotionEvent[] createGestureEvents(PointerCoords position, int actionsCount, List<PointerGesture> actions)
  {
    List events = new ArrayList();
    long now = SystemClock.uptimeMillis();
    long eventTime = now;
    int action = MotionEvent.ACTION_DOWN;
    PointerCoords coords = new PointerCoords();
    coords.pressure = 1.0F;
    coords.size = 1.0F;

    coords.x = (position.x);
    coords.y = (position.y);

    MotionEvent downEvent =
      MotionEvent.obtain(now, eventTime, action, 1, new int[1], new PointerCoords[] { coords }, 0, 1.0F, 1.0F, 2, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);

    events.add(downEvent);

    // Seeds the accumulation with one pointer at position, so the first gesture's deltas are
    // applied to the down point.
    List initialPointerStates = new ArrayList();
    initialPointerStates.add(new PointerState(0, 0, position.x, position.y));
    PointerGesture previousAction = new PointerGesture(initialPointerStates, 0, 0, actionsCount);
    List currentPointerCoords;
    PointerCoords coords2;
    int j;
    for (PointerGesture currentAction : actions) {
      // a pointer was lifted: the pointers after it move down by one id
      if (currentAction.getPointerCount() < previousAction.getPointerCount()) {
        int liftedPointerId = previousAction.getActionPointer().getPointerId();
        previousAction.getActionPointer().setPointerId(-1);
        // The lifted pointer's id is used as the starting index, and each later pointer's id drops
        // by one so the ids stay contiguous for the next lookup.
        for (j = liftedPointerId + 1; j < previousAction.getPointerCount(); j++) {
          PointerState pointer = previousAction.getPointer(j);
          pointer.setPointerId(pointer.getPointerId() - 1);
        }
      }

      // Gestures whose action matches none of these cases produce no event but still become
      // previousAction below.
      switch (currentAction.getAction()) {
      case PointerGesture.ACTION_MOVE:
        currentPointerCoords = new ArrayList();
        for (j = 0; j < currentAction.getPointerCount(); j++) {
          coords2 = new PointerCoords();
          coords2.pressure = 1.0F;
          coords2.size = 1.0F;

          // For example, a previous absolute x of 200 plus a delta of -15 gives 185, which is
          // stored back so the next gesture adds to 185.
          coords2.x = (previousAction.getPointer(j).rawX + currentAction.getPointer(j).rawX);
          coords2.y = (previousAction.getPointer(j).rawY + currentAction.getPointer(j).rawY);

          currentAction.getPointer(j).rawX = coords2.x;
          currentAction.getPointer(j).rawY = coords2.y;

          currentPointerCoords.add(coords2);
        }

        action = MotionEvent.ACTION_MOVE;
        // Keeps the down time of the current touch, which requires that a down has occurred since
        // the last full lift.
        MotionEvent moveEvent = MotionEvent.obtain(downEvent.getDownTime(), ((MotionEvent)events.get(events.size() - 1)).getEventTime() + previousAction.getTimestamp(), action, currentAction.getPointerCount(), currentAction.getPointerIds(), (PointerCoords[])currentPointerCoords.toArray(new PointerCoords[currentPointerCoords.size()]), 0, 1.0F, 1.0F, 2, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);

        events.add(moveEvent);
        break;
      case PointerGesture.ACTION_DOWN:
        currentPointerCoords = new ArrayList();

        int shouldMove = 0;
        for (j = 0; j < currentAction.getPointerCount() - 1; j++) {
          coords2 = new PointerCoords();
          coords2.pressure = 1.0F;
          coords2.size = 1.0F;

          // Every pointer except the last is accumulated here; the newly pressed action pointer is
          // added after the loop so it is always last in the array.
          coords2.x = (previousAction.getPointer(j).rawX + currentAction.getPointer(j).rawX);
          coords2.y = (previousAction.getPointer(j).rawY + currentAction.getPointer(j).rawY);

          currentAction.getPointer(j).rawX = coords2.x;
          currentAction.getPointer(j).rawY = coords2.y;

          currentPointerCoords.add(coords2);
          if ((shouldMove == 0) && (currentAction.getPointer(j).getAction() == MotionEvent.ACTION_UP)) {
            shouldMove = 1;
          }
        }

        if (shouldMove == 1) {
          action = MotionEvent.ACTION_MOVE;
        } else {
          action = currentAction.getPointerCount() > 1 ? MotionEvent.ACTION_POINTER_2_DOWN : MotionEvent.ACTION_DOWN;
        }

        coords2 = new PointerCoords();
        coords2.pressure = 1.0F;
        coords2.size = 1.0F;

        coords2.x = (previousAction.getActionPointer().rawX + currentAction.getActionPointer().rawX);
        coords2.y = (previousAction.getActionPointer().rawY + currentAction.getActionPointer().rawY);

        currentAction.getActionPointer().rawX = coords2.x;
        currentAction.getActionPointer().rawY = coords2.y;

        currentPointerCoords.add(coords2);

        // After a full lift downEvent is null, so a new touch starts its own down time at the
        // computed event time instead of reusing the old one.
        long downTime = downEvent != null ? downEvent.getDownTime() : ((MotionEvent)events.get(events.size() - 1)).getEventTime() + previousAction.getTimestamp();

        long eventTime1 = downEvent != null ? ((MotionEvent)events.get(events.size() - 1)).getEventTime() + previousAction.getTimestamp() : ((MotionEvent)events.get(events.size() - 1)).getEventTime() + previousAction.getTimestamp();

        int pointerCount = currentAction.getPointerCount();
        int[] pointerIds = currentAction.getPointerIds();
        PointerCoords[] pointerCoords = (PointerCoords[])currentPointerCoords.toArray(new PointerCoords[currentPointerCoords.size()]);
        int metaState = 0;
        // The event uses ACTION_POINTER_2_DOWN whenever more than one pointer is down and
        // ACTION_DOWN otherwise.
        MotionEvent event1 = MotionEvent.obtain(downTime, eventTime1, currentAction.getPointerCount() > 1 ? MotionEvent.ACTION_POINTER_2_DOWN : MotionEvent.ACTION_DOWN, pointerCount, pointerIds, pointerCoords, metaState, 1.0F, 1.0F, 2, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);

        events.add(event1);
        // The newest down becomes the source of the down time for the moves and ups that follow.
        downEvent = (MotionEvent)events.get(events.size() - 1);
        break;
      case PointerGesture.ACTION_UP:
        currentPointerCoords = new ArrayList();
        for (j = 0; j < currentAction.getPointerCount(); j++) {
          coords2 = new PointerCoords();
          coords2.pressure = 1.0F;
          coords2.size = 1.0F;

          // Previous positions are looked up by id rather than by index, because ids may have been
          // renumbered after an earlier lift.
          coords2.x = (previousAction.findPointerById(j).rawX + currentAction.getPointer(j).rawX);
          coords2.y = (previousAction.findPointerById(j).rawY + currentAction.getPointer(j).rawY);

          currentAction.getPointer(j).rawX = coords2.x;
          currentAction.getPointer(j).rawY = coords2.y;

          currentPointerCoords.add(coords2);
        }

        // An up with several pointers is sent as ACTION_POINTER_UP without index bits; only a
        // single remaining pointer gives ACTION_UP.
        action = currentAction.getPointerCount() > 1 ? MotionEvent.ACTION_POINTER_UP : MotionEvent.ACTION_UP;

        MotionEvent upEvent = MotionEvent.obtain(downEvent.getDownTime(), ((MotionEvent)events.get(events.size() - 1)).getEventTime() + previousAction.getTimestamp(), action, currentAction.getPointerCount(), currentAction.getPointerIds(), (PointerCoords[])currentPointerCoords.toArray(new PointerCoords[currentPointerCoords.size()]), 0, 1.0F, 1.0F, 2, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);

        events.add(upEvent);
        // After the last pointer lifts, downEvent is cleared so the next gesture must be a down
        // that starts a new touch.
        if (currentAction.getPointerCount() == 1) {
          downEvent = null;
        }
        break;
      }

      // The current gesture, now holding absolute positions, becomes the base for the next
      // gesture's deltas.
      previousAction = currentAction;
    }

    return (MotionEvent[])events.toArray(new MotionEvent[events.size()]);
  }

  /**
   * Places two pointers, moves them apart or together around their midpoint by pinchFactor over
   * waypointsCount steps, and ends with a pointer up. Both down events share the same time.
   */
  public static MotionEvent[] createPinchEvents(float pointer1DownX, float pointer1DownY, float pointer2DownX, float pointer2DownY, float pinchFactor, int waypointsCount, long stepTimeDelta)
  {
    List events = new ArrayList();
    long now = SystemClock.uptimeMillis();
    long eventTime = now;
    int action = MotionEvent.ACTION_DOWN;

    // The gap between the pointers is scaled and the change is split evenly between them. For
    // example, pointers at x 100 and 300 with factor 2 end at 0 and 400, and with factor 0.5 they
    // end at 150 and 250.
    float deltaDownX = pointer2DownX - pointer1DownX;
    float deltaDownY = pointer2DownY - pointer1DownY;
    float deltaToX = deltaDownX * pinchFactor;
    float deltaToY = deltaDownY * pinchFactor;
    float xOffset = deltaToX - deltaDownX;
    float yOffset = deltaToY - deltaDownY;
    float pointer1ToRawX = pointer1DownX - xOffset / 2.0F;
    float pointer1ToRawY = pointer1DownY - yOffset / 2.0F;
    float pointer2ToRawX = pointer2DownX + xOffset / 2.0F;
    float pointer2ToRawY = pointer2DownY + yOffset / 2.0F;

    PointerCoords coords1 = new PointerCoords();
    coords1.pressure = 1.0F;
    coords1.size = 1.0F;
    coords1.x = pointer1DownX;
    coords1.y = pointer1DownY;
    MotionEvent downEvent =
      MotionEvent.obtain(now, eventTime, MotionEvent.ACTION_DOWN, 1, new int[1], new PointerCoords[] { coords1 }, 0, 1.0F, 1.0F, 4, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);

    events.add(downEvent);

    action = MotionEvent.ACTION_POINTER_2_DOWN;

    PointerCoords coords2 = new PointerCoords();
    coords2.pressure = 1.0F;
    coords2.size = 1.0F;
    coords2.x = pointer2DownX;
    coords2.y = pointer2DownY;
    MotionEvent twoPointersEvent =
      MotionEvent.obtain(now, eventTime, action, 2, new int[] { 0, 1 }, new PointerCoords[] { coords1, coords2 }, 0, 1.0F, 1.0F, 4, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);

    events.add(twoPointersEvent);
    TTLog.log("Pinching from: (" + pointer1DownX + ", " + pointer1DownY + "), (" + pointer2DownX + ", " + pointer2DownY + ")" + " to: (" + pointer1ToRawX + ", " + pointer1ToRawY + "), (" + pointer2ToRawX + ", " + pointer2ToRawY + ")");

    // Per-step deltas for each pointer; the last move lands exactly on the target positions.
    float p1XDelta = (pointer1ToRawX - pointer1DownX) / waypointsCount;
    float p2XDelta = (pointer2ToRawX - pointer2DownX) / waypointsCount;
    float p1YDelta = (pointer1ToRawY - pointer1DownY) / waypointsCount;
    float p2YDelta = (pointer2ToRawY - pointer2DownY) / waypointsCount;
    for (int i = 1; i <= waypointsCount; i++) {
      eventTime = now + i * stepTimeDelta;
      coords1.x = (pointer1DownX + i * p1XDelta);
      coords1.y = (pointer1DownY + i * p1YDelta);
      coords2.x = (pointer2DownX + i * p2XDelta);
      coords2.y = (pointer2DownY + i * p2YDelta);
      MotionEvent event = MotionEvent.obtain(now, eventTime, MotionEvent.ACTION_MOVE, 2, new int[] { 0, 1 }, new PointerCoords[] { coords1, coords2 }, 0, 1.0F, 1.0F, 4, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);

      events.add(event);
    }

    action = MotionEvent.ACTION_POINTER_UP;

    coords1.x = (pointer1ToRawX);
    coords1.y = (pointer1ToRawY);

    coords2.x = (pointer2ToRawX);
    coords2.y = (pointer2ToRawY);

    // Timed one step after the last move, or at now + stepTimeDelta when there are no waypoints.
    // Without index bits the action refers to pointer index 0.
    MotionEvent twoPointersUpEvent =
      MotionEvent.obtain(now, eventTime + stepTimeDelta, action, 2, new int[] { 0, 1 }, new PointerCoords[] { coords1, coords2 }, 0, 1.0F, 1.0F, 4, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);

    events.add(twoPointersUpEvent);

    return (MotionEvent[])events.toArray(new MotionEvent[events.size()]);
  }

  /**
   * Each read helper advances exactly one token and throws if it is not the expected type, so the
   * JSON must match the written layout token for token.
   */
  private static void expectArrayStart(JsonParser reader) throws IOException { if (reader.nextToken() != JsonToken.START_ARRAY)
      throw new TouchTestDriverException("TouchTestDriverException.InvalidMotionEventJSON");  }

  private static void expectArrayEnd(JsonParser reader) throws IOException
  {
    if (reader.nextToken() != JsonToken.END_ARRAY)
      throw new TouchTestDriverException("TouchTestDriverException.InvalidMotionEventJSON");  }

  /**
   * Only integer tokens are accepted, so a value written with a fraction fails here even if it is
   * whole.
   */
  private static int readInt(JsonParser reader) throws IOException { if (reader.nextToken() != JsonToken.VALUE_NUMBER_INT)
      throw new TouchTestDriverException("TouchTestDriverException.InvalidMotionEventJSON");
    return reader.getIntValue();
  }

  private static long readLong(JsonParser reader) throws IOException
  {
    if (reader.nextToken() != JsonToken.VALUE_NUMBER_INT)
      throw new TouchTestDriverException("TouchTestDriverException.InvalidMotionEventJSON");
    return reader.getLongValue();
  }

  /**
   * Only tokens with a fraction or exponent are accepted. Floats written by writeNumber(float)
   * pass, but an integer literal such as 1 in a float position is rejected.
   */
  private static float readFloat(JsonParser reader) throws IOException
  {
    if (reader.nextToken() != JsonToken.VALUE_NUMBER_FLOAT)
      throw new TouchTestDriverException("TouchTestDriverException.InvalidMotionEventJSON");
    return reader.getFloatValue();
  }
}
