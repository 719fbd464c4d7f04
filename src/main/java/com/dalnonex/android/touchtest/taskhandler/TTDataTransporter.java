/*
 * Runs as a background loop that, once a second, collects pending data for one session and pushes
 * it to the controller through TTControllerClient.pushTaskData. Recording sessions take
 * TTRecorder's recorded actions, Monitor sessions take TTMonitoringTaskHandler's monitoring data,
 * and any other session type makes the loop stop after its first pass. The loop also ends when
 * TTShutdownEvent reports shutdown or when TTSessionDictionary no longer holds the session ID. The
 * token, session ID and server URL are read from the settings map once, at start.
 */
package com.dalnonex.android.touchtest.taskhandler;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.monitoring.TTMonitoringTaskHandler;
import com.dalnonex.android.touchtest.recording.TTRecordedAction;
import com.dalnonex.android.touchtest.recording.TTRecorder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class TTDataTransporter implements Runnable {
    private Map<String, String>  settings;
    private String sessionType;

    public TTDataTransporter(Map<String, String> settings, String sessionType)
    {
        this.settings      = settings;
        this.sessionType   = sessionType;
    }

    @Override 
    public void run()
    {
        String accessToken = settings.get("CoordinatorToken");
        String sessionID   = settings.get("SessionID");
        String serverURL   = settings.get("CloudTestURL");
        
        TTLog.log("Starting push loop for URL " + serverURL);
        TTLog.log("                       Type" + sessionType);
        TTLog.log("                 SessionID " + sessionID);
        // the token itself is a secret and is not logged
        TTLog.log("                     Token " + (accessToken == null ? "null" : "****"));

        TTControllerClient ttControllerClient = new TTControllerClient(serverURL, accessToken);
        Collection<Object> actions = null;
        Collection<Map<String, Object>> data = null;
        TTShutdownEvent shutdownEvent = TTShutdownEvent.getSharedManager();
        TTSessionDictionary sessionDictionary = TTSessionDictionary.getSharedManager();
        boolean isRunning = true;

        while (! shutdownEvent.isSystemShuttingDown() && isRunning) {

             // The session's entry in the shared dictionary is checked again on each pass, and
             // removing it is what stops this thread.
             isRunning = sessionDictionary.getObjectForKey(sessionID) != null;            

             if (!isRunning) {
                 TTLog.log("Terminating Data Transporter Thread for session " + sessionID);
                 break;
             }

              // Reset on each pass, so a failed fetch leaves nothing to push instead of resending
              // the previous batch.
              actions = null;


              if (sessionType.equalsIgnoreCase("Recording")) {
                   try {
                          actions = TTRecorder.getRecordedActions();
                          if (actions.size() > 0) {
                              TTLog.log("Found " + actions.size() + " recorded actions to be sent to server.");
                          }
                   } catch (Exception e) {
                       TTLog.log("Exception trying to get Recorded actions.", e);
                  }
              } else if (sessionType.equalsIgnoreCase("Monitor")) {
                   try {
                       actions = TTMonitoringTaskHandler.getMonitoringData();
                  } catch (Exception e) {
                      TTLog.log("Exception trying to get Monitoring data.", e);
                  }
              } else {
                  // An unknown type skips both the push and the pause, and the while condition
                  // then ends the thread.
                  isRunning = false;
              }

              if (isRunning) {
                  if (actions != null && actions.size() > 0) {
                      try {
                          data = toPushData(actions);
                          TTLog.log("Pushing " + data.size() + " through TTControllerClient.");
                          // Push failures, including the IOException raised after all retries, are
                          // only printed, and the loop continues with the next batch.
                          ttControllerClient.pushTaskData(data, sessionID);
                      } catch (Exception e) {
                          e.printStackTrace();
                      }
                  }

                  try {
                      // The pause between polls; an interrupt is printed and does not stop the
                      // loop.
                      Thread.sleep(1000);
                  } catch (InterruptedException e1) {
                      e1.printStackTrace();
                  }
              }
        }
    }

    /**
     * Recording data becomes one map per action, whose content is that action's string value
     * wrapped in brackets, so two actions give two maps. Monitor data becomes a single map that
     * holds the whole collection's toString text. Any other type gives an empty collection.
     */
    private Collection<Map<String, Object>> toPushData(Collection<Object> actions)
    {
        Collection<Map<String, Object>> retData = new ArrayList<Map<String, Object>>();
        Map<String, Object> recordingData = new HashMap<String, Object>();
        String allActions;

        if (sessionType.equalsIgnoreCase("Recording")) {
            for (Object action : actions) {
                recordingData = new HashMap<String, Object>();
                // Each recording action must be a TTRecordedAction. Otherwise the cast throws
                // ClassCastException, which run catches and prints like a push failure.
                TTRecordedAction recordedAction = (TTRecordedAction) action;
                allActions = "[" + recordedAction.getStringValue() + "]";
                recordingData.put("pushActionContent", allActions);
                recordingData.put("pushActionName", "appActionRecording");
                retData.add(recordingData);
            }
        } else if (sessionType.equalsIgnoreCase("Monitor")) {
            allActions = "" + actions;
            recordingData.put("pushActionContent", allActions);
            recordingData.put("pushActionName", "appActionMonitoring");
            retData.add(recordingData);
        }

        return retData;
    }
}
